#!/usr/bin/env bash
# Starts the app as Android starts it, under Robolectric: the replacement back end and the chat server run,
# MoovzApplication is created and the launcher activity (MainActivity) gets the launcher intent. Prints the texts on
# the first screen and draws its window to target/start.png, then stops the servers.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/chat/start.sh
trap 'bash stubs/chat/stop.sh' EXIT
mvn -B -q --no-transfer-progress test -Dtest=StartAppTest -Dsurefire.failIfNoSpecifiedTests=false
