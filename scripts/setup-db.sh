#!/usr/bin/env bash
# Creates the role webuser and the databases annex (the search index and the workspace) and
# corpusstructure (the corpus-structure stand-in, stubs/corpusstructure.sql) on a PostgreSQL server.
# Run it as a user that may create roles and databases there (e.g. as postgres).
# Usage: scripts/setup-db.sh [port] [host]
set -e
cd "$(dirname "$0")/.."
port=${1:-5432}
host=${2:-localhost}
psql="psql -v ON_ERROR_STOP=1 -q -h $host -p $port"
$psql -d postgres -c "CREATE ROLE webuser LOGIN PASSWORD 'webuser'"
$psql -d postgres -c "CREATE DATABASE annex OWNER webuser"
$psql -d postgres -c "CREATE DATABASE corpusstructure OWNER webuser"
$psql -d annex -U webuser -f src/main/sql/workspace.sql
$psql -d corpusstructure -U webuser -f stubs/corpusstructure.sql
