#!/usr/bin/env bash
# Stops the backend stand-in started by start.sh: parse-server (pid file) and the PostgreSQL cluster.
set -uo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
DATA=${STUB_DATA_DIR:-$HERE/data}
if [ -f "$DATA/server.pid" ]; then
  PID=$(cat "$DATA/server.pid")
  if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$PID" 2>/dev/null
  fi
  rm -f "$DATA/server.pid"
fi
PGDATA=$(cat "$DATA/pgdata.path" 2>/dev/null || echo "$DATA/pg")
if [ -f "$PGDATA/postmaster.pid" ]; then
  runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDATA" -m fast -w stop >/dev/null
fi
echo "stub server stopped"
