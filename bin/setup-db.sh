#!/usr/bin/env bash
# Creates the MariaDB database and user of the daemon (as root, through the local socket) and
# loads the schema. Names: DB_NAME (taskd), DB_USER (taskd), DB_PASSWORD (taskd).
set -e
HERE=$(cd "$(dirname "$0")/.." && pwd)
DB=${DB_NAME:-taskd} USR=${DB_USER:-taskd} PW=${DB_PASSWORD:-taskd}
mariadb -e "CREATE DATABASE IF NOT EXISTS $DB;
	CREATE USER IF NOT EXISTS '$USR'@'localhost' IDENTIFIED BY '$PW';
	CREATE USER IF NOT EXISTS '$USR'@'127.0.0.1' IDENTIFIED BY '$PW';
	GRANT ALL ON $DB.* TO '$USR'@'localhost';
	GRANT ALL ON $DB.* TO '$USR'@'127.0.0.1';"
mariadb "$DB" < "$HERE/src/main/sql/schema.sql"
