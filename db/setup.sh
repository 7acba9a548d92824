#!/bin/sh
# Build the relocation database from nothing: drop it, create it, load schema.sql and data.sql,
# and sample.sql on request.
# Usage: db/setup.sh [dbname] [--sample]     (dbname defaults to "relocation")
# Connects as the local superuser (PGUSER, default postgres) through the Unix socket unless
# PGHOST/PGPORT say otherwise.
set -eu

DB=relocation
SAMPLE=0
for arg in "$@"; do
  case "$arg" in
    --sample) SAMPLE=1 ;;
    -h|--help) sed -n '2,6p' "$0"; exit 0 ;;
    -*) echo "unknown option: $arg" >&2; exit 2 ;;
    *) DB=$arg ;;
  esac
done

DIR=$(cd "$(dirname "$0")" && pwd)
PSQL="psql -X -q -v ON_ERROR_STOP=1 -U ${PGUSER:-postgres}"

# Statements go through stdin so that psql quotes the name (:"db").
$PSQL -d postgres -v db="$DB" <<'SQL'
SET client_min_messages = warning;
DROP DATABASE IF EXISTS :"db" WITH (FORCE);
CREATE DATABASE :"db" ENCODING 'UTF8' TEMPLATE template0;
SQL

$PSQL -d "$DB" -c 'CREATE EXTENSION IF NOT EXISTS postgis' || {
  echo "PostGIS is missing; on Debian: apt-get install -y postgresql-15-postgis-3" >&2
  exit 1
}
$PSQL -d "$DB" -f "$DIR/schema.sql"
$PSQL -d "$DB" -f "$DIR/data.sql"
if [ "$SAMPLE" -eq 1 ]; then
  $PSQL -d "$DB" -f "$DIR/sample.sql"
fi
# Sequences continue after the explicit ids of the files.
$PSQL -d "$DB" <<'SQL'
DO $$
DECLARE r record;
BEGIN
  FOR r IN SELECT n.nspname AS sch, c.relname AS tbl, a.attname AS col,
                  pg_get_serial_sequence(format('%I.%I', n.nspname, c.relname), a.attname) AS seq
           FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
           JOIN pg_attribute a ON a.attrelid = c.oid AND a.attname = 'id'
           WHERE n.nspname = 'application' AND c.relkind = 'r'
  LOOP
    IF r.seq IS NOT NULL THEN
      EXECUTE format('SELECT setval(%L, coalesce((SELECT max(%I) FROM %I.%I), 0) + 1, false)', r.seq, r.col, r.sch, r.tbl);
    END IF;
  END LOOP;
END $$;
SQL
echo "database \"$DB\" ready$( [ "$SAMPLE" -eq 1 ] && echo ' (with sample data)')"
