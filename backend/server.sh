#!/bin/bash
# The app's Parse backend on this machine: a private PostgreSQL cluster from Debian's packages and
# parse-server on 127.0.0.1:1337/parse, with the app's application id and client key.
# Usage: server.sh start | stop
set -e
cd "$(dirname "$0")"
run=/tmp/photoframes-backend
bin=$(ls -d /usr/lib/postgresql/*/bin | tail -1)
case "$1" in
start)
    [ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
    rm -rf "$run" && mkdir -p "$run" && chown postgres "$run"
    su postgres -c "$bin/initdb -D $run/db -U parse --auth=trust >/dev/null"
    su postgres -c "$bin/pg_ctl -D $run/db -o '-p 5439 -k $run -c listen_addresses=127.0.0.1' -l $run/pg.log -w start >/dev/null"
    su postgres -c "$bin/createdb -h 127.0.0.1 -p 5439 -U parse frames"
    nohup node_modules/.bin/parse-server --appId photoframes --clientKey photoframes-client --masterKey photoframes-master \
        --databaseURI postgres://parse@127.0.0.1:5439/frames --host 127.0.0.1 --port 1337 --mountPath /parse \
        --serverURL http://127.0.0.1:1337/parse >"$run/parse.log" 2>&1 &
    echo $! >"$run/parse.pid"
    for i in $(seq 60); do
        curl -sf http://127.0.0.1:1337/parse/health >/dev/null && exit 0
        sleep 1
    done
    echo "parse-server did not start: $run/parse.log" >&2
    exit 1
    ;;
stop)
    [ -f "$run/parse.pid" ] && kill "$(cat "$run/parse.pid")" 2>/dev/null || true
    [ -d "$run/db" ] && su postgres -c "$bin/pg_ctl -D $run/db -m fast stop >/dev/null" || true
    ;;
esac
