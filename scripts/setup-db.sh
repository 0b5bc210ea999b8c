#!/usr/bin/env bash
# Creates the role webuser and the databases annex (the search index and the workspace) and
# corpusstructure (the corpus-structure stand-in, stubs/corpusstructure.sql) on a PostgreSQL server.
# Run it as a user that may create roles and databases there (e.g. as postgres); the schemas are
# made as webuser, who owns them. Without a host it connects through the local socket.
# Usage: scripts/setup-db.sh [port] [host]
set -e
cd "$(dirname "$0")/.."
port=${1:-5432}
psql="psql -v ON_ERROR_STOP=1 -q -p $port"
[ -z "$2" ] || psql="$psql -h $2"
$psql -d postgres -c "CREATE ROLE webuser LOGIN PASSWORD 'webuser'"
$psql -d postgres -c "CREATE DATABASE annex OWNER webuser"
$psql -d postgres -c "CREATE DATABASE corpusstructure OWNER webuser"
$psql -d annex -c "SET ROLE webuser" -f src/main/sql/workspace.sql
$psql -d corpusstructure -c "SET ROLE webuser" -f stubs/corpusstructure.sql
