#!/usr/bin/env bash
# Starts a screen as Android starts it (src/test/.../StartScreen.java does the host's part under
# Robolectric), with the stand-in station of stubs/ running on 127.0.0.1:8000, and writes a
# screenshot to target/<screen>.png. Usage: scripts/start.sh [Audio368319|Audio368326]
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/Station.java &
station=$!
trap 'kill $station' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8000) 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=StartScreen -Dscreen="${1:-Audio368319}"
