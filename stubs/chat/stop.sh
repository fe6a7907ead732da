#!/usr/bin/env bash
# Stops the prosody that start.sh started (the pid in its scratch directory). Does nothing when it
# does not run.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
dir="${PROSODY_DIR:-$here/../../target/prosody}"
pidfile="$dir/prosody.pid"

if [ ! -s "$pidfile" ]; then
	echo "prosody does not run"
	exit 0
fi
pid="$(cat "$pidfile")"
if kill -0 "$pid" 2>/dev/null; then
	kill "$pid"
	for _ in $(seq 1 50); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.2
	done
	if kill -0 "$pid" 2>/dev/null; then
		kill -9 "$pid"
	fi
	echo "prosody stopped (pid $pid)"
else
	echo "prosody does not run"
fi
rm -f "$pidfile"
