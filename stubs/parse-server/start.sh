#!/bin/bash
# Local stand-in backend: starts the real Parse Server here (server.js) on http://localhost:1337/parse
# with PostgreSQL 15, installing what is missing first. Safe to run twice.
# --reset: stop a running server, drop and recreate the database (and clear files/ and outbox/),
# so the server starts from the seed.
set -e
cd "$(dirname "$0")"
DIR=$(pwd)

if [ "$1" = "--reset" ]; then
  bash "$DIR/stop.sh"
fi

if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
  echo "parse-server already running (pid $(cat server.pid))"
  exit 0
fi
rm -f server.pid

if ! dpkg -s postgresql-15 >/dev/null 2>&1; then
  apt-get install -y --no-install-recommends postgresql-15 \
    || { apt-get update && apt-get install -y --no-install-recommends postgresql-15; }
fi
[ -d /etc/postgresql/15/main ] || pg_createcluster 15 main
pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
[ -d node_modules ] || npm ci --no-audit --no-fund

psql_run() {
  PGOPTIONS='-c client_min_messages=warning' runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -v db=chargi -v pw=chargi "$@"
}
if [ "$1" = "--reset" ]; then
  echo 'DROP DATABASE IF EXISTS :"db" WITH (FORCE)' | psql_run
  rm -rf files outbox
fi
if [ -z "$(echo "SELECT 1 FROM pg_roles WHERE rolname = :'db'" | psql_run -tA)" ]; then
  echo 'CREATE ROLE :"db" LOGIN PASSWORD :'"'pw'" | psql_run
fi
if [ -z "$(echo "SELECT 1 FROM pg_database WHERE datname = :'db'" | psql_run -tA)" ]; then
  echo 'CREATE DATABASE :"db" OWNER :"db"' | psql_run
fi

setsid nohup node server.js >> server.log 2>&1 < /dev/null &
echo $! > server.pid

for i in $(seq 1 120); do
  if curl -fs http://localhost:1337/parse/health >/dev/null; then
    echo "parse-server running on http://localhost:1337/parse (pid $(cat server.pid))"
    exit 0
  fi
  if ! kill -0 "$(cat server.pid)" 2>/dev/null; then
    break
  fi
  sleep 0.5
done
echo "parse-server did not start; see $DIR/server.log" >&2
bash "$DIR/stop.sh"
exit 1
