#!/usr/bin/env bash
# Starts the task daemon. Every environment name the code reads gets a default when it is unset,
# the folders are created, and the shipped default configuration is copied into CONF where missing.
# Build first with: mvn -B -q package -DskipTests
set -e
HERE=$(cd "$(dirname "$0")/.." && pwd)
VAR=${MEDSRV_VAR:-/home/medsrv/var}
export DB_URL=${DB_URL:-jdbc:mariadb://localhost:3306/taskd}
export DB_USER=${DB_USER:-taskd}
export DB_PASSWORD=${DB_PASSWORD:-taskd}
export TASKD_HOME=${TASKD_HOME:-$HERE/taskd}
export CONF=${CONF:-$VAR/conf}
export CASES_HOME=${CASES_HOME:-$HERE/src/main/java/cases}
export TASKD_VAR=${TASKD_VAR:-$VAR/taskd}
export TMP=${TMP:-$VAR/tmp}
export LOG_VAR=${LOG_VAR:-$VAR/log}
export LOG_FACILITY=${LOG_FACILITY:-local3}
export LOG_OPER_FACILITY=${LOG_OPER_FACILITY:-local4}
export DATA_REPOSITORY=${DATA_REPOSITORY:-$VAR/data}
export CACHE_REPOSITORY=${CACHE_REPOSITORY:-$VAR/cache}
export PROCESSED_REPOSITORY=${PROCESSED_REPOSITORY:-$VAR/processed}
export STUDY_DATA=${STUDY_DATA:-$VAR/studydata}
export LOCK_VAR=${LOCK_VAR:-$VAR/lock}
export ARCHIVE_VAR=${ARCHIVE_VAR:-$VAR/archive}
export DICOM_VAR=${DICOM_VAR:-$VAR/dicom}
export TASKTBL=${TASKTBL:-TASKS} JOBTBL=${JOBTBL:-JOBS} SUBJOBTBL=${SUBJOBTBL:-SUBJOBS}
export OBJECTTBL=${OBJECTTBL:-OBJECTS} STUDYTBL=${STUDYTBL:-STUDIES} REPORTTBL=${REPORTTBL:-REPORTS}
export TARGETTBL=${TARGETTBL:-TARGETS} DEVICECATTBL=${DEVICECATTBL:-DEVICECATS}
export JAVA_SERVER_PORT=${JAVA_SERVER_PORT:-5555}
export RMIREGISTRY_PORT=${RMIREGISTRY_PORT:-1099}
export TASKD_DEBUG=${TASKD_DEBUG:-false}
for d in "$CONF" "$TASKD_VAR/unscheduled" "$TMP" "$LOG_VAR" "$DATA_REPOSITORY" "$CACHE_REPOSITORY" \
	"$PROCESSED_REPOSITORY" "$STUDY_DATA" "$LOCK_VAR" "$ARCHIVE_VAR" "$DICOM_VAR/devices"; do
	mkdir -p "$d"
done
for f in resources.cfg priorities.cfg tasklimits.conf modules.xml dotcom.cfg; do
	[ -e "$CONF/$f" ] || cp "$HERE/taskd/$f" "$CONF/$f"
done
# WebSocketPublisher reads this path whatever CONF is.
mkdir -p /home/medsrv/var/conf
[ -e /home/medsrv/var/conf/modules.xml ] || cp "$HERE/taskd/modules.xml" /home/medsrv/var/conf/modules.xml
exec java -Djava.rmi.server.hostname=127.0.0.1 -DTaskd=true $TASKD_JAVA_OPTS \
	-cp "$HERE/target/classes:$HERE/target/lib/*" mellevex.taskd.Taskd "$@"
