#!/bin/bash
# Stops the Parse Server and PostgreSQL that start.sh started, by their pids.
cd "$(dirname "$0")/.data" 2> /dev/null || exit 0
for name in parse postgres; do
  pid=$(cat $name.pid 2> /dev/null) || continue
  kill -INT "$pid" 2> /dev/null || true
  for i in $(seq 100); do kill -0 "$pid" 2> /dev/null || break; sleep 0.2; done
  rm -f $name.pid
done
