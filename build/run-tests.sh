#!/usr/bin/env bash
# Starts the local backend with its sample data, builds, runs every test, and stops the backend.
set -euo pipefail
cd "$(dirname "$0")/.."
trap 'bash stubs/parse-server/stop.sh' EXIT
bash stubs/parse-server/start.sh
node stubs/parse-server/seed.js
mvn -B test "$@"
