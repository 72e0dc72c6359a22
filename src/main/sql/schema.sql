-- Schema of the task daemon: its task store, the reference counts, the study tables the task
-- classes read and write, the device tables, and the info tables that Taskd.writeInfo fills.
-- Table names are the defaults of TASKTBL, JOBTBL, SUBJOBTBL, OBJECTTBL, STUDYTBL, REPORTTBL,
-- TARGETTBL and DEVICECATTBL.

CREATE TABLE IF NOT EXISTS TASKQUEUE (
	QUEUE varchar(16) NOT NULL,
	TASKNAME varchar(255) NOT NULL,
	CONTENT text,
	SCRIPTNAME varchar(255),
	STUDYUID varchar(128),
	PEER varchar(128),
	JOBID varchar(64),
	SUBJOBID varchar(64),
	TASKID varchar(64),
	PNAME varchar(255),
	PID varchar(64),
	ACCNO varchar(64),
	PRIMARY KEY (QUEUE, TASKNAME)
);

CREATE TABLE IF NOT EXISTS REFCOUNT (
	TYPE varchar(16) NOT NULL,
	ID varchar(255) NOT NULL,
	OWNER varchar(255) NOT NULL,
	CNT int NOT NULL,
	PRIMARY KEY (TYPE, ID, OWNER)
);

CREATE TABLE IF NOT EXISTS STUDIES (
	STYIUID varchar(128) NOT NULL PRIMARY KEY,
	PNAME varchar(255),
	PID varchar(64),
	ACCNO varchar(64),
	MODALITY varchar(64),
	ISORDER tinyint NOT NULL DEFAULT 0,
	NUMOBJ int NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS OBJECTS (
	STYIUID varchar(128) NOT NULL,
	FNAME varchar(255) NOT NULL,
	SOPIUID varchar(128),
	MODALITY varchar(16),
	REGTIME datetime NOT NULL DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (STYIUID, FNAME)
);

CREATE TABLE IF NOT EXISTS REPORTS (
	SRCSTUDY varchar(128) NOT NULL,
	NAME varchar(255)
);

CREATE TABLE IF NOT EXISTS TARGETS (
	ID varchar(64) NOT NULL PRIMARY KEY,
	AET varchar(16),
	HOST varchar(255),
	PORT int,
	RESOURCENO varchar(16),
	RESOURCEDICOM varchar(16),
	RESOURCEHTTP varchar(16),
	RESOURCEREG varchar(16),
	RESOURCEDBASEREG varchar(16),
	CATEGORYID varchar(64)
);

CREATE TABLE IF NOT EXISTS DEVICECATS (
	CATID varchar(64) NOT NULL PRIMARY KEY,
	CATNAME varchar(255),
	PARENTID varchar(64),
	RESOURCENO varchar(16)
);

CREATE TABLE IF NOT EXISTS TASKS (
	JOBID varchar(64), JOBNAME varchar(255), SUBJOBID varchar(64), SUBJOBNAME varchar(255),
	QUEUE varchar(16), PRIORITY varchar(16), TASKID varchar(64), TASKDATE varchar(10),
	TASKTIME varchar(8), RETRYTIME varchar(32), USERNAME varchar(64), SCRIPTNAME varchar(255),
	COMMAND text, TASKTYPE varchar(16), BASEPRI varchar(16), RELPRI varchar(16),
	RETRIES varchar(16), RESOURCES text, STUDYUID varchar(128), PEER varchar(128),
	RUNTIME varchar(32)
);

CREATE TABLE IF NOT EXISTS JOBS (
	JOBID varchar(64), JOBNAME varchar(255), QUEUE text, TASKNO varchar(16), SUBJOBNO varchar(16),
	PRIORITY text, TASKDATE varchar(10), TASKTIME varchar(8), USERNAME text, RELPRI varchar(16),
	STUDYUID text, PEER text
);

CREATE TABLE IF NOT EXISTS SUBJOBS (
	JOBID varchar(64), SUBJOBID varchar(64), SUBJOBNAME text, QUEUE text, TASKNO varchar(16),
	PRIORITY text, TASKDATE varchar(10), TASKTIME varchar(8), USERNAME text, RELPRI varchar(16),
	STUDYUID text, PEER text
);
