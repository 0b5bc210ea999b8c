#!/usr/bin/env bash
# Builds the project and runs every test, on a clean checkout: starts a throwaway PostgreSQL on
# loopback (port 55432, the one src/test/resources/annex.properties names) and runs Maven under a
# virtual display for the Swing tests. Installs Debian's postgresql and xvfb when they are missing.
set -e
cd "$(dirname "$0")/.."
port=55432
sudo=""
[ "$(id -u)" = 0 ] || sudo=sudo
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || ! command -v xvfb-run >/dev/null; then
  $sudo apt-get update -qq
  $sudo apt-get install -y -qq postgresql xvfb >/dev/null
fi
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
data=$(mktemp -d /tmp/annex-pg.XXXXXX)
# PostgreSQL refuses to run as root: as root, run it as the postgres user.
as=""
if [ "$(id -u)" = 0 ]; then
  chown postgres "$data"
  as="runuser -u postgres --"
fi
$as "$pgbin/initdb" -D "$data/db" -A trust -U postgres >/dev/null
$as "$pgbin/pg_ctl" -D "$data/db" -l "$data/log" -w \
  -o "-p $port -k $data -c listen_addresses=127.0.0.1" start >/dev/null
trap '$as "$pgbin/pg_ctl" -D "$data/db" -m immediate stop >/dev/null; rm -rf "$data"' EXIT
PGUSER=postgres bash scripts/setup-db.sh $port 127.0.0.1
xvfb-run -a mvn -B test
