#!/bin/sh
# Runs a shell task of the task daemon (TASKD_HOME/runshellcmd.sh):
#   runshellcmd.sh -r <retry> -R -j <job> -u <subjob> <script> [args...]   runs the task; its exit code is the result
#   runshellcmd.sh -r <retry> -C|-E|-D|-I|-G <property> <script> [args...] cleanup, resources, display name,
#                                                                       duplicate ID, property
# The script learns the call from TASK_MODE (run, cleanup, resources, display, duplicate, property),
# TASK_PROPERTY, TASK_RETRY, TASK_JOB and TASK_SUBJOB. Only a script holding the line
# "# taskd-modes" is asked for anything but run; for any other, -D prints its name and the
# remaining options print nothing.
retry=0
if [ "$1" = "-r" ]; then retry=$2; shift 2; fi
option=$1; shift
property= job= subjob=
case $option in
	-R) mode=run
		if [ "$1" = "-j" ]; then job=$2; shift 2; fi
		if [ "$1" = "-u" ]; then subjob=$2; shift 2; fi ;;
	-C) mode=cleanup ;;
	-E) mode=resources ;;
	-D) mode=display ;;
	-I) mode=duplicate ;;
	-G) mode=property; property=$1; shift ;;
	*) echo "runshellcmd.sh: unknown option $option" >&2; exit 2 ;;
esac
script=$1; shift
TASK_MODE=$mode TASK_PROPERTY=$property TASK_RETRY=$retry TASK_JOB=$job TASK_SUBJOB=$subjob
export TASK_MODE TASK_PROPERTY TASK_RETRY TASK_JOB TASK_SUBJOB
if [ "$mode" = run ] || grep -q "^# taskd-modes" "$script" 2>/dev/null; then
	exec "$script" "$@"
fi
if [ "$mode" = display ]; then basename "$script"; fi
exit 0
