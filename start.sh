#!/usr/bin/env bash
# Starts the app under Robolectric, its host here (README: "Starting the app"), with the XMPP
# server, the backend stand-in (-Dktvbox.offline=true: without it) and the router and KFun console
# stand-ins. Usage: bash start.sh [SECONDS] [-Dktvbox.SETTING=VALUE ...]
# SECONDS 0 or none: until stopped (Ctrl-C). Requests while it runs, in target/screens:
# `touch target/screens/screenshot` writes a PNG of the current screen there, `echo MENU >
# target/screens/key` sends remote-control keys, `echo ID_NAME > target/screens/click` clicks a view.
set -euo pipefail
cd "$(dirname "$0")"
for server in .ci/servers/*; do
  [ -x "$server" ] && "$server"
done
exec mvn -B -q test -Dtest=AppRun -Dktvbox.skipJobTests=true -Dktvbox.runSeconds="${1:-0}" "${@:2}"
