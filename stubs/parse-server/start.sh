#!/bin/bash
# Starts PostgreSQL (127.0.0.1:5433, data in /tmp/parivaar-postgres, which user postgres can reach wherever the checkout is) and the Parse Server (http://127.0.0.1:1337/parse); stop.sh stops both.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund --loglevel=error
D=$PWD/.data P=/tmp/parivaar-postgres PG=/usr/lib/postgresql/15/bin
psql() { "$PG/psql" -h 127.0.0.1 -p 5433 -U postgres -v ON_ERROR_STOP=1 -q "$@"; }
health() { curl -sf http://127.0.0.1:1337/parse/health > /dev/null; }
mkdir -p "$D" "$P/pg" "$P/run"
touch "$P/postgres.log"
chown -R postgres "$P"
[ -f "$P/pg/PG_VERSION" ] || runuser -u postgres -- "$PG/initdb" -D "$P/pg" -U postgres --auth=trust >> "$P/postgres.log"
if ! kill -0 "$(cat "$D/postgres.pid" 2> /dev/null)" 2> /dev/null; then
  runuser -u postgres -- "$PG/pg_ctl" -D "$P/pg" -l "$P/postgres.log" -w -o "-c listen_addresses=127.0.0.1 -p 5433 -k $P/run" start > /dev/null
  head -1 "$P/pg/postmaster.pid" > "$D/postgres.pid"
fi
if ! psql -d parivaar -c 'SELECT 1' > /dev/null 2>&1; then
  psql -c 'CREATE DATABASE parivaar'
  # $regex on an Array column (Person.searchHashes): true when any element matches.
  psql -d parivaar <<'SQL'
CREATE FUNCTION jsonb_array_regex_i(jsonb, text) RETURNS boolean IMMUTABLE LANGUAGE sql
  AS 'SELECT EXISTS (SELECT 1 FROM jsonb_array_elements_text($1) AS e WHERE e ~* $2)';
CREATE OPERATOR ~* (LEFTARG = jsonb, RIGHTARG = text, FUNCTION = jsonb_array_regex_i);
SQL
fi
if ! health; then
  setsid node index.js >> "$D/parse.log" 2>&1 < /dev/null &
  echo $! > "$D/parse.pid"
  for i in $(seq 60); do health && break; sleep 1; done
fi
health || { tail -20 "$D/parse.log"; exit 1; }
echo "Parse Server: http://127.0.0.1:1337/parse (PostgreSQL 127.0.0.1:5433)"
