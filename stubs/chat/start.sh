#!/usr/bin/env bash
# Starts the chat stand-in: Debian's prosody with prosody.cfg.lua.in, in the background, on
# 127.0.0.1:5222 only. Its scratch directory ($PROSODY_DIR, default target/prosody of the project)
# holds the runtime config, a self-signed certificate for chat.local (made here on first use), the
# trust store the JVM gets through -Djavax.net.ssl.trustStore, the accounts, the pid and the logs.
# Running it again while prosody runs does nothing.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${PROSODY_DIR:-$here/../../target/prosody}"
mkdir -p "$dir/data"
dir="$(cd "$dir" && pwd)"
cfg="$dir/prosody.cfg.lua"
pidfile="$dir/prosody.pid"
store="$dir/truststore.p12"
storepass=changeit

listening() {
	(exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null
}

if [ -s "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null && listening; then
	echo "prosody already runs (pid $(cat "$pidfile")), config $cfg"
	exit 0
fi
rm -f "$pidfile"

if [ ! -s "$dir/chat.local.key" ] || [ ! -s "$dir/chat.local.crt" ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=chat.local" \
		-addext "subjectAltName=DNS:chat.local,DNS:conference.chat.local,IP:127.0.0.1" \
		-keyout "$dir/chat.local.key" -out "$dir/chat.local.crt" 2>/dev/null
	rm -f "$store"
fi
if [ ! -s "$store" ]; then
	# The JDK's own authorities stay trusted next to the chat certificate.
	cacerts="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')/lib/security/cacerts"
	if [ -f "$cacerts" ]; then
		keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit \
			-destkeystore "$store" -deststoretype PKCS12 -deststorepass "$storepass" >/dev/null 2>&1
	fi
	if ! out="$(keytool -importcert -noprompt -alias chat.local -file "$dir/chat.local.crt" \
		-keystore "$store" -storetype PKCS12 -storepass "$storepass" 2>&1)"; then
		echo "$out" >&2
		exit 1
	fi
fi

sed -e "s#@DIR@#$dir#g" -e "s#@HERE@#$here#g" "$here/prosody.cfg.lua.in" > "$cfg"
prosody --config "$cfg" -D

for _ in $(seq 1 100); do
	if listening; then
		echo "prosody runs (pid $(cat "$pidfile" 2>/dev/null)), config $cfg, trust store $store"
		exit 0
	fi
	sleep 0.3
done
echo "prosody did not open 127.0.0.1:5222; see $dir/prosody.log and $dir/prosody.err" >&2
cat "$dir/prosody.err" >&2 2>/dev/null || true
exit 1
