#!/usr/bin/env bash
# Starts the app under Robolectric against the local backend: prints the home screen's texts and
# writes target/home-screen.png. It builds first.
set -euo pipefail
cd "$(dirname "$0")/.."
trap 'bash stubs/parse-server/stop.sh' EXIT
bash stubs/parse-server/start.sh
node stubs/parse-server/seed.js
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
cat target/home-screen.txt
echo "Screenshot: target/home-screen.png"
