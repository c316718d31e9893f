#!/usr/bin/env bash
# Starts the app under Robolectric, its host here (README: "Starting the app"): the XMPP server, the
# room's other machines in a JVM of their own (the backend stand-in, -Dktvbox.offline=true: without
# it, the router and KFun console stand-ins), then the app's process, in a fresh JVM again each time
# the app ends its process after its restart broadcast, the box's storage (target/box) kept.
# Usage: bash start.sh [SECONDS] [-Dktvbox.SETTING=VALUE ...]
# SECONDS 0 or none: until stopped (Ctrl-C). Requests while it runs, in target/screens:
# `touch target/screens/screenshot` writes a PNG of the current screen there, `echo MENU >
# target/screens/key` sends remote-control keys, `echo ID_NAME > target/screens/click` clicks a view.
set -euo pipefail
cd "$(dirname "$0")"
for server in .ci/servers/*; do
  [ -x "$server" ] && "$server"
done
mvn -B -q test-compile
rm -rf target/box
seconds="${1:-0}"
end=$(( $(date +%s) + seconds ))
setsid mvn -B -q surefire:test -Dtest='AppRun#machines' "${@:2}" &
machines=$!
trap 'kill -- -$machines 2>/dev/null' EXIT
until [ -f target/box/machines.ready ]; do
  kill -0 $machines 2>/dev/null || exit 1
  sleep 1
done
while :; do
  left=0
  if [ "$seconds" -gt 0 ]; then
    left=$(( end - $(date +%s) ))
    [ "$left" -gt 0 ] || break
  fi
  mvn -B -q surefire:test -Dtest='AppRun#run' -Dktvbox.runSeconds="$left" "${@:2}"
  [ -f target/box/restart ] || break
done
