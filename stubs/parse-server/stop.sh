#!/bin/bash
# Local stand-in backend: stops the Parse Server that start.sh started, by the pid in server.pid.
cd "$(dirname "$0")"
[ -f server.pid ] || exit 0
PID=$(cat server.pid)
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for i in $(seq 1 40); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 0.25
  done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
fi
rm -f server.pid
echo "parse-server stopped"
