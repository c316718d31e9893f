#!/usr/bin/env bash
# Starts the app under Robolectric, its host here (README: "Starting the app"), with the XMPP
# server and the backend stand-in. Usage: bash start.sh [SECONDS] [-Dktvbox.SETTING=VALUE ...]
# SECONDS 0 or none: until stopped (Ctrl-C). `touch target/screens/screenshot` writes a PNG of the
# current screen into target/screens.
set -euo pipefail
cd "$(dirname "$0")"
for server in .ci/servers/*; do
  [ -x "$server" ] && "$server"
done
exec mvn -B -q test -Dtest=AppRun -Dktvbox.skipJobTests=true -Dktvbox.runSeconds="${1:-0}" "${@:2}"
