#!/usr/bin/env bash
# Starts the backend stand-in (see index.js): a private PostgreSQL 15 + PostGIS cluster on
# 127.0.0.1:$STUB_PG_PORT and parse-server with the Google/geo-IP stand-ins on 127.0.0.1:$STUB_PORT.
# Installs what is missing first. Idempotent: if the server already answers, it exits 0.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
DATA=${STUB_DATA_DIR:-$HERE/data}
PORT=${STUB_PORT:-1337}
PG_PORT=${STUB_PG_PORT:-5433}
PGBIN=/usr/lib/postgresql/15/bin
HEALTH=http://127.0.0.1:$PORT/parse/health

if curl -sf "$HEALTH" >/dev/null 2>&1; then echo "stub server already up on $HEALTH"; exit 0; fi

# 1. what is missing
if [ ! -x $PGBIN/initdb ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y postgresql-15 postgresql-15-postgis-3 || { apt-get update && apt-get install -y postgresql-15 postgresql-15-postgis-3; }
fi
[ -d "$HERE/node_modules" ] || (cd "$HERE" && npm ci --no-audit --no-fund)

# 2. data folder; the cluster must be writable by the postgres user (else it goes under /var/tmp)
mkdir -p "$DATA/files" "$DATA/mail"
DATA=$(cd "$DATA" && pwd)
PGDATA=$DATA/pg
mkdir -p "$PGDATA" && chown postgres:postgres "$PGDATA" && chmod 700 "$PGDATA"
if ! runuser -u postgres -- test -w "$PGDATA"; then
  PGDATA=/var/tmp/evdedex-pg-$(printf %s "$DATA" | md5sum | cut -c1-8)
  mkdir -p "$PGDATA" && chown postgres:postgres "$PGDATA" && chmod 700 "$PGDATA"
fi
echo "$PGDATA" > "$DATA/pgdata.path"
pg() { runuser -u postgres -- "$PGBIN/$@"; }

# 3. PostgreSQL: initdb once, start, database + postgis
[ -f "$PGDATA/PG_VERSION" ] || pg initdb -D "$PGDATA" -U postgres --auth=trust -E UTF8 --no-locale >/dev/null
if ! pg pg_ctl -D "$PGDATA" status >/dev/null 2>&1; then
  pg pg_ctl -D "$PGDATA" -l "$PGDATA/postgres.log" -w -t 60 \
    -o "-p $PG_PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=$PGDATA" start >/dev/null
fi
export PGOPTIONS="-c client_min_messages=warning"
PSQL="$PGBIN/psql -h 127.0.0.1 -p $PG_PORT -U postgres -v ON_ERROR_STOP=1 -qtA"
[ "$($PSQL -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'evdedex'")" = 1 ] || $PSQL -d postgres -c 'CREATE DATABASE evdedex'
$PSQL -d evdedex -c 'CREATE EXTENSION IF NOT EXISTS postgis' >/dev/null

# 4. parse-server (node index.js) in the background
PID=""
[ -f "$DATA/server.pid" ] && PID=$(cat "$DATA/server.pid")
if [ -z "$PID" ] || ! kill -0 "$PID" 2>/dev/null; then
  cd "$HERE"
  STUB_DATA_DIR=$DATA STUB_PORT=$PORT STUB_PG_PORT=$PG_PORT setsid nohup node index.js >>"$DATA/server.log" 2>&1 < /dev/null &
  PID=$!
  echo "$PID" > "$DATA/server.pid"
fi
for _ in $(seq 1 90); do
  if curl -sf "$HEALTH" >/dev/null 2>&1; then echo "stub server up on $HEALTH (data in $DATA)"; exit 0; fi
  kill -0 "$PID" 2>/dev/null || break
  sleep 1
done
echo "stub server did not start; last lines of $DATA/server.log:" >&2
tail -n 30 "$DATA/server.log" >&2
exit 1
