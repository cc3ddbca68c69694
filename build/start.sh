#!/usr/bin/env bash
# Starts the app in its host, Robolectric: serves the web API stand-in (stubs/web-api) on 127.0.0.1,
# launches the manifest's LAUNCHER activity (StartApp) pointed at it, and prints what the home screen shows.
#   bash build/start.sh        (PORT=... to serve on another port than 8765)
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
python3 -m http.server "$port" --bind 127.0.0.1 --directory stubs/web-api >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.1; done
API_URL="http://127.0.0.1:$port/api/" mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
