/*
 * Runs a task daemon. main opens file and database storage and publishes a facade over RMI and
 * WebSocket. It then loads resource limits, rebuilds in-memory queues from the stored tasks, and
 * loops: it ingests new unscheduled tasks, promotes due retry, future and delay tasks, and prunes
 * old job table entries. A task's name encodes its priority, date, retry count, job, subjob and
 * task IDs, relative priority and time type. A task starts only when each of its resources has a
 * free thread slot; otherwise it waits in a per-name priority tree. Finishing threads call
 * getNewObjectForTask to release their slots and take the next task. The static collections stay
 * null until main creates them, and they are guarded by locks on themselves and on the m_noStart
 * and m_useractions constants.
 */
package mellevex.taskd;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.common.descriptors.usermanager.Session;
import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.common.interfaces.debug.TaskdFacadeDebug;
import com.erad.pacs.connector.Connector;
import com.erad.pacs.connector.RMIPublisher;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.visitors.TaskVisitor;
import mellevex.taskd.ws.WebSocketPublisher;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypequ;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

@SuppressWarnings("CallToPrintStackTrace")
public class Taskd {

	/**
	 * Source of unscheduled tasks that the main loop polls, reads, hands to addTask and deletes
	 * once they are added.
	 */
	private static FileStorage fileStorage;
	/**
	 * Persistent queue storage behind every queue move, listing and bulk suspend or delete; main
	 * exits with -1 if it can't be created.
	 */
	private static MySQLStorage dbStorage;

	/**
	 * Per-queue task bookkeeping for reporting; it is updated when tasks complete, fail, retry,
	 * are suspended or have their relative priority changed.
	 */
	private static InfoCollector infoCollector = new InfoCollector();

	public static MySQLStorage getStorage()
	{
		return dbStorage;
	}

	public static InfoCollector getInfoCollector()
	{
		return infoCollector;
	}

	/**
	 * Consulted by addTask before storing a task; its result decides whether the task is rejected,
	 * kept as is, or kept with collapsed content.
	 */
	private static DuplicateHandler duplicateHandler = new DuplicateHandler();

	public static DuplicateHandler getDuplicateHandler()
	{
		return duplicateHandler;
	}

	/**
	 * Once set, the main loop begins its shutdown wait, schedule and delete by name refuse work,
	 * and getNewObjectForTask stops handing out new tasks.
	 */
	private static boolean IS_STOPPED = false;
	
	public static boolean isStopped() 
	{
		return IS_STOPPED;
	}
	
	public static void stop()
	{
		Helper.DEBUG("NewTaskd: stop called");
		IS_STOPPED = true;
	}

	public static final long CHECKDIR_MINDIRSIZE = 60 * 128000L;
	public static final long CHECKDIR_MAXTASKNUM = 16000L;
	/**
	 * Suffix of the temporary directory that cleanDir moves files through.
	 */
	public static final String CHECKDIR_TEMPPOSTFIX = ".copytemp";

	// tree and timing stuff
	
	private static Hashtable<String, InfoTreeSet<TaskObject>> m_treeHash;
	/**
	 * Holds the same tree objects as m_treeHash, which is keyed by scheduled tree name. A TreeSet
	 * places each element by the comparator at insertion time, so a tree whose head changes must
	 * be removed and re-added here, as putIntoScheduledTree and deleteFromScheduled do.
	 */
	public static TreeSet<InfoTreeSet<TaskObject>> m_scheduledTrees;
	/**
	 * Tasks waiting to be retried, ordered by date so first() is the earliest one due.
	 */
	public static InfoTreeSet<TaskObject> m_retryTree;
	/**
	 * Job entries keyed by job ID. Each entry counts the job's live tasks through countTask and
	 * taskOver and holds job info, subjob entries and relative priorities.
	 */
	public static Hashtable<String, JobIDTableObject> m_jobIDTable;
	/**
	 * Thread counters per resource name, filled by processTaskObj; the first object registered for
	 * a name is kept for good.
	 */
	private static Hashtable<String, ResourceThreadObject> m_resourceThreadTable;
	/**
	 * Task threads keyed by the name addThread gives them; a thread with a null task object is
	 * idle.
	 */
	private static Hashtable<String, TaskThread> m_threads;
	/**
	 * Delay and future tasks, date ordered, which checkAndStartFromTree moves to the scheduled
	 * queue when due.
	 */
	public static InfoTreeSet<TaskObject> m_delayTree;
	public static InfoTreeSet<TaskObject> m_futureTree;

	/**
	 * One shared script instance per class name, filled lazily by getScript.
	 */
	private static Hashtable<String, IMScript> m_loadedTaskObjects = new Hashtable<String, IMScript>();
	/**
	 * Next time the main loop scans the job table for old entries; each scan pushes it
	 * JOBTABLELOOKMINUTES further on.
	 */
	private static GregorianCalendar m_nextJobTableLook;

	/**
	 * Counts shutdown loop passes; at 10 passes of roughly 500 ms the loop ends even while task
	 * threads still run.
	 */
	private static int m_stopCounter = 0;
	/**
	 * Suffix for generated thread names; addThread wraps it back to 0 at Integer.MAX_VALUE - 1.
	 */
	private static int m_threadCounter = 0;

	private static final int JOBTABLELOOKMINUTES = 10;
	/**
	 * Default wait in seconds for a task name that carries no explicit count: 10 for the future
	 * time type and 4 for any other.
	 */
	private static final int DELAYSECONDS = 4;
	private static final int FUTURESECONDS = 10;

	/**
	 * Orders tasks inside one scheduled tree. TreeSet calls only compare, which decides both the
	 * order and which elements count as equal, so two tasks comparing 0 cannot both sit in one
	 * tree.
	 */
	private static final Comparator<TaskObject> COMPARATORPRI = new Comparator<TaskObject>() {
		public int compare(TaskObject arg0, TaskObject arg1) {
			return arg0.compareByPriority(arg1);
		}

		public boolean equals(TaskObject arg0, TaskObject arg1) {
			return arg0.equalsByPriority(arg1);
		}

	};
	
	/**
	 * Orders the retry, delay and future trees by date, so checkAndStartFromTree can stop at the
	 * first task that is not yet due.
	 */
	private static final Comparator<TaskObject> COMPARATORDATE = new Comparator<TaskObject>() {
		public int compare(TaskObject arg0, TaskObject arg1) {
			return arg0.compareByDate(arg1);
		}

		public boolean equals(TaskObject arg0, TaskObject arg1) {
			return arg0.equalsByDate(arg1);
		}

	};
	
	/**
	 * Orders the scheduled trees by their head tasks. Empty trees sort after non-empty ones, so
	 * comparing an empty tree A with a non-empty tree B returns 1 and A comes after B; two empty
	 * trees compare 0.
	 */
	private static final Comparator<TreeSet<TaskObject>> COMPARATORTREEPRI = new Comparator<TreeSet<TaskObject>>() {
		public int compare(TreeSet<TaskObject> arg0, TreeSet<TaskObject> arg1) 
		{
			if (arg0.isEmpty() && arg1.isEmpty())
				return 0;
			if (arg0.isEmpty())
				return 1;
			if (arg1.isEmpty())
				return -1;
			TaskObject obj0 = arg0.first();
			TaskObject obj1 = arg1.first();
			return obj0.compareByPriority(obj1);
		}

		public boolean equals(TreeSet<TaskObject> arg0, TreeSet<TaskObject> arg1) 
		{
			if (arg0.isEmpty() && arg1.isEmpty())
				return true;
			if (arg0.isEmpty() || arg1.isEmpty())
				return false;
			TaskObject obj0 = arg0.first();
			TaskObject obj1 = arg1.first();
			return obj0.equalsByPriority(obj1);
		}

	};
	
	/**
	 * Returns a table of running tasks: a tab-separated header of the task table's column IDs,
	 * then one getInfo line per thread that holds a task. A failing task is logged and skipped,
	 * and the others are still listed.
	 */
	public static String infoCommand() 
	{
		Helper.DEBUG("NewTaskd: infoCommand called");
		TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
		Set<String> mainFields = tb.getColidSet(IMEnvBase.getEnv("TASKTBL"));
		String[] fields = mainFields.toArray(new String[0]);

		StringBuffer ret = new StringBuffer();
		// Each name gets a leading tab that is cut once at the end; fields {a, b} give "\ta\tb",
		// which becomes "a\tb".
		String fieldNames = "";
		for (int i = 0; i < fields.length; i++)
			fieldNames += "\t" + fields[i];
		if (fieldNames.length() > 0)
			fieldNames = fieldNames.substring(1);
		ret.append(fieldNames + "\n");

		synchronized (m_threads) {
			Enumeration<TaskThread> eThread = m_threads.elements();
			while (eThread.hasMoreElements()) {
				TaskThread thread = eThread.nextElement();
				TaskObject actTaskObj = thread.getTaskObj();
				if (actTaskObj != null) {
					try {
						String line = actTaskObj.getInfo(fields,
								Queue.RUNNING);
						if (line != null) {
							// getInfo lines start with the separator that addToInfo writes, so the
							// first character is dropped to line up with the header.
							if (line.length() > 0)
								line = line.substring(1);
							ret.append(line + "\n");
						}
					} catch (Throwable e) {
						Helper.ERRORLOG("NewTaskd.infoCommand", "EXCEPTION: "
								+ Helper.toString(e));
						Helper.ERRORLOG("NewTaskd.infoCommand", "filename: "
								+ actTaskObj.generateFileName());
					}
				}
			}
		}
		return ret.toString();
	}

	public static void checkDirsCommand() {
		Helper.DEBUG("You have called checkdirs(), currently unavailable.");
	}

	/**
	 * writeInfo treats every field except "1RPR" as one whose values are gathered across a job's
	 * or subjob's tasks.
	 */
	public static boolean isAggregated(String field) {
		if ("1RPR".equals(field))
			return false;
		return true;
	}

	public static boolean isThereAggregated(String[] fields) {
		for (int i = 0; i < fields.length; i++) {
			if (isAggregated(fields[i]))
				return true;
		}
		return false;
	}

	public static final String m_noStart = "nostart";
	public static final String m_useractions = "user";
	public static final char INFO_SEPARATOR = '\t';
	public static final int TASKSATONCE_RETRY = 32;
	public static final int TASKSATONCE_DELAY = 32;
	public static final int TASKSATONCE_FUTURE = 32;

	/**
	 * Full IDs key subjob rows in writeInfo. The two getters below split them again: "J1__$$__S2"
	 * gives "J1" and "S2", a string without the delimiter gives itself and "", and the offset 6
	 * skips the delimiter's six characters.
	 */
	public static String createfullID(String jobID, String subjobID) {
		if (jobID == null || subjobID == null)
			return null;
		return jobID + "__$$__" + subjobID;
	}

	public static String getJobIDFromFullID(String ID) {
		int delimPos = ID.indexOf("__$$__");
		if (delimPos == -1)
			return ID;
		else
			return ID.substring(0, delimPos);
	}

	public static String getSubJobIDFromFullID(String ID) {
		int delimPos = ID.indexOf("__$$__");
		if (delimPos == -1)
			return "";
		else
			return ID.substring(delimPos + 6);
	}

	/**
	 * Parses a task name into a TaskObject, or returns null when it is too short to hold the
	 * priority and date. Tracing "0005_12345678901234_2.J7.S1.T9.R3.x.class_delay_30" gives
	 * priority 5, a 14-character date, retry 2, job "J7", subjob "1", task "9", relative priority
	 * 3, type "class", time type "delay" and 30 seconds.
	 */
	public static TaskObject createTaskObjectFromName(String taskName) {
		Helper.DEBUG("NewTaskd", "MAINLOG Reading from file: " + taskName);
		if (taskName.length() < 5)
			return null;
		// The first four characters are the priority; if they are not numeric it stays 0 rather
		// than failing.
		String priorityStr = taskName.substring(0, 4);
		int priority = 0;
		try {
			priority = Integer.parseInt(priorityStr);
		} catch (Throwable e) {
		}
		// The character at index 4 is a separator and is skipped; the date takes the next 14
		// characters.
		String workName = taskName.substring(5);
		if (workName.length() < 14)
			return null;
		String date = workName.substring(0, 14);
		workName = workName.substring(14);

		int retry = 0;
		// A leading underscore introduces the retry count, which runs up to the next dot. Without
		// it, the single separator character before the job ID is dropped instead.
		if (workName.startsWith("_")) {
			int point = workName.indexOf('.');
			if (point != -1) {
				String retryStr = workName.substring(1, point);
				try {
					retry = Integer.parseInt(retryStr);
				} catch (Throwable e) {
				}
				workName = workName.substring(point + 1);
			}
		} else
			workName = workName.substring(1);

		String jobID = "";
		if (!"".equals(workName)) {
			int point = workName.indexOf('.');
			if (point == -1) {
				jobID += workName;
				workName = "";
			} else {
				jobID += workName.substring(0, point);
				workName = workName.substring(point + 1);
			}
		}

		// A name with no S segment keeps the zero subjob, which updatePriority and
		// changeRelPriority treat as the job itself.
		String subjobID = TaskObject.SUBJOBID_ZERO;
		if (workName.startsWith("S")) {
			int point = workName.indexOf('.');
			if (point == -1) {
				subjobID = workName.substring(1);
				workName = "";
			} else {
				subjobID = workName.substring(1, point);
				workName = workName.substring(point + 1);
			}
		}

		String taskID = "";
		if (workName.startsWith("T")) {
			int point = workName.indexOf('.');
			if (point == -1) {
				taskID = workName.substring(1);
				workName = "";
			} else {
				taskID = workName.substring(1, point);
				workName = workName.substring(point + 1);
			}
		}

		int relPriority = 0;
		if (workName.startsWith("R")) {
			int point = workName.indexOf('.');
			String relPriorStr = "";
			if (point == -1) {
				relPriorStr = workName.substring(1);
				workName = "";
			} else {
				relPriorStr = workName.substring(1, point);
				workName = workName.substring(point + 1);
			}
			try {
				relPriority = Integer.parseInt(relPriorStr);
			} catch (Throwable e) {

			}
		}

		String type = "sh";
		String timeType = "";
		// Strips everything up to the last dot, so only the final segment supplies the type, time
		// type and seconds.
		int point = workName.indexOf('.');
		while (point != -1) {
			workName = workName.substring(point + 1);
			point = workName.indexOf('.');
		}
		// The final segment is read as supertype[_timetype[_seconds]]. A bad seconds value is
		// logged and the default is used instead.
		int under = workName.indexOf('_');
		String suptype = workName;
		int secs = -1;
		if (under != -1) {
			suptype = workName.substring(0, under);
			timeType = workName.substring(under + 1);
			int under2 = timeType.indexOf('_');
			if (under2 != -1) {
				try {
					secs = Integer.parseInt(timeType.substring(under2 + 1));
				} catch (NumberFormatException ex) {
					Helper.defaultCatch(ex);
				}
				timeType = timeType.substring(0, under2);
			}
		}

		// An unset count falls back by time type, so "sh" alone gives time type "" and 4 seconds.
		if (secs == -1) {
			if ("future".equals(timeType))
				secs = FUTURESECONDS;
			else
				secs = DELAYSECONDS;
		}

		// Only "class" replaces the default "sh" type; any other supertype is ignored.
		if ("class".equals(suptype))
			type = suptype;

		Helper.DEBUG("task time type:" + timeType + " seconds:" + secs);

		return new TaskObject(taskName, priority, date, type, jobID, subjobID,
				relPriority, taskID, retry, timeType, secs);
	}

	/**
	 * Registers a parsed task and routes it. The first phase, under the job table lock, fills job,
	 * subjob and command data and creates missing table entries. The second resolves the task's
	 * resources and places it into the retry, delay or future tree, or starts or schedules it. A
	 * failure in either phase moves the stored task to FAILED and decrements its job count, and a
	 * second-phase failure also removes it from the scheduled trees.
	 */
	private static void processTaskObj(TaskObject taskObj, Queue actualQueue, Queue fromQueue)
	{
		try {
			synchronized (m_jobIDTable) 
			{
				JobIDTableObject jobObj = m_jobIDTable.get(taskObj.getJobID());
				if (jobObj != null)
				{
					// A temporary job entry has no job info yet, so the first task seen for the
					// job supplies that info and makes the entry permanent.
					if (jobObj.isTemporary())
					{
						taskObj.generateDataFromQueue(actualQueue);
						taskObj.generateTaskSpecificData();
						jobObj.setJobInfo(taskObj.getJobInfo());
						jobObj.setTemporary(false);
						taskObj.copyFromJobObj(jobObj);
					}
					else
						taskObj.copyFromJobObj(jobObj);
					// Every registered task is counted against its job; deleteFromJobTable undoes
					// this when the task ends, fails or is removed.
					jobObj.countTask();
					SubjobIDTableObject subjobObj = jobObj.getSubjobObj(taskObj.getSubjobID());
					if (subjobObj != null)
					{
						taskObj.generateCommandFromQueue(actualQueue);
						taskObj.generateTaskSpecificData();
						Helper.DEBUG("NewTaskd",
								"JOB & SUBJOB found");
						taskObj.copyFromSubjobObj(subjobObj);
					}
					else
					{
						Helper.DEBUG("NewTaskd", "JOB found, SUBJOB created");
						taskObj.generateCommandFromQueue(actualQueue);
						taskObj.generateTaskSpecificData();
						jobObj.createNewSubjobObj(taskObj);
					}
				}
				else
				{
					Helper.DEBUG("NewTaskd", "JOB & SUBJOB created");
					taskObj.generateDataFromQueue(actualQueue);
					taskObj.generateTaskSpecificData();
					jobObj = new JobIDTableObject(taskObj.getJobInfo(),
							taskObj.getTaskRelPriority());
					jobObj.createNewSubjobObj(taskObj);
					m_jobIDTable.put(taskObj.getJobID(), jobObj);
				}
			}
			// Covers tasks that the job-table phase left without a command, and derives the script
			// name and arguments from it.
			if (taskObj.getTaskCommand() == null)
			{
				taskObj.generateCommandFromQueue(actualQueue);
				taskObj.generateScriptNameAndArgumentsFromCommand();
			}
		} catch (Throwable th) {
			Helper.ERRORLOG("NewTaskd.main loop",
					"MAINLOG EXCEPTION in GENERATING DATA FOR NEW OBJECT: "
							+ Helper.throwable2String(th));
			moveToFailed(taskObj, actualQueue);
			deleteFromJobTable(taskObj);
			// Nulling the task skips the resource phase below for a task already moved to FAILED.
			taskObj = null;
		}

		try {
			if (taskObj != null) 
			{
				// Each configured resource name can map to several thread objects. The first one's
				// name is recorded as the long resource, and all of them become resources that
				// isThreadCanBeStarted checks.
				List<String> actres = taskObj.getTaskOrigResourceNames();
				for (int i = 0; i < actres.size(); i++) 
				{
					Helper.DEBUG("NewTaskd", "getting ResourceThreadObjects for: "
							+ actres.get(i));
					List<ResourceThreadObject> rtObjects = ResourceManager
							.getResourceThreadObjects(actres.get(i));
					if (rtObjects != null && rtObjects.size() != 0) 
					{
						taskObj.addToLongResources(rtObjects.get(0)
								.getName());
						Helper.DEBUG("NewTaskd", "rtObjects for: "
								+ actres.get(i));
						for (int j = 0; j < rtObjects.size(); j++) 
						{
							String resName = rtObjects.get(j).getName();
							synchronized (m_resourceThreadTable) 
							{
								if (m_resourceThreadTable.get(resName) == null)
									m_resourceThreadTable.put(resName,
											rtObjects.get(j));
							}
							taskObj.addToResources(resName);
						}
					} 
					else 
						Helper.DEBUG("NewTaskd", "rtObjects is empty for: "
								+ actres.get(i));
				}
				taskObj.createScheduledTreeName();
				taskObj.createDuplicateID();
				// The source queue is checked first, so a task loaded from RETRY goes back to the
				// retry tree whatever actualQueue says.
				if (fromQueue == Queue.RETRY)
				{
					synchronized (m_retryTree) {
						m_retryTree.add(taskObj);
					}
					Helper.DEBUG("NewTaskd",
							"MAINLOG Added to retry tree: "
									+ taskObj.getActFileName());
				}
				else if (actualQueue == Queue.DELAY)
				{
					synchronized (m_delayTree) {
						m_delayTree.add(taskObj);
					}
					Helper.DEBUG("NewTaskd",
							"MAINLOG Added to delay tree: "
									+ taskObj.getActFileName());
				}
				else if (actualQueue == Queue.FUTURE)
				{
					synchronized (m_futureTree) {
						m_futureTree.add(taskObj);
					}
					Helper.DEBUG("NewTaskd",
							"MAINLOG Added to future tree: "
									+ taskObj.getActFileName());
				}
				else 
					startOrPutIntoScheduledTree(taskObj);
			}
		} catch (Throwable th) {
			Helper.ERRORLOG(
					"NewTaskd.main loop",
					"MAINLOG EXCEPTION in RESOURCE HANDLING/STARTING: "
							+ Helper.throwable2String(th));
			moveToFailed(taskObj, actualQueue);
			deleteFromJobTable(taskObj);
			deleteFromScheduled(taskObj);
			Helper.ERRORLOG("NewTaskd.main loop",
					"MAINLOG The Object may cause problems about Resource handling!");
			taskObj = null;
		}
	}

	/**
	 * Loads up to limit task names from a stored queue (0 means all) and registers each through
	 * processTaskObj; returns whether any name yielded a task. Holding m_noStart keeps task
	 * hand-out in getNewObjectForTask and checkAndStartFromTree out while the batch is read. When
	 * moveToOtherQueue is false, as at startup, each task stays in fromQueue and is routed by that
	 * queue.
	 */
	private static boolean processTasksFromQueue(Queue fromQueue, boolean moveToOtherQueue, int limit) 
	{
		boolean didSomething = false;
		Queue toQueue = Queue.SCHEDULED;
		if (!moveToOtherQueue)
			toQueue = fromQueue;
		
		synchronized (m_noStart) 
		{
			String[] taskNames = dbStorage.getTaskNamesFromQueue(fromQueue);
			if (taskNames == null || taskNames.length < 1)
				return false;
			if (limit == 0 || limit > taskNames.length)
				limit = taskNames.length;
			
			TaskObject taskObj = null;
			for (int k = 0; k < limit; k++) {
				String fileName = taskNames[k];

				Queue actualQueue = toQueue;

				taskObj = null;

				try {
					taskObj = getTaskObjectFromQueue(fromQueue, fileName, moveToOtherQueue);

					// After a move, delay and future tasks are processed against the queue their
					// file went to, not SCHEDULED.
					if (moveToOtherQueue)
					{
						if ("delay".equals(taskObj.getTimetype()))
							actualQueue = Queue.DELAY;
						else if ("future".equals(taskObj.getTimetype()))
							actualQueue = Queue.FUTURE;
					}

				} catch (Throwable th) {
					Helper.ERRORLOG("NewTaskd.main loop",
							"MAINLOG EXCEPTION in GETTING NEW OBJECT: "
									+ Helper.throwable2String(th));
					// taskObj is non-null here only when the lookup returned and a later step
					// threw, so only then is there a parsed task to move.
					if (taskObj != null)
						moveToFailed(taskObj, fromQueue);
					taskObj = null;

				}
				if (taskObj == null) 
					continue;

				didSomething = true;

				processTaskObj(taskObj, actualQueue, fromQueue);
			}
			return didSomething;
		}
	}
	
	/**
	 * Parses a stored task name. An unparsable name is moved to FAILED under the same name and
	 * null is returned. With moveToOtherQueue, the file is moved to SCHEDULED, or to DELAY or
	 * FUTURE with a computed run time and a new name; if the move fails it returns null and the
	 * file stays where it was.
	 */
	public static TaskObject getTaskObjectFromQueue(Queue fromQueue, String taskName, boolean moveToOtherQueue) throws IOException
	{
		TaskObject taskObj = Taskd.createTaskObjectFromName(taskName);
		
		if (taskObj == null)
		{
			boolean success = dbStorage.moveTask(fromQueue, taskName, Queue.FAILED, taskName); 
			if (success)
				Helper.ERRORLOG("PROBLEM in NewTaskd.getTaskObjectFromDir",
						"INVALID FILENAME (file moved to .failed) :" + taskName + " in folder:" + fromQueue.getName());
			else
				Helper.ERRORLOG("ERROR in NewTaskd.getTaskObjectFromDir",
						"INVALID FILENAME (COULDN'T move to .failed !!!) :" + taskName + " in folder:" + fromQueue.getName());
			return null;
		}
		if (moveToOtherQueue)
		{
			Queue toQueue = Queue.SCHEDULED;
			boolean generateName = false;
			
			if ("delay".equals(taskObj.getTimetype()))
				{
					toQueue = Queue.DELAY;
					taskObj.calcFutureRunningTime(taskObj.getTimeSeconds());
					generateName = true;
				}
				else if ("future".equals(taskObj.getTimetype()))
				{
					toQueue = Queue.FUTURE;
					taskObj.calcFutureRunningTime(taskObj.getTimeSeconds());
					generateName = true;
				}
			if (!taskObj.moveFile(fromQueue, toQueue, generateName))
			{
				Helper.ERRORLOG("ERROR in NewTaskd.getTaskObjectFromDir",
						"couldn't rename " + fromQueue.getName() + "/" + taskName + " to "
								+ Queue.SCHEDULED.getName() + "/" + taskName);
				return null;
			}
		}
		return taskObj;
	}

	/**
	 * Feeds tasks from a stored queue into the aggregation table and returns the updated line
	 * count. The batch is capped so the count cannot pass limit: with lineCou 480, limit 500 and
	 * 50 names, only 20 are read. Each task of the requested job is counted whether or not it
	 * passes the filters, and a stop request ends the loop early.
	 */
	public static int getAggregatedInfoFromDir(Session session,
			Hashtable<String, Hashtable<String, Set<String>>> values, Queue fromQueue,
			String[] fields, String type, String jobID, int lineCou, int limit,
			Properties filters) {
		String[] fileNames = dbStorage.getTaskNamesFromQueue(fromQueue);

		if (fileNames != null && fileNames.length >= 1) {
			int num = fileNames.length;
			if (lineCou + num >= limit)
				num = limit - lineCou;
			for (int i = 0; i < num && !isStopped() ; i++) 
			{
					String fileName = fileNames[i];
					try {
						TaskObject taskObject = Taskd.createTaskObjectFromName(fileName);
						if (taskObject != null) 
						{
							if (jobID == null || jobID.equals(taskObject.getJobID())) 
							{
								taskObject.generateDataFromQueue(fromQueue);
								taskObject.generateTaskSpecificData();
								if (taskObject.checkFilters(session, filters, fromQueue)) 
									taskObject.getAggregatedInfo(values, fields, fromQueue,
										type);
								lineCou++;
							}
						}
	
					} catch (Throwable e) {
						Helper.ERRORLOG("NewTaskd.getAggregatedInfoFromDir",
								"EXCEPTION : " + Helper.toString(e));
						Helper.ERRORLOG("NewTaskd.getAggregatedInfoFromDir",
								"filename: " + fileName);
					}
			}
		}
		return lineCou;
	}

	/**
	 * Like getAggregatedInfoFromDir, but builds one getInfo line per task that passes the filters.
	 * Tasks that fail the filters still count toward the limit. An empty queue returns empty
	 * content and the original count.
	 */
	public static InfoResultObject getInfoFromDir(Session session,
			Queue fromQueue, String[] fields, int lineCou, int limit, Properties filters) 
	{
		InfoResultObject res = new InfoResultObject("", lineCou);
		String[] taskNames = dbStorage.getTaskNamesFromQueue(fromQueue);

		if (taskNames != null && taskNames.length >= 1) 
		{
			StringBuffer content = new StringBuffer();
			int num = taskNames.length;
			if (lineCou + num >= limit)
				num = limit - lineCou;
			for (int i = 0; i < num && !isStopped(); i++) 
			{
					String fileName = taskNames[i];
					try {				
						TaskObject taskObject = Taskd.createTaskObjectFromName(fileName);
						if (taskObject != null) 
						{
							taskObject.generateDataFromQueue(fromQueue);
							taskObject.generateTaskSpecificData();
							if (taskObject.checkFilters(session, filters, fromQueue)) 
								content.append(taskObject.getInfo(fields, fromQueue) + "\n");
							lineCou++;
						}
	
					} catch (Throwable e) {
						Helper.ERRORLOG("NewTaskd.getInfoFromDir", "EXCEPTION: "
								+ Helper.toString(e));
						Helper.ERRORLOG("NewTaskd.getInfoFromDir", "filename: "
								+ fileName);
					}
			}
			res.setContent(content.toString());
			res.setLineCou(lineCou);
		}
		return res;
	}

	/**
	 * Returns true only if every resource of the task is unlimited (max -1) or below its maximum;
	 * a task with no resources always passes. Example: max 2 with 2 active gives false. Each
	 * resource name must already be in m_resourceThreadTable, as processTaskObj ensures.
	 */
	public static boolean isThreadCanBeStarted(TaskObject taskObj) 
	{
		synchronized (m_resourceThreadTable) 
		{
			Helper.DEBUG("NewTaskd", "isThreadCanBeStarted runs, obj file: "
					+ taskObj.getActFileName());
			Iterator<String> resIter = taskObj.getResourceNames().iterator();
			while (resIter.hasNext()) 
			{
				String res = resIter.next();
				Helper.DEBUG("NewTaskd",
						"isThreadCanBeStarted examines resource: " + res);
				ResourceThreadObject rtObject = m_resourceThreadTable.get(res);
				Helper.DEBUG("NewTaskd", "isThreadCanBeStarted max: "
						+ rtObject.getMaxThreadNum() + ", act: "
						+ rtObject.getActThreadNum());
				if ((rtObject.getMaxThreadNum() == -1)
						|| (rtObject.getActThreadNum() < rtObject
								.getMaxThreadNum())) 
					continue;
				else 
					return false; 
			}
		}
		return true;
	}

	/**
	 * Takes one thread slot on each of the task's resources, paired with threadOverForResources
	 * when the task ends. startOrPutIntoScheduledTree and startNewThreadFromScheduled hold the
	 * resource lock across the check and this count.
	 */
	public static void countThreadForResources(TaskObject taskObj) 
	{
		synchronized (m_resourceThreadTable) 
		{
			Iterator<String> resIter = taskObj.getResourceNames().iterator();
			while (resIter.hasNext()) 
			{
				String res = resIter.next();
				ResourceThreadObject rtObject = m_resourceThreadTable.get(res);
				rtObject.countThread();
			}
		}
	}

	/**
	 * Formats a calendar as the 14-character yyyyMMddHHmmss form used for the date part of task
	 * names. Day 7 becomes "07" and month index 0 becomes "01"; the year is not padded.
	 */
	public static String calcDayTimeStr(GregorianCalendar cal) 
	{
		String dayStr = "" + cal.get(GregorianCalendar.DAY_OF_MONTH);
		if (dayStr.length() == 1)
			dayStr = "0" + dayStr;
		int month = cal.get(GregorianCalendar.MONTH) + 1;
		String monthStr = "" + month;
		if (monthStr.length() == 1)
			monthStr = "0" + monthStr;
		String hourStr = "" + cal.get(GregorianCalendar.HOUR_OF_DAY);
		if (hourStr.length() == 1)
			hourStr = "0" + hourStr;
		String minStr = "" + cal.get(GregorianCalendar.MINUTE);
		if (minStr.length() == 1)
			minStr = "0" + minStr;
		String secStr = "" + cal.get(GregorianCalendar.SECOND);
		if (secStr.length() == 1)
			secStr = "0" + secStr;

		return "" + cal.get(GregorianCalendar.YEAR) + monthStr
				+ dayStr + hourStr + minStr + secStr;
	}

	/**
	 * Gives a retry task its new date, retrySec seconds from now.
	 */
	public static String addSecondsToNow(int seconds) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.add(GregorianCalendar.SECOND, seconds);
		return calcDayTimeStr(cal);
	}

	/**
	 * Adds a task to the priority tree for its scheduled tree name, creating and registering the
	 * tree on first use.
	 */
	public static void putIntoScheduledTree(TaskObject taskObj) throws Throwable {
		synchronized (m_scheduledTrees) {
			InfoTreeSet<TaskObject> actTree = m_treeHash
					.get(taskObj.getScheduledTreeName());
			if (actTree == null) {
				actTree = new InfoTreeSet<TaskObject>(COMPARATORPRI, Queue.SCHEDULED);
				if (!actTree.add(taskObj))
					Helper.ERRORLOG("couldn't add object (new):"
							+ taskObj.getActFileName() + " to tree:"
							+ taskObj.getScheduledTreeName());
				m_treeHash.put(taskObj.getScheduledTreeName(), actTree);
				m_scheduledTrees.add(actTree);
				Helper.DEBUG("NewTaskd", "Scheduled tree name: "
						+ taskObj.getScheduledTreeName());
			} else {
				Helper.DEBUG("NewTaskd",
						"Put into scheduled tree, task name:"
								+ taskObj.getActFileName() + " priority:"
								+ taskObj.getTaskPriority() + " Tree Name:"
								+ taskObj.getScheduledTreeName());

				TaskObject first = actTree.first();

				// A smaller priority number than the current head means the new task becomes the
				// head and the tree's place in m_scheduledTrees changes. The tree is taken out
				// before the add and put back after it, so the ordered set never holds it at an
				// out-of-date position.
				boolean update = (first != null && taskObj.getTaskPriority() < first
						.getTaskPriority());

				if (update) {
					Helper.DEBUG("NewTaskd",
							"Re-arrange scheduled tree (remove), because priority on top is:"
									+ first.getTaskPriority()
									+ " and object's priority is:"
									+ taskObj.getTaskPriority());

					if (!m_scheduledTrees.remove(actTree))
						Helper.ERRORLOG("couldn't remove tree: "
								+ first.getScheduledTreeName());
				}
				if (!actTree.add(taskObj))
					Helper.ERRORLOG("couldn't add object (existing):"
							+ taskObj.getActFileName() + " to tree:"
							+ taskObj.getScheduledTreeName());

				if (update) {
					Helper.DEBUG("NewTaskd", "Re-arrange scheduled tree (add)");
					m_scheduledTrees.add(actTree);
				}
			}
		}
	}

	/**
	 * Starts the task right away if its resources allow, otherwise queues it in its scheduled
	 * tree. The check and the slot reservation happen under one resource lock so no other starter
	 * can take the same slot in between.
	 */
	public static void startOrPutIntoScheduledTree(TaskObject taskObj)
			throws Throwable {
		boolean willStart = false;
		synchronized (m_resourceThreadTable) {
			willStart = isThreadCanBeStarted(taskObj);
			if (willStart)
				willBeStarted(taskObj);
		}

		if (willStart) {
			synchronized (m_threads) {
				Helper.DEBUG("NewTaskd", "MAINLOG Thread started for: "
						+ taskObj.getActFileName());
				// An idle thread is reused: reinit hands it the task, and the interrupt wakes it
				// from its timed wait. Otherwise a new thread is registered through addThread and
				// started.
				TaskThread taskThread = findSleepingTaskThread();
				if (taskThread != null) {
					taskThread.reinit(taskObj);
					taskThread.m_thread.interrupt();
					Helper.DEBUG("NewTaskd",
							"MAINLOG Existing (sleeping) Thread name: "
									+ taskThread.getName() + " object:"
									+ taskObj.getActFileName());
				} else {
					taskThread = new TaskThread(taskObj);
					Thread thread = new Thread(null, taskThread,
							taskThread.getName());
					taskThread.m_thread = thread;
					addThread(taskThread);
					thread.start();
					Helper.DEBUG("NewTaskd", "MAINLOG New Thread name: "
							+ taskThread.getName());
				}
			}
		} else {
			putIntoScheduledTree(taskObj);
			Helper.DEBUG("NewTaskd", "MAINLOG Put to scheduled tree: "
					+ taskObj.getActFileName());
		}
	}

	/**
	 * Returns the cached script for a class name, loading it through Class.forName and creating it
	 * with its public no-argument constructor on first use. The same instance is then shared by
	 * every caller.
	 */
	public static IMScript getScript(String taskName)
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException 
	{

		synchronized (m_loadedTaskObjects) {
			IMScript script = m_loadedTaskObjects.get(taskName);
			if (script == null) {
				Class<?> c = Class.forName(taskName);
				script = (IMScript) c.newInstance();
				m_loadedTaskObjects.put(taskName, script);
			}
			return script;
		}
	}

	/**
	 * Removes a task from its scheduled tree and returns whether it was there; a missing tree or
	 * task is logged. If the head leaves and the next task has a larger priority number, or the
	 * tree holds one task, the tree leaves m_scheduledTrees first. Example: [p1 A, p3 B] minus A
	 * takes the tree out and re-adds it with B at the head. An emptied tree is also dropped from
	 * m_treeHash.
	 */
	public static boolean deleteFromScheduled(TaskObject oldTaskObj) 
	{
		boolean removed = false;
		synchronized (m_scheduledTrees) 
		{
			InfoTreeSet<TaskObject> actTree = m_treeHash
					.get(oldTaskObj.getScheduledTreeName());
			if (actTree != null) 
			{
				Helper.DEBUG("NewTaskd",
						"Remove from scheduled tree, task name:"
								+ oldTaskObj.getActFileName() + " taskID:"
								+ oldTaskObj.getTaskID() + " priority:"
								+ oldTaskObj.getTaskPriority() + " Tree Name:"
								+ oldTaskObj.getScheduledTreeName());
				boolean update = false;
				TaskObject first = actTree.first();
				if (first != null && first.equals(oldTaskObj)) {
					TaskObject second = actTree.higher(first);
					if (second != null
							&& second.getTaskPriority() > oldTaskObj
									.getTaskPriority())
						update = true;
				}
				if (update || actTree.size() == 1) {
					Helper.DEBUG("NewTaskd",
							"Re-arrange scheduled tree (Remove), because priority on top is:"
									+ first.getTaskPriority()
									+ " and object's priority is:"
									+ oldTaskObj.getTaskPriority()
									+ " or size is 1");
					m_scheduledTrees.remove(actTree);
				}
				removed = actTree.remove(oldTaskObj);
				if (actTree.isEmpty())
					m_treeHash.remove(oldTaskObj.getScheduledTreeName());
				else if (update) 
				{
					Helper.DEBUG("NewTaskd",
							"Re-arrange scheduled tree (Remove - Add)");
					m_scheduledTrees.add(actTree);
				}
			} 
			else 
			{
				Helper
						.ERRORLOG("NewTaskd MAINLOG Acttree is NULL! for tree name:"
								+ oldTaskObj.getScheduledTreeName());
			}
		}
		if (!removed) 
		{
			Helper.ERRORLOG("NewTaskd MAINLOG Removing from scheduled tree failed for task:"
					+ oldTaskObj.getActFileName());
		}
		return removed;
	}

	/**
	 * Ends one task's count on its job entry; an unknown job is ignored.
	 */
	public static void deleteFromJobTable(TaskObject oldTaskObj) {
		synchronized (m_jobIDTable) {
			JobIDTableObject jobObj = m_jobIDTable
					.get(oldTaskObj.getJobID());
			if (jobObj != null)
				jobObj.taskOver();
		}
	}

	public static void threadOverForResources(TaskObject taskObj) 
	{
		synchronized (m_resourceThreadTable) 
		{
			Iterator<String> resIter = taskObj.getResourceNames().iterator();
			while (resIter.hasNext()) 
			{
				String res = resIter.next();
				ResourceThreadObject rtObject = m_resourceThreadTable.get(res);
				rtObject.threadOver();
			}
		}
	}

	/**
	 * Reserves the resource slots, builds the command against the SCHEDULED queue and marks the
	 * run start; callers hold the resource lock.
	 */
	public static void willBeStarted(TaskObject actTaskObj) throws Throwable {
		countThreadForResources(actTaskObj);
		actTaskObj.generateCommandFromQueue(Queue.SCHEDULED);
		actTaskObj.generateScriptNameAndArgumentsFromCommand();
		actTaskObj.setRunStart();
	}

	/**
	 * Scans the scheduled trees in head-priority order, looking only at each tree's head, and
	 * starts the first head that can run on a new thread. It returns true so the caller can loop
	 * until nothing more fits. deleteFromScheduled changes m_scheduledTrees mid-iteration, but the
	 * method returns right after, so the iterator is never advanced again.
	 */
	public static boolean startNewThreadFromScheduled() throws Throwable 
	{
		synchronized (m_scheduledTrees) {
			Iterator<InfoTreeSet<TaskObject>> treeIter = m_scheduledTrees.iterator();
			while (treeIter.hasNext()) {
				TreeSet<TaskObject> actTree = treeIter.next();
				if (!actTree.isEmpty()) {
					TaskObject actTaskObj = actTree.first();
					boolean willStart = false;
					synchronized (m_resourceThreadTable) {
						willStart = isThreadCanBeStarted(actTaskObj);
						if (willStart)
							willBeStarted(actTaskObj);
					}
					if (willStart) {
						synchronized (m_threads) {
							TaskThread thread = new TaskThread(actTaskObj);
							Thread javaThread = new Thread(null, thread,
									thread.getName());
							thread.m_thread = javaThread;
							addThread(thread);
							javaThread.start();
							Helper.DEBUG(
									"NewTaskd",
									"MAINLOG startNewThreadFromScheduled - Thread started for: "
											+ actTaskObj.getActFileName());
							Helper.DEBUG("NewTaskd", "MAINLOG Thread name: "
									+ thread.getName());
							deleteFromScheduled(actTaskObj);
						}
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Called when a thread finishes a task. It frees the task's slots and settles the task by
	 * result: 0 deletes it, a negative result moves it to FAILED, and a positive result sends it
	 * to RETRY. Unless stopping, it then picks the next task for the calling thread, removes it
	 * from scheduling with its slots reserved, and returns it, or null if none can start.
	 */
	public static TaskObject getNewObjectForTask(TaskObject oldTaskObj,
			int result, int retrySec) throws Throwable {
		Helper.DEBUG("NewTaskd", "getNewObjectForTask runs(1)");

		Helper.INFOLOG(" TASK RUNNINGTIME(nanosec):"
				+ oldTaskObj.getTaskRunningTime() + " COMMAND:"
				+ oldTaskObj.getTaskCommand() + " RESULT:" + result);

		TaskObject taskObjFound = null;
		synchronized (m_noStart) {
			threadOverForResources(oldTaskObj);

			if (result == 0) {
				getInfoCollector().taskCompleted(oldTaskObj);
				// if the task was successful -> delete the file!
				if (!oldTaskObj.deleteFile(Queue.SCHEDULED))
					throw new Throwable(
							"getNewObjectForTask: File cannot be deleted: "
									+ oldTaskObj.getActFileName());
				deleteFromJobTable(oldTaskObj);
			} else if (result < 0) {
				// if the task's return value was negative, move to .failed
				getInfoCollector().removeTask(oldTaskObj, Queue.RUNNING);
				if (!oldTaskObj.moveFile(Queue.SCHEDULED, Queue.FAILED, true))
					throw new Throwable(
							"getNewObjectForTask: File cannot be moved: "
									+ oldTaskObj.getActFileName());
				deleteFromJobTable(oldTaskObj);
			} else {
				getInfoCollector().removeTask(oldTaskObj, Queue.RUNNING);
				// move to .retry
				oldTaskObj.setRetry(oldTaskObj.getTaskRetry() + 1);
				oldTaskObj.setDateTime(Taskd.addSecondsToNow(retrySec));
				String newName = oldTaskObj.generateFileName();

				// move task to retry queue under its new name
				boolean success = dbStorage.moveTask(Queue.SCHEDULED, oldTaskObj.getOrigFileName(),
						Queue.RETRY, newName);
				if (success)
				{
					oldTaskObj.setActFileName(newName);
					oldTaskObj.setOrigFileName(newName);
				}

				if (!success)
					throw new Throwable(
							"getNewObjectForTask: File cannot be moved: "
									+ oldTaskObj.getActFileName());
				// The job or subjob relative priority may have changed while the task ran, so it
				// is refreshed before the task re-enters a tree.
				updatePriority(oldTaskObj);
				synchronized (m_retryTree) {
					m_retryTree.add(oldTaskObj);
				}
				Helper.DEBUG("NewTaskd", "MAINLOG Added to retry tree: "
						+ oldTaskObj.getActFileName());
			}

			Helper.DEBUG("NewTaskd", "getNewObjectForTask runs(2)");
			if (Taskd.isStopped())
				return null;
			synchronized (m_scheduledTrees) {
				// search in scheduled queue

				String batchID = oldTaskObj.getBatchID();
				int oldPri = oldTaskObj.getTaskPriority();

				Iterator<InfoTreeSet<TaskObject>> treeIter = m_scheduledTrees
						.iterator();
				while (treeIter.hasNext()) {
					Helper.DEBUG("NewTaskd",
							"getNewObjectForTask found a tree");
					TreeSet<TaskObject> actTree = treeIter.next();
					if (!actTree.isEmpty()) {
						TaskObject actTaskObj = actTree.first();

						if (actTaskObj == null)
							continue;
						Helper.DEBUG("NewTaskd",
								"getNewObjectForTask found an object, filename: "
										+ actTaskObj.getActFileName());
						boolean willStart = false;
						synchronized (m_resourceThreadTable) {
							willStart = isThreadCanBeStarted(actTaskObj);
						}
						Helper.DEBUG("NewTaskd",
								"BATCHLOG getNewObjectForTask Batch id old:"
										+ batchID + " new:"
										+ actTaskObj.getBatchID() + ", old pri:"
										+ oldPri + " new:"
										+ actTaskObj.getTaskPriority());
						// Batch detection runs only if the old task had a batch ID, the candidate
						// belongs to another batch, and its priority number is not below the old
						// one.
						if (willStart && batchID != null
								&& !batchID.equals(actTaskObj.getBatchID())
								&& actTaskObj.getTaskPriority() >= oldPri) {
							Helper
									.DEBUG("NewTaskd",
											"BATCHLOG getNewObjectForTask Batch detection starts");
							// batch detection
							TreeSet<TaskObject> batchTree = m_treeHash
									.get(oldTaskObj.getScheduledTreeName());
							// The old task's tree is walked in priority order for a startable task
							// of the same batch with priority at most the old one. The walk stops
							// at the first task of another batch whose priority differs from the
							// old one.
							if (batchTree != null) {
								Iterator<TaskObject> objIter = batchTree
										.iterator();
								while (objIter.hasNext()) {
									TaskObject batchObj = objIter.next();
									if (batchID.equals(batchObj.getBatchID())
											&& batchObj.getTaskPriority() <= oldPri) {
										Helper
												.DEBUG("NewTaskd",
														"BATCHLOG getNewObjectForTask Batch detection found an object, filename: "
																+ batchObj
																		.getActFileName());
										boolean batchStart = false;
										synchronized (m_resourceThreadTable) {
											batchStart = isThreadCanBeStarted(batchObj);
											if (batchStart) {
												willStart = true;
												actTaskObj = batchObj;
												// Breaks out of the batch walk, with the batch task
												// now replacing the candidate.
												break;
											}
										}
									} else if (batchObj.getTaskPriority() != oldPri) {
										Helper
												.DEBUG("NewTaskd",
														"BATCHLOG getNewObjectForTask Batch detection stopped because of priority: "
																+ batchObj
																		.getActFileName());
										break;
									}
								}
							}
						}

						// The reservation runs in its own lock block after the earlier check, and
						// the chosen task then leaves the scheduled trees.
						if (willStart) {
							synchronized (m_resourceThreadTable) {
								willBeStarted(actTaskObj);
							}
							Helper
									.DEBUG("NewTaskd",
											"getNewObjectForTask can give the object to thread");
							if (deleteFromScheduled(actTaskObj))
								Helper.DEBUG("deleteFromScheduled OK for task:"
										+ actTaskObj.getActFileName());
							taskObjFound = actTaskObj;
							break;
						} 
					}
				}
				// Having taken one task for the current thread, it starts further threads while
				// the scheduled heads still fit.
				if (taskObjFound != null) 
					while (startNewThreadFromScheduled())
						;

				return taskObjFound;
			}
		}
	}

	/**
	 * Logs the retry tree in date order, for debugging.
	 */
	private static void dumpRetryTree() 
	{
		synchronized (m_retryTree) {
			Helper
					.DEBUG("NewTaskd",
							"MAINLOG dumpRetryTree STARTS -----------------------------");
			Iterator<TaskObject> iter = m_retryTree.iterator();
			while (iter.hasNext()) 
			{
				TaskObject actObj = iter.next();
				Helper.DEBUG("NewTaskd", "MAINLOG dumpRetryTree, obj date: "
						+ actObj.getDateTime() + ", actfilename: "
						+ actObj.getActFileName());
			}
			Helper
					.DEBUG("NewTaskd",
							"MAINLOG dumpRetryTree -----------------------------  ENDS");
		}
	}

	/**
	 * Sets a task's relative priority from the job table: a zero subjob takes the job's value,
	 * another subjob takes its own value when defined, and an unknown job or subjob leaves the
	 * task unchanged.
	 */
	public static void updatePriority(TaskObject taskObj) {
		synchronized (m_jobIDTable) {
			// see if Job exists
			JobIDTableObject jobObj = m_jobIDTable.get(taskObj.getJobID());
			if (jobObj != null) {
				// if subjobID == 0 the same as job has
				if (TaskObject.SUBJOBID_ZERO.equals(taskObj.getSubjobID())) {
					taskObj.setRelPriority(jobObj.getRelPriority());
				} else {
					SubjobIDTableObject subjobObj = jobObj.getSubjobObj(taskObj
							.getSubjobID());
					if (subjobObj != null)
						if (subjobObj.getRelPriority() != TaskObject.PRIORITY_UNDEFINED)
							taskObj.setRelPriority(subjobObj.getRelPriority());
				}
			}
		}
	}

	/**
	 * Moves every stored task in fromQueue that matches the job, plus the subjob and task when
	 * they are not null, to toQueue. jobID must not be null. Tasks moved into SCHEDULED are also
	 * registered through processTaskObj, so they start or get queued at once.
	 */
	public static void moveFiles(Queue fromQueue, Queue toQueue, String jobID,
			String subjobID, String taskID) throws Throwable 
	{
		String[] taskNames = dbStorage.getTaskNamesFromQueue(fromQueue);

		if (taskNames == null)
			return;

		for (int i = 0; i < taskNames.length; i++) 
		{

				String taskName = taskNames[i];

				TaskObject taskObj = Taskd.createTaskObjectFromName(taskName);

				if (taskObj != null) 
				{
					if (jobID.equals(taskObj.getJobID())
							&& (subjobID == null || subjobID.equals(taskObj
									.getSubjobID()))
							&& (taskID == null || taskID.equals(taskObj
									.getTaskID()))) 
					{
						taskObj.moveFile(fromQueue, toQueue);
						if (toQueue == Queue.SCHEDULED)
							processTaskObj(taskObj, Queue.SCHEDULED, Queue.SCHEDULED);
					}
				}
		}
	}
	
	/**
	 * Rebuilds a directory: its files go to a temporary directory, the directory is removed, and
	 * the files come back. A failure in any of the first three steps returns false; failing to
	 * remove the temporary directory is only logged and the result stays true.
	 */
	public static boolean cleanDir(String dir) throws IOException
	{
		String temp = dir + CHECKDIR_TEMPPOSTFIX;
		boolean success = Helper.renameAllFiles(dir, temp);
		if (!success)
			{
				Helper.ERRORLOG("Couldn't copy from dir: " + dir + " to temp: " + temp);
				return false;
			}

		success = Helper.removeDirectoryRecursively(dir);
		if (!success)
		{
			Helper.ERRORLOG("Couldn't remove dir: " + dir);
			return false;
		}

		success = Helper.renameAllFiles(temp, dir);
		if (!success)
			{
				Helper.ERRORLOG("Couldn't copy from temp: " + temp + " to dir: " + dir);
				return false;
			}

		success = Helper.removeDirectoryRecursively(temp);
		if (!success)
		{
			Helper.ERRORLOG("Couldn't remove temp: " + temp);
		}

		return true;
	}

	/**
	 * Runs the cleanup of every stored task in fromQueue of the job, whose subjob derives from
	 * subjobID (see isDerivedFrom) and whose task matches. Tasks from FAILED or SUSPENDED are also
	 * dropped from the info collector. The stored tasks themselves are left in place.
	 */
	public static void runCleanup(Queue fromQueue, String jobID,
			String subjobID, String taskID) throws Throwable 
	{
		String[] taskNames = dbStorage.getTaskNamesFromQueue(fromQueue);

		if (taskNames == null)
			return;

		for (int i = 0; i < taskNames.length; i++) 
		{
			String fileName = taskNames[i];
			TaskObject taskObj = Taskd.createTaskObjectFromName(fileName);
			if (taskObj != null) 
			{
				if (jobID.equals(taskObj.getJobID())
						&& (subjobID == null || isDerivedFrom(taskObj
								.getSubjobID(), subjobID))
						&& (taskID == null || taskID.equals(taskObj
								.getTaskID()))) 
				{
					taskObj.generateCommandFromQueue(fromQueue);
					taskObj.generateScriptNameAndArgumentsFromCommand();
					taskObj.runCleanup();
					if (Queue.FAILED == fromQueue || Queue.SUSPENDED == fromQueue)
						infoCollector.removeTask(taskObj,fromQueue);
				}
			}
		}
	}

	public static final int WORKINGTHREADSLEEP = 30000;

	/**
	 * Sets a relative priority for a job, subjob or single task across the info collector, job
	 * table, running, scheduled, delay, future and retry tasks. It returns false on any exception,
	 * keeping the changes made before it. It takes the user-action lock and then the tree, job and
	 * resource locks nested in the same order as suspend and delete.
	 */
	public static boolean changeRelPriority(String jobID, int relPri,
			String subjobID, String taskID) 
	{
		try {
			synchronized (m_useractions) {
				synchronized (m_retryTree) {
					synchronized (m_delayTree) {
						synchronized (m_futureTree) {
						synchronized (m_scheduledTrees) {
							synchronized (m_jobIDTable) {
								synchronized (m_resourceThreadTable) {
									Helper.DEBUG("NewTaskd",
											"MAINLOG RelPri is changing for Job: "
													+ jobID + ", Subjob: "
													+ subjobID + ", Task: "
													+ taskID + " to: " + relPri);
									
									// The zero subjob stands for the whole job, so it is handled
									// as no subjob filter.
									if (TaskObject.SUBJOBID_ZERO.equals(subjobID))
										subjobID = null;
	
									// update in info collector
									infoCollector.setRelPriority(relPri,jobID,subjobID);
									
									// first maintain job Table
									if (taskID == null) 
									{
										JobIDTableObject jobObj = m_jobIDTable
												.get(jobID);
										if (jobObj == null) 
										{
											jobObj = new JobIDTableObject(relPri);
											m_jobIDTable.put(jobID, jobObj);
										} 
										else if (subjobID == null) 
										{
											jobObj.setRelPriority(relPri);
											Enumeration<String> eSubjobID = jobObj.getSubjobIDTable().keys();
											while (eSubjobID.hasMoreElements())
											{
												String actSubjobID = eSubjobID.nextElement();
												SubjobIDTableObject actSubjob = jobObj
													.getSubjobIDTable()
													.get(actSubjobID);
												if (actSubjob != null)
													actSubjob.setRelPriority(relPri);
											}
										} 
										else 
										{
											Enumeration<String> eSubjobID = jobObj.getSubjobIDTable().keys();
											while (eSubjobID.hasMoreElements()) 
											{
												String actSubjobID = eSubjobID.nextElement();
												if (subjobID == null || subjobID.equals(actSubjobID))
												{
													SubjobIDTableObject actSubjob = jobObj
														.getSubjobIDTable()
														.get(actSubjobID);
													if (actSubjob != null)
														actSubjob.setRelPriority(relPri);
												}
											}
										}
									}
	
									// now running tasks
	
									synchronized (m_threads) {
										Enumeration<TaskThread> eThread = m_threads.elements();
										while (eThread.hasMoreElements()) {
											TaskThread thread = eThread.nextElement();
											TaskObject actTaskObj = thread
													.getTaskObj();
											if (actTaskObj != null) {
												if (jobID.equals(actTaskObj.getJobID())
														&& (subjobID == null || subjobID
																.equals(actTaskObj
																		.getSubjobID()))
														&& (taskID == null || taskID
																.equals(actTaskObj
																		.getTaskID()))) {
													actTaskObj
															.setRelPriority(relPri);
													// The relative priority is part of the generated
													// name, so the in-memory name is regenerated with
													// it.
													actTaskObj
															.setActFileName(actTaskObj
																	.generateFileName());
												}
											}
										}
									}
	
									// now scheduled tasks
	
									ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
	
									Iterator<InfoTreeSet<TaskObject>> treeIter = m_scheduledTrees.iterator();
									while (treeIter.hasNext()) 
									{
										TreeSet<TaskObject> actTree = treeIter.next();
										if (!actTree.isEmpty()) 
										{
											Iterator<TaskObject> jobIter = actTree.iterator();
											while (jobIter.hasNext()) 
											{
												TaskObject actTaskObj = jobIter.next();
												if (jobID.equals(actTaskObj.getJobID())
														&& (subjobID == null || subjobID
																.equals(actTaskObj
																		.getSubjobID()))
														&& (taskID == null || taskID
																.equals(actTaskObj
																		.getTaskID()))) {
													tmpList.add(actTaskObj);
												}
											}
										}
									}
	
									Iterator<TaskObject> tmpIter = tmpList.iterator();
									while (tmpIter.hasNext()) {
										TaskObject actTaskObj = tmpIter.next();
										deleteFromScheduled(actTaskObj);
										actTaskObj.setRelPriority(relPri);
										actTaskObj.setActFileName(actTaskObj.generateFileName());
										putIntoScheduledTree(actTaskObj);
									}
	
									// now delay tasks
									Iterator<TaskObject> iter = m_delayTree.iterator();
									while (iter.hasNext()) {
										TaskObject actTaskObj = iter.next();
										if (jobID.equals(actTaskObj.getJobID())
												&& (subjobID == null || subjobID
														.equals(actTaskObj
																.getSubjobID()))
												&& (taskID == null || taskID
														.equals(actTaskObj.getTaskID()))) {
											actTaskObj.setRelPriority(relPri);
											actTaskObj
													.setActFileName(actTaskObj
															.generateFileName());
										}
									}
	
                //now future tasks
                iter = m_futureTree.iterator();
                while (iter.hasNext()) {
                    TaskObject actTaskObj = iter.next();
                    if (jobID.equals(actTaskObj.getJobID()) &&
                        (subjobID == null || subjobID.equals(actTaskObj.getSubjobID())) &&
                        (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
                        actTaskObj.setRelPriority(relPri);
                        actTaskObj.setActFileName(actTaskObj.generateFileName());
                    }
                }
                
									// now retry tasks
									iter = m_retryTree.iterator();
									while (iter.hasNext()) {
										TaskObject actTaskObj = iter.next();
										if (jobID.equals(actTaskObj.getJobID())
												&& (subjobID == null || subjobID
														.equals(actTaskObj
																.getSubjobID()))
												&& (taskID == null || taskID
														.equals(actTaskObj.getTaskID()))) {
											actTaskObj.setRelPriority(relPri);
											actTaskObj
													.setActFileName(actTaskObj
															.generateFileName());
										}
									}
	
									Helper.DEBUG("NewTaskd",
											"MAINLOG RelPri change Done for Job: "
													+ jobID + ", Subjob: "
													+ subjobID + ", Task: "
													+ taskID + " to: " + relPri);
								}
							}
						}
					}
				}
				}
			}
			return true;
		} catch (Throwable th) {
			Helper.defaultCatch(th);
			return false;
		}
	}

	/**
	 * Suspends the matching tasks of one date-ordered tree in memory. It records each move in the
	 * info collector, then removes each from the tree and its job count after the iteration ends.
	 * Moving the stored tasks is left to suspend.
	 */
	public static void suspendFromTree(InfoTreeSet<TaskObject> tree, Queue queue,
			String jobID, String subjobID, String taskID) 
	{
		ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
		Iterator<TaskObject> iter = tree.iterator();
		while (iter.hasNext()) {
			TaskObject actTaskObj = iter.next();
			if (jobID.equals(actTaskObj.getJobID())
					&& (subjobID == null || subjobID.equals(actTaskObj
							.getSubjobID()))
					&& (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
				infoCollector.moveTask(actTaskObj,queue,Queue.SUSPENDED);
				tmpList.add(actTaskObj);
			}
		}
		Iterator<TaskObject> tmpIter = tmpList.iterator();
		while (tmpIter.hasNext()) {
			TaskObject actTaskObj = tmpIter.next();
			tree.remove(actTaskObj);
			deleteFromJobTable(actTaskObj);
		}
	}

	/**
	 * Suspends the matching tasks in the scheduled, retry, delay and future trees, then moves
	 * their stored copies to SUSPENDED in one storage call. Running tasks are excluded by ID and
	 * keep running. It returns false on any exception, and earlier steps stay done.
	 */
	public static boolean suspend(String jobID, String subjobID,
			String taskID) {
		synchronized (m_useractions) {
			synchronized (m_retryTree) {
				synchronized (m_delayTree) {
					synchronized (m_futureTree) {
						synchronized (m_scheduledTrees) {
							synchronized (m_jobIDTable) {
								synchronized (m_resourceThreadTable) {
									try {
										Helper
												.DEBUG(
														"NewTaskd",
														"MAINLOG suspend is running for Job: "
																+ jobID
																+ ", Subjob: "
																+ subjobID
																+ ", Task: "
																+ taskID);
										
										// first do the scheduled tree
										long date0 = System.nanoTime();
										ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();

										Iterator<InfoTreeSet<TaskObject>> treeIter = m_scheduledTrees.iterator();
										while (treeIter.hasNext()) 
										{
											TreeSet<TaskObject> actTree = treeIter
													.next();
											if (!actTree.isEmpty()) 
											{
												Iterator<TaskObject> jobIter = actTree.iterator();
												while (jobIter.hasNext()) 
												{
													TaskObject actTaskObj = jobIter.next();
													if (jobID.equals(actTaskObj.getJobID())
															&& (subjobID == null || subjobID
																	.equals(actTaskObj
																			.getSubjobID()))
															&& (taskID == null || taskID
																	.equals(actTaskObj
																			.getTaskID()))) {
														
														infoCollector.moveTask(actTaskObj,Queue.SCHEDULED,Queue.SUSPENDED);
														tmpList.add(actTaskObj);
													}
												}
											}
										}
										long date1 = System.nanoTime();
										Helper.DEBUG("NewTaskd",
												"MAINLOG suspend time sch info: "
														+ (date1 - date0));

										date0 = System.nanoTime();
										
										Iterator<TaskObject> tmpIter = tmpList.iterator();
										while (tmpIter.hasNext()) 
										{
											TaskObject actTaskObj = tmpIter.next();
											deleteFromScheduled(actTaskObj);
											deleteFromJobTable(actTaskObj);
										}
										date1 = System.nanoTime();
										
										Helper.DEBUG("NewTaskd",
												"MAINLOG suspend time sch trees: "
														+ (date1 - date0));

										suspendFromTree(m_retryTree, Queue.RETRY, jobID, subjobID, taskID);
										suspendFromTree(m_delayTree, Queue.DELAY, jobID, subjobID, taskID);
										suspendFromTree(m_futureTree, Queue.FUTURE, jobID, subjobID, taskID);

										// move files from sch, retry, delay, future

										synchronized (m_threads) {

											date0 = System.nanoTime();

											// m_threads is held so the set of running task IDs
											// cannot change between building the exclusion list
											// and the storage move.
											String except = getRunningTaskIDs();

											// Builds a quoted, comma-separated list of the four
											// source queue names for the storage move.
											String fromQueues = "'" + Queue.SCHEDULED.getName() + "', '" + 
												Queue.RETRY.getName() + "', '" + Queue.DELAY.getName() + "', '" + Queue.FUTURE.getName() + "'";
											
											getStorage().move(jobID, subjobID, taskID, except, fromQueues, Queue.SUSPENDED);

											date1 = System.nanoTime();

											Helper
													.DEBUG(
															"NewTaskd",
															"MAINLOG suspend time sch database: "
																	+ (date1 - date0));

										}

									} catch (Throwable e) {
										Helper
												.ERRORLOG(
														"NewTaskd",
														"MAINLOG Exception at suspend: "
																+ Helper.throwable2String(e));
										return false;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Reschedules by name. The name only supplies the IDs, so every matching task of that job,
	 * subjob and task is rescheduled, not just this one.
	 */
	public static boolean schedule(String taskName) 
	{
		if (isStopped())
			return false;
		TaskObject obj = createTaskObjectFromName(taskName);
		if (obj != null)
			return schedule(obj.getJobID(), obj.getSubjobID(), obj.getTaskID());
		else return false;
	}

	/**
	 * Brings matching retry, failed and suspended tasks back to SCHEDULED and starts or queues
	 * them. Retry tasks whose move fails still leave the retry tree. Exceptions are logged at
	 * debug level and the result is still true; only a stop request returns false.
	 */
	public static boolean schedule(String jobID, String subjobID,
			String taskID) 
	{
		if (isStopped())
			return false;
		synchronized (m_noStart) 
		{
			synchronized (m_useractions) {
		
				synchronized (m_retryTree) {
					synchronized (m_scheduledTrees) {
						synchronized (m_jobIDTable) {
							synchronized (m_resourceThreadTable) {
		
								try {
									Helper
											.DEBUG(
													"NewTaskd",
													"MAINLOG schedule is running for Job: "
															+ jobID
															+ ", Subjob: "
															+ subjobID
															+ ", Task: "
															+ taskID);
									
									// first retry tree
									ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
									// tasks that could not be moved; removed after iterating
									ArrayList<TaskObject> failedList = new ArrayList<TaskObject>();
									Iterator<TaskObject> iter = m_retryTree.iterator();
									while (iter.hasNext()) 
									{
										TaskObject actTaskObj = iter.next();
										if (jobID.equals(actTaskObj.getJobID())
												&& (subjobID == null || subjobID
														.equals(actTaskObj
																.getSubjobID()))
												&& (taskID == null || taskID
														.equals(actTaskObj.getTaskID()))) {
									
											if (actTaskObj.moveFile(Queue.RETRY,
													Queue.SCHEDULED, true))
												tmpList.add(actTaskObj);
											else
												failedList.add(actTaskObj);
										}
									}
									// Removal waits until the iteration is over, since removing
									// from a TreeSet while iterating it throws
									// ConcurrentModificationException.
									for (TaskObject failedObj : failedList)
										m_retryTree.remove(failedObj);
									
									Iterator<TaskObject> tmpIter = tmpList
											.iterator();
									while (tmpIter.hasNext()) {
										TaskObject retryObj = tmpIter.next();
										m_retryTree.remove(retryObj);
										startOrPutIntoScheduledTree(retryObj);
									}
									
									moveFiles(Queue.FAILED,Queue.SCHEDULED, jobID, subjobID,
											taskID);
									moveFiles(Queue.SUSPENDED,Queue.SCHEDULED, jobID, subjobID,
											taskID);
								} catch (Throwable e) {
									Helper
											.DEBUG("NewTaskd", "MAINLOG Exception at schedule: " + Helper.throwable2String(e));
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Deletes by name; like schedule by name, it acts on every task matching the parsed IDs.
	 */
	public static boolean delete(String taskName)
	{
		if (isStopped())
			return false;
		TaskObject obj = createTaskObjectFromName(taskName);
		if (obj != null)
			return delete(obj.getJobID(), obj.getSubjobID(), obj.getTaskID());
		else
			return false; 
	}
	
	/**
	 * Lists the IDs of tasks held by threads as a quoted list for storage calls, or null if none.
	 * Tasks 7 and 9 give ", '7', '9'", which becomes " '7', '9'" once the leading comma is cut.
	 * The callers shown hold m_threads.
	 */
	public static String getRunningTaskIDs()
	{
		StringBuffer runningTasks = new StringBuffer();
		Enumeration<TaskThread> eThread = m_threads.elements();
		while (eThread.hasMoreElements()) 
		{
			TaskThread thread = eThread.nextElement();
			TaskObject actTaskObj = thread
					.getTaskObj();
			if (actTaskObj != null) {
				runningTasks.append(", '").append(actTaskObj.getTaskID()).append("'");
			}
		}
		String IDs = null;
		if (runningTasks.length() > 0)
			IDs = runningTasks.toString().substring(1);
		return IDs;
	}
	
	/**
	 * Like suspendFromTree, but runs each matching task's cleanup instead of recording a suspend.
	 */
	public static void deleteFromTree(InfoTreeSet<TaskObject> tree, String jobID, String subjobID,
			String taskID) {
		ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();
		Iterator<TaskObject> iter = tree.iterator();
		while (iter.hasNext()) {
			TaskObject actTaskObj = iter.next();
			if (jobID.equals(actTaskObj.getJobID())
					&& (subjobID == null || subjobID.equals(actTaskObj
							.getSubjobID()))
					&& (taskID == null || taskID.equals(actTaskObj.getTaskID()))) {
				actTaskObj.runCleanup();
				tmpList.add(actTaskObj);
			}
		}
		Iterator<TaskObject> tmpIter = tmpList.iterator();
		while (tmpIter.hasNext()) {
			TaskObject actTaskObj = tmpIter.next();
			tree.remove(actTaskObj);
			deleteFromJobTable(actTaskObj);
		}
	}

	/**
	 * Deletes the matching tasks everywhere except those running. It runs cleanup for tasks in the
	 * trees and in the stored FAILED and SUSPENDED queues, deletes stored copies outside the
	 * running IDs, and lets the info collector drop the job. It returns true even when an
	 * exception is logged.
	 */
	public static boolean delete(String jobID, String subjobID,
			String taskID) {
		synchronized (m_useractions) {
			synchronized (m_retryTree) {
				synchronized (m_delayTree) {
					synchronized (m_futureTree) {
					synchronized (m_scheduledTrees) {
						synchronized (m_jobIDTable) {
							synchronized (m_resourceThreadTable) {
								try {
									Helper.DEBUG("NewTaskd",
											"MAINLOG delete is running for Job: "
													+ jobID + ", Subjob: "
													+ subjobID + ", Task: "
													+ taskID);
									
									// first do the scheduled tree
									ArrayList<TaskObject> tmpList = new ArrayList<TaskObject>();

									Iterator<InfoTreeSet<TaskObject>> treeIter = m_scheduledTrees.iterator();
									while (treeIter.hasNext()) 
									{
										TreeSet<TaskObject> actTree = treeIter
													.next();
										if (!actTree.isEmpty()) 
										{
											Iterator<TaskObject> jobIter = actTree.iterator();
											while (jobIter.hasNext()) 
											{
												TaskObject actTaskObj = jobIter.next();
												if (jobID.equals(actTaskObj
														.getJobID())
														&& (subjobID == null || subjobID
																.equals(actTaskObj
																		.getSubjobID()))
														&& (taskID == null || taskID
																.equals(actTaskObj
																		.getTaskID()))) {
													tmpList.add(actTaskObj);

													Helper.DEBUG("NewTaskd",
															"MAINLOG delete before cleanup");
													long date0 = System.nanoTime();
													actTaskObj.runCleanup();
													long date1 = System.nanoTime();
													Helper.DEBUG("NewTaskd",
															"MAINLOG delete cleanup time: " + (date1 - date0));

												}
											}
										}
									}
									
									Helper.DEBUG("NewTaskd",
										"MAINLOG delete after scheduled database");
									Iterator<TaskObject> tmpIter = tmpList
											.iterator();
									while (tmpIter.hasNext()) {
										TaskObject actTaskObj = tmpIter.next();
										deleteFromScheduled(actTaskObj);
										deleteFromJobTable(actTaskObj);
									}

									Helper.DEBUG("NewTaskd",
										"MAINLOG delete after scheduled trees");
									
									deleteFromTree(m_retryTree, jobID, subjobID, taskID);
									deleteFromTree(m_delayTree, jobID, subjobID, taskID);
									deleteFromTree(m_futureTree, jobID, subjobID, taskID);
									runCleanup(Queue.SUSPENDED, jobID, subjobID, taskID);
									runCleanup(Queue.FAILED, jobID, subjobID, taskID);
									
									// delete stored tasks, except the running ones
									long date0 = System.nanoTime();
									synchronized (m_threads) 
									{
										String except = getRunningTaskIDs();
										getStorage().delete(jobID, subjobID, taskID, except);
										long date1 = System.nanoTime();
										Helper.DEBUG(
												"MAINLOG delete dbase delete time:" + (date1 - date0));
									}

									Taskd.getInfoCollector().removeJobIfNeeded(jobID);
								} catch (Throwable e) {
									Helper.ERRORLOG("NewTaskd",
											"Exception at delete: "
													+ Helper.throwable2String(e));
								}
							}
						}
					}
				 }
				}
			}
		}
		return true;
	}

	/**
	 * Compares hierarchical subjob IDs written as level_rest. A child derives from a parent when
	 * its level is at least the parent's and its rest starts with the parent's rest, or the parent
	 * has no rest. Example: child "3_1_2" and parent "2_1" give 3 ≥ 2, "1_2" starts with "1", so
	 * true. A non-numeric level counts as 0.
	 */
	public static boolean isDerivedFrom(String childID, String parentID) {
		int childLevelPos = childID.indexOf('_');
		String childLevelStr;
		String childOther;
		if (childLevelPos == -1) {
			childLevelStr = childID;
			childOther = "";
		} else {
			childLevelStr = childID.substring(0, childLevelPos);
			childOther = childID.substring(childLevelPos + 1);
		}
		int childLevel = 0;
		try {
			childLevel = Integer.parseInt(childLevelStr);
		} catch (Throwable e) {
		}

		int parentLevelPos = parentID.indexOf('_');
		String parentLevelStr;
		String parentOther;
		if (parentLevelPos == -1) {
			parentLevelStr = parentID;
			parentOther = "";
		} else {
			parentLevelStr = parentID.substring(0, parentLevelPos);
			parentOther = parentID.substring(parentLevelPos + 1);
		}
		int parentLevel = 0;
		try {
			parentLevel = Integer.parseInt(parentLevelStr);
		} catch (Throwable e) {
		}

		if (childLevel >= parentLevel) {
			if ("".equals(parentOther) || childOther.startsWith(parentOther))
				return true;
		}
		return false;
	}

	/**
	 * Idle means in a timed wait with no task. The caller holds m_threads while it enumerates.
	 */
	public static TaskThread findSleepingTaskThread() {
		Enumeration<TaskThread> eThread = m_threads.elements();
		while (eThread.hasMoreElements()) {
			TaskThread taskThread = eThread.nextElement();
			if (taskThread.m_thread != null
					&& taskThread.m_thread.getState() == Thread.State.TIMED_WAITING
					&& taskThread.getTaskObj() == null)
				return taskThread;
		}
		return null;
	}

	/**
	 * Names the thread "MyThread-<n>" and registers it under that name, so removeThread can later
	 * find it by name.
	 */
	public static void addThread(TaskThread thread) {
		synchronized (m_threads) {
			String name = "MyThread-" + m_threadCounter;
			m_threads.put(name, thread);
			thread.setName(name);
			if (m_threadCounter >= (Integer.MAX_VALUE - 1))
				m_threadCounter = 0;
			else
				m_threadCounter++;
		}
	}

	public static void removeThread(String threadName) {
		synchronized (m_threads) {
			m_threads.remove(threadName);
		}
	}

	/**
	 * Writes one field with its leading tab separator, and an empty field for null. Each line
	 * therefore starts with a separator, which writeInfo strips before inserting.
	 */
	public static void addToInfo(StringBuffer info, String toadd) {
		if (toadd == null)
			info.append(INFO_SEPARATOR);
		else
			info.append(INFO_SEPARATOR + Helper.sqlEncode(toadd));
	}

	/**
	 * Returns a snapshot of the running tasks, taken under the thread lock.
	 */
	public static List<TaskObject> getRunningTasks()
	{
		List<TaskObject> tasks = new ArrayList<TaskObject>();
		synchronized (m_threads)
		{
			for (TaskThread thread : m_threads.values())
			{
				TaskObject actTaskObj = thread.getTaskObj();
				if (actTaskObj != null)
					tasks.add(actTaskObj);
			}
		}
		
		return tasks;
	}

	/**
	 * The visitor is called while m_threads is held, so it must not wait on work that needs that
	 * lock.
	 */
	public static void visitRunningTasks(TaskVisitor visitor)
	{
		synchronized (m_threads)
		{
			for (TaskThread thread : m_threads.values())
			{
				TaskObject actTaskObj = thread.getTaskObj();
				if (actTaskObj != null)
					visitor.visitTask(actTaskObj);
			}
		}		
	}

	/**
	 * Returns the scheduled tasks tree by tree, in tree order and then priority order within each
	 * tree.
	 */
	public static List<TaskObject> getScheduledTasks()
	{
		List<TaskObject> tasks = new ArrayList<TaskObject>();
		synchronized (m_scheduledTrees)
		{
			for (TreeSet<TaskObject> actTree : m_scheduledTrees)
			{
				if (!actTree.isEmpty())
					tasks.addAll(actTree);
			}
		}

		return tasks;
	}

	/**
	 * Copies a tree under its own lock, as the retry tree's other users do.
	 */
	private static List<TaskObject> getTasksFromTree(TreeSet<TaskObject> tree)
	{
		List<TaskObject> tasks = new ArrayList<TaskObject>();
		synchronized (tree)
		{
			tasks.addAll(tree);
		}

		return tasks;
	}
		
	public static List<TaskObject> getRetryTasks()
	{
		return getTasksFromTree(m_retryTree);
	}

	/**
	 * Rebuilds a reporting table for jobs, subjobs or tasks. It returns 0 when complete, 1 when a
	 * line limit cut the output, and 2 on a database error. The "1QUE" filter picks one queue;
	 * without it every queue is read. In-memory queues are capped by limitmemory and stored queues
	 * by limitfile, both read from tasklimits.conf. An unrecognised queue value falls back to
	 * SCHEDULED.
	 */
	@Deprecated
	public static int writeInfo(Session session, String[] fields, String type,
			Properties filters, String jobID) 
	{
		boolean isComplete = true;
		String queueInString = filters.getProperty("1QUE");
		boolean matchAll = queueInString == null;
		Queue queue = Queue.SCHEDULED;

		if (matchAll)
			queue = Queue.SCHEDULED;
		else if (queueInString.equals(IMTypequ.FAILED))
			queue = Queue.FAILED;
		else if (queueInString.equals(IMTypequ.SUSPENDED))
			queue = Queue.SUSPENDED;
		else if (queueInString.equals(IMTypequ.SCHEDULED))
			queue = Queue.SCHEDULED;
		else if (queueInString.equals(IMTypequ.RUNNING))
			queue = Queue.RUNNING;
		else if (queueInString.equals(IMTypequ.RETRY))
			queue = Queue.RETRY;

		int limitMemory = 10000;
		int limitFile = 500;
		String fileName = "tasklimits.conf";
		DualPropsConfigReader propsReader = new DualPropsConfigReader(
				IMEnvBase.getEnv("CONF") + "/" + fileName, IMEnvBase
						.getEnv("CASES_HOME")
						+ "/cfg/" + fileName);
		try {
			limitMemory = Integer.parseInt(propsReader.getProperty("limitmemory", "10000"));
		} catch (Throwable th) {
			Helper.ERRORLOG("couldn't parse memory limit:"
					+ propsReader.getProperty("limitmemory", "10000"));
		}
		try {
			limitFile = Integer.parseInt(propsReader.getProperty("limitfile", "500"));
		} catch (Throwable th) {
			Helper.ERRORLOG("couldn't parse file limit:"
					+ propsReader.getProperty("limitfile", "500"));
		}

		Helper.DEBUG("limitmemory:" + limitMemory + " ,limitfile:"
				+ limitFile);

		int lineCou = 0;
		int lineCouFile = 0;
		String table = IMEnvBase.getEnv("JOBTBL");
		// Job is the default table; only "Subjob" and "Task" select another one.
		if ("Subjob".equals(type))
			table = IMEnvBase.getEnv("SUBJOBTBL");
		else
			if ("Task".equals(type))
			table = IMEnvBase.getEnv("TASKTBL");

		try {
			Statement st = IMEnv.getDB().createStatement();

			// The table is emptied before any line is gathered, so a later failure leaves it
			// partly filled or empty.
			st.executeUpdate("TRUNCATE TABLE " + table);
			st.close();
		} catch (SQLException e1) {
			Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
					"EXCEPTION (Deleting table " + table + "): "
							+ Helper.throwable2String(e1));
			return 2;
		}

		StringBuffer content = new StringBuffer();
		Helper.DEBUG("JobWrite type:" + type
				+ " Queue filter:" + queue.getName());

		if ("Task".equals(type))  
		{
			if (matchAll
					|| Queue.RUNNING == queue) 
			{
				Helper.DEBUG("JobWrite Running matches");
				List<TaskObject> runningTasks = getRunningTasks();
				for(TaskObject actTaskObj : runningTasks)
				{
					try {
						if (actTaskObj.checkFilters(session, filters,
								Queue.RUNNING))
							{
								content.append(""
												+ actTaskObj.getInfo(fields,
														Queue.RUNNING) + "\n");
								lineCou++;
							}

					} catch (Throwable e) {
						Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
								"EXCEPTION (Running): " + Helper.toString(e));
						Helper.ERRORLOG("NewTaskd.writeInfoFile", "filename: "
								+ actTaskObj.generateFileName());
					}
				}
			}
			// The memory limit is checked between sections, so a section already begun is written
			// in full; file-backed queues have their own limit.
			if (lineCou >= limitMemory)
				isComplete = false;
			else 
			{
				if (matchAll || Queue.SCHEDULED == queue) 
				{
					Helper.DEBUG("JobWrite Scheduled matches");
					List<TaskObject> scheduledTasks = getScheduledTasks();
					for(TaskObject actTaskObj : scheduledTasks)
					{
						try {
							if (actTaskObj.checkFilters(session, filters,
									Queue.SCHEDULED))
							{
									content.append(""
													+ actTaskObj.getInfo(fields,
															Queue.SCHEDULED) + "\n");
									lineCou++;
							}
						} catch (Throwable e) {
							Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
									"EXCEPTION (Scheduled): "
											+ Helper.toString(e));
							Helper.ERRORLOG("NewTaskd.writeInfoFile",
									"filename: "
											+ actTaskObj.generateFileName());
						}
					}
				}

				if (matchAll
						|| Queue.RETRY == queue) {
					Helper.DEBUG("JobWrite Retry matches");
					List<TaskObject> retryTasks = getRetryTasks();
					for(TaskObject actObj : retryTasks)
					{
						try {
							if (actObj.checkFilters(session, filters,
									Queue.RETRY))
								{
									content.append(""
											+ actObj.getInfo(fields,
													Queue.RETRY) + "\n");
									lineCou++;
								}
						} catch (Throwable e) {
							Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
									"EXCEPTION (Retry): " + Helper.toString(e));
							Helper.ERRORLOG("NewTaskd.writeInfoFile",
									"filename: " + actObj.generateFileName());
						}
					}
				}

				if (lineCou >= limitMemory)
					isComplete = false;
			}

			if ((matchAll || Queue.FAILED == queue)
					&& lineCouFile < limitFile) 
				{
					Helper.DEBUG("JobWrite Failed matches");
					InfoResultObject res = getInfoFromDir(session,
							Queue.FAILED, fields, lineCouFile,
							limitFile, filters);
					content.append(res.getContent());
					lineCouFile = res.getLineCou();
				}
			
			if ((matchAll || Queue.SUSPENDED == queue)
					&& lineCouFile < limitFile) 
				{
					Helper.DEBUG("JobWrite Suspended matches");
					InfoResultObject res = getInfoFromDir(session,
							Queue.SUSPENDED, fields, lineCouFile,
							limitFile, filters);
					content.append(res.getContent());
					lineCouFile = res.getLineCou();
				}
			if (lineCouFile >= limitFile)
				isComplete = false;
		} 
		else 
		{
			Helper.DEBUG("Job/Subjob Write runs");
			Hashtable<String, Hashtable<String, Set<String>>> values = new Hashtable<String, Hashtable<String, Set<String>>>();
			// Job and subjob rows come only from aggregation, so with no aggregated field nothing
			// is gathered and no row is emitted.
			if (isThereAggregated(fields)) {
				if (matchAll
						|| Queue.RUNNING == queue) {
					Helper.DEBUG("JobWrite Running matches");
					synchronized (m_jobIDTable) {
						synchronized (m_threads) {
							Enumeration<TaskThread> eThread = m_threads.elements();
							while (eThread.hasMoreElements()) 
							{
								TaskThread thread = eThread.nextElement();
								TaskObject actTaskObj = thread
										.getTaskObj();
								if (actTaskObj != null) 
								{
									if (jobID == null || jobID.equals(actTaskObj.getJobID())) 
									{
										
										try {
											if (actTaskObj.checkFilters(session,
													filters, Queue.RUNNING)) 
												{
													actTaskObj
														.getAggregatedInfo(
																values, fields,
																Queue.RUNNING, 
																type);
													lineCou++;
												}
			
										} catch (Throwable e) {
											Helper
													.ERRORLOG(
															"NewTaskd.writeInfoFile (Job/Subjob)",
															"EXCEPTION (Running): "
																	+ Helper
																			.toString(e));
											Helper
													.ERRORLOG(
															"NewTaskd.writeInfoFile",
															"filename: "
																	+ actTaskObj
																			.generateFileName());
										}
									}
								}
							}
						}
					}
				}
				if (lineCou >= limitMemory)
					isComplete = false;
				else {
					if (matchAll
							|| Queue.SCHEDULED == queue) {
						Helper.DEBUG("JobWrite Scheduled matches");
						synchronized (m_scheduledTrees) {
							synchronized (m_jobIDTable) {

								Iterator<InfoTreeSet<TaskObject>> treeIter = m_scheduledTrees.iterator();
								// Here the memory limit also ends the walk inside the scheduled
								// and retry sections.
								while (treeIter.hasNext()
										&& lineCou < limitMemory) {
									TreeSet<TaskObject> actTree = treeIter
											.next();
									if (!actTree.isEmpty()) {
										Iterator<TaskObject> objIter = actTree
												.iterator();
										while (objIter.hasNext()
												&& lineCou < limitMemory) {
											TaskObject actTaskObj = objIter
													.next();
											if (jobID == null
													|| jobID
															.equals(actTaskObj
																	.getJobID())) {
												try {
													if (actTaskObj
															.checkFilters(
																	session,
																	filters,
																	Queue.SCHEDULED)) {
														actTaskObj
																.getAggregatedInfo(
																		values,
																		fields,
																		Queue.SCHEDULED,
																		type);
														lineCou++;
													}
												} catch (Throwable e) {
													Helper
															.ERRORLOG(
																	"NewTaskd.writeInfoFile (Job/Subjob)",
																	"EXCEPTION (Scheduled): "
																			+ Helper
																					.toString(e));
													Helper
															.ERRORLOG(
																	"NewTaskd.writeInfoFile",
																	"filename: "
																			+ actTaskObj
																					.generateFileName());
												}
											}
										}
									}
								}
							}
						}
					}
					if (matchAll || Queue.RETRY == queue) 
					{
						Helper.DEBUG("JobWrite Retry matches");
						synchronized (m_retryTree) {
							synchronized (m_jobIDTable) {
								Iterator<TaskObject> iter = m_retryTree.iterator();
								while (iter.hasNext()
										&& lineCou < limitMemory) {
									TaskObject actObj = iter.next();
									if (jobID == null
											|| jobID.equals(actObj
													.getJobID())) {
										try {
											if (actObj.checkFilters(session,
													filters, Queue.RETRY)) {
												actObj.getAggregatedInfo(values,
														fields, Queue.RETRY,
														type);
												lineCou++;
											}
										} catch (Throwable e) {
											Helper
													.ERRORLOG(
															"NewTaskd.writeInfoFile (Job/Subjob)",
															"EXCEPTION (Retry): "
																	+ Helper
																			.toString(e));
											Helper
													.ERRORLOG(
															"NewTaskd.writeInfoFile",
															"filename: "
																	+ actObj
																			.generateFileName());
										}
									}
								}
							}
						}
					}
					if (lineCou >= limitMemory)
						isComplete = false;
				}

				synchronized (m_jobIDTable) {
					if ((matchAll || Queue.FAILED == queue)
							&& lineCouFile < limitFile) 
						{
							Helper.DEBUG("JobWrite Failed matches");
							lineCouFile = getAggregatedInfoFromDir(session, values,
									Queue.FAILED, fields, type, jobID,
									lineCouFile, limitFile, filters);
						}

					if ((matchAll || Queue.SUSPENDED == queue)
							&& lineCouFile < limitFile) 
						{
							Helper.DEBUG("JobWrite Suspended matches");
							lineCouFile = getAggregatedInfoFromDir(session, values,
									Queue.SUSPENDED, fields, type, jobID,
									lineCouFile, limitFile, filters);
						}
				}

				if (lineCouFile >= limitFile)
					isComplete = false;
			}

			// get Subjob/Job level fields (empty, unless with aggregated)
			synchronized (m_jobIDTable) {
				Enumeration<String> eID = values.keys();
				while (eID.hasMoreElements()) {
					String ID = eID.nextElement();
					Hashtable<String, Set<String>> valSetJob = values
							.get(ID);
					String actjobID;
					String subjobID;
					if ("Job".equals(type)) {
						actjobID = ID;
						subjobID = null;
					} else {
						actjobID = Taskd.getJobIDFromFullID(ID);
						subjobID = Taskd.getSubJobIDFromFullID(ID);
					}

					if (jobID == null || jobID.equals(actjobID)) {
						JobIDTableObject jobObj = m_jobIDTable
								.get(actjobID);
						SubjobIDTableObject subjobObj = null;
						if (jobObj != null)
							if (subjobID != null)
								subjobObj = jobObj
										.getSubjobIDTable().get(subjobID);

						for (int i = 0; i < fields.length; i++) {
							String field = fields[i];
							if (isAggregated(field)) {
								int numValues = 0;
								String aggr = "";

								if (valSetJob != null) {
									Set<String> valSet = valSetJob
											.get(field);
									if (valSet != null) {
										numValues = valSet.size();
										// "1SNO" emits the number of distinct values. "1DAT" keeps
										// only the smallest string value, and other fields join
										// all values with "; ". Example: {"a", "b"} gives "a; b;
										// ", trimmed to "a; b"; for "1DAT", {"x2", "x1"} gives
										// "x1".
										if ("1SNO".equals(field))
											;
										else {
											Iterator<String> iter = valSet.iterator();
											while (iter.hasNext())
												if ("1DAT".equals(field)) {
													String value = iter
															.next();
													if ("".equals(aggr)
															|| value
																	.compareTo(aggr) < 0)
														aggr = value + "; ";
												} else
													aggr += iter
															.next()
															+ "; ";
										}
									}
								}
								if ("1SNO".equals(field))
									Taskd.addToInfo(content, "" + numValues);
								else {
									if (aggr.length() >= 2)
										aggr = aggr.substring(0, aggr.length() - 2);
									Taskd.addToInfo(content, aggr);
								}
							} else if ("1RPR".equals(field)) {
								int relpri = 0;
								if (subjobObj != null && subjobObj.getRelPriority() != TaskObject.PRIORITY_UNDEFINED) 
										relpri = subjobObj.getRelPriority();
								else if (jobObj != null)
										relpri = jobObj.getRelPriority();
								Taskd.addToInfo(content, "" + relpri);
							} 
							else 
								Taskd.addToInfo(content, "Undefined");
						}

						content.append("\n");

					}
				}
			}
		}

		// put lines to db
		try {
			// Date fields are split by IMTypeDA_TM.parseDateTime and written as two quoted values.
			boolean[] isDate = new boolean[fields.length];

			String update = " INSERT INTO " + table
					+ " ( ";

			String fieldsStr = "";
			TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);

			for (int i = 0; i < fields.length; i++) 
			{
				fieldsStr += "," + tb.getDbName(fields[i]);
				isDate[i] = IMType.getTypeForColid(fields[i]) instanceof IMTypeDA_TM;
			}

			update += fieldsStr.substring(1) + ") values (";

			StringTokenizer lines = new StringTokenizer(content.toString(),
					"\n");
			while (lines.hasMoreTokens()) 
			{
					Statement stat = IMEnv.getDB().createStatement();
					// Inserts are sent in batches of at most 20 statements, one statement per
					// line.
					for (int k = 0; k < 20 && lines.hasMoreTokens(); k++) 
					{
							String line = lines.nextToken();
							if (line.length() >= 1) 
							{
									String command = update;
									// Strips the leading separator that addToInfo adds, so the
									// first token is the first field.
									line = line.substring(1);
									IMStringTokenizer values = new IMStringTokenizer(
											line, INFO_SEPARATOR);
									int fi = 0;
									while (values.hasMoreTokens()) 
									{
										String value = values.nextToken();
										if (fi > 0)
											command += ",";
										if (fi < fields.length && isDate[fi]) 
											{
												String[] datetime = IMTypeDA_TM.parseDateTime(value);
												command += ("'" + datetime[0] + "'" + ",'" + datetime[1] + "'");
											} 
										else
												command += "'" + value + "'";
										fi++;
									}
									command += ")";
									Helper.DEBUG("NewTaskd writeInfo command:" + command);
									stat.addBatch(command);
								}
						}
					stat.executeBatch();
					stat.close();
				}
		} catch (SQLException e1) 
		{
			Helper.ERRORLOG("NewTaskd.writeInfoFile (Job/Subjob)",
					"EXCEPTION (Writing table " + table + "): "
							+ Helper.throwable2String(e1));
			return 2;
		}

		if (isComplete)
			return 0;
		else
			return 1;
	}

	/**
	 * Returns the job's info as "#key=value" pairs, {a=1} giving "#a=1", or "" for an unknown job
	 * or on error.
	 */
	public static String getJobInfo(String jobID) 
	{
		String jobInfo = "";
		try {
			synchronized (m_jobIDTable) {
				JobIDTableObject jobObj = m_jobIDTable
						.get(jobID);
				if (jobObj != null) 
				{
					Properties props = jobObj.getJobInfo();
					if (props != null) 
					{
						Enumeration<?> eProps = props.keys();
						while (eProps.hasMoreElements()) 
						{
							String actProp = (String) eProps.nextElement();
							String value = props.getProperty(actProp);
							if (value != null)
								jobInfo += "#" + actProp + "=" + value;
						}
					}
				}
			}
		} catch (Exception ex) {
			Helper
					.ERRORLOG("Taskd.getJobInfo", "EXCEPTION: "
							+ Helper.throwable2String(ex));
		}
		return jobInfo;
	}

	/**
	 * Returns "0" when the job is unknown.
	 */
	public static String getRelPriority(String jobID) 
	{
		int relPri = 0;
		synchronized (m_jobIDTable) {
			JobIDTableObject jobObj = m_jobIDTable
					.get(jobID);
			if (jobObj != null) 
				relPri = jobObj.getRelPriority();
		}
		return "" + relPri;
	}

	/**
	 * Moves a task to FAILED under a generated name; failures are logged, not thrown.
	 */
	public static void moveToFailed(TaskObject taskObj, Queue fromQueue) 
	{
		Helper.ERRORLOG("NewTaskd.main loop", "File: "
				+ taskObj.getOrigFileName() + " moved to FAILED");
		try {
			if (!taskObj.moveFile(fromQueue, Queue.FAILED, true))
			{
				Helper.ERRORLOG("NewTaskd.main loop",
						"getNewObjectForTask: File cannot be moved: "
								+ taskObj.getActFileName());
			}
		} catch (IOException e) 
		{
			Helper.ERRORLOG("NewTaskd.main loop",
					"getNewObjectForTask: File cannot be moved: "
							+ taskObj.getActFileName() + " EXCEPTION: " + Helper
										.throwable2String(e));
		}
	}

	/**
	 * Takes due tasks from the head of a date-ordered tree, at most limit per call, moving each to
	 * SCHEDULED under a new name and starting or queuing it. It stops at the first task not yet
	 * due. withoutCheck skips the due test. Example: limit 32 with three due tasks ahead of a
	 * later one moves three. An exception ends the batch, and the task involved has already left
	 * the tree.
	 */
	private static boolean checkAndStartFromTree(TreeSet<TaskObject> tree, Queue fromQueue, boolean withoutCheck, int limit)
	{
		boolean made = false;
		try {
			synchronized (m_noStart) {
				synchronized (tree) {
					if (!tree.isEmpty()) {
						TaskObject actObj = tree.first();
						for (int i = 0; i < limit && actObj != null; i++) {
							if (withoutCheck || actObj.timeOver()) {
								made = true;
								Helper.DEBUG("NewTaskd",
										"MAINLOG Got task from " + fromQueue.getName() + ": "
												+ actObj.getActFileName());
								tree.remove(actObj);
								if (!actObj.moveFile(fromQueue, Queue.SCHEDULED, true))
									throw new Throwable(
											"couldn't rename " + fromQueue.getName() + "/"
													+ actObj.getActFileName()
													+ " to " + Queue.SCHEDULED.getName() + "/"
													+ actObj.getActFileName());
								startOrPutIntoScheduledTree(actObj);
								if (!tree.isEmpty())
									actObj = tree.first();
								else
									actObj = null;
							} else
								actObj = null;
						}
					}
				}
			}
		} catch (Throwable th) {
			Helper.ERRORLOG("NewTaskd.main loop",
					"MAINLOG EXCEPTION in " + fromQueue.getName() + " tree HANDLING: "
							+ Helper.throwable2String(th));
		}
		return made;
	}

	/**
	 * Adds a new task from its name and content. An unparsable name is stored in FAILED without
	 * metadata. Otherwise the content is loaded and metadata is pulled out for the storage
	 * columns; a failure there leaves those columns null. After the duplicate check, the task is
	 * stored in SCHEDULED, DELAY or FUTURE by its time type and registered through processTaskObj.
	 */
	public static void addTask(String taskName, String taskContent)
		throws ClassNotFoundException, InstantiationException, IllegalAccessException 
	{
		TaskObject taskObject = Taskd.createTaskObjectFromName(taskName);
		if (taskObject == null) {
			getStorage().addTask(Queue.FAILED, taskName, taskContent, null, null, null, null, null, null, null, null, null);
			Helper.ERRORLOG("NewTaskd.addTask", "INVALID FILENAME (stored in failed): " + taskName);
			return;
		}
		taskObject.loadFromTaskContent(taskContent);
		
		
		String syui = null;
		String peer = null;
		String scriptName = null;
		String jobid = null;
		String subjobid = null;
		String taskid = null;
		String pname = null;
		String pid = null;
		String accno = null;
		
		try
		{
			taskObject.generateScriptNameAndArgumentsFromCommand();

			if (getStorage() instanceof MySQLStorage)
			{
				syui = taskObject.getTaskStudyId();
				peer = taskObject.getTaskPeer();
				scriptName = taskObject.getTaskScriptClassName();
				jobid = taskObject.getJobID();
				subjobid = taskObject.getSubjobID();
				taskid = taskObject.getTaskID();
				pname = taskObject.getScriptProperty("1PNA");
				pid = taskObject.getScriptProperty("1PID");
				accno = taskObject.getScriptProperty("1ACC");
			}
		}
		catch (Throwable ex)
		{
			Helper.defaultCatch(ex);
		}
		
		// first check for duplicates
		synchronized (m_useractions) {
			// 0 rejects the task as a duplicate; 2 keeps it with content regenerated from the
			// collapsed task object.
			int add = Taskd.getDuplicateHandler().checkTaskObject(taskObject);
			// 0: rejected as duplicate, 2: collapsed into new content
			if (add != 0) {
				if (add == 2) {
					taskContent = taskObject.generateContent();
					Helper.DEBUG("collapse: new content generated (task:"
							+ taskObject.getActFileName() + ") : "
							+ taskContent);
				}

				Queue toQueue = Queue.SCHEDULED;

				if ("delay".equals(taskObject.getTimetype()))
				{
					toQueue = Queue.DELAY;
					taskObject.calcFutureRunningTime(taskObject.getTimeSeconds());
				}
				else if ("future".equals(taskObject.getTimetype()))
				{
					toQueue = Queue.FUTURE;
					taskObject.calcFutureRunningTime(taskObject.getTimeSeconds());
				}

				getStorage().addTask(toQueue, taskName, taskContent, scriptName, syui, peer, jobid, subjobid, taskid, pname, pid, accno);

				processTaskObj(taskObject,toQueue, toQueue);
			}
			else 
				Helper.DEBUG("Task ("+taskObject.getTaskID()+") collapsed: "+taskObject.getTaskCommand());
		}
	}

	/**
	 * Starts the daemon and exits with -1 if storage, RMI export or WebSocket export fails.
	 * Resources and all shared collections are set up before the stored queues are reloaded, since
	 * reloading uses them. The main loop then runs until a stop request is settled, after which
	 * the publishers are stopped and the process exits with 0.
	 */
	public static void main(String[] argv) 
	{
		Helper.DEBUG("NewTaskd.main",
				"---------------------------------------   Runs  ----------------------------------------");

		fileStorage = new FileStorage();
		
		try
		{
			dbStorage = new MySQLStorage();
		}
		catch(SQLException e)
		{
			Helper.ERRORLOG("couldn't create MYSQLStorage, exiting!");
			e.printStackTrace();
			System.exit(-1);
		}

		TaskdFacade taskdfacade = new TaskdFacadeImpl();
		if (Connector.isTracing())
			taskdfacade = new TaskdFacadeDebug(taskdfacade);
		TaskdFacade.Caller.setLocal(taskdfacade);
		
		try
		{
			RMIPublisher.getInstance().export(new TaskdExporter(taskdfacade));
			System.out.println("Taskd exported to RMI");
		}
		catch (Exception ex)
		{
			System.err.println("Can't export taskd to RMI... exiting");
			ex.printStackTrace();
			System.exit(-1);
		}

		try
		{
			WebSocketPublisher.getInstance().exportTaskdFacade(taskdfacade);
			System.out.println("Taskd exported to WebSocket");
		}
		catch (Exception ex)
		{
			System.err.println("Can't export taskd to WebSocket... exiting");
			ex.printStackTrace();
			System.exit(-1);
		}

		Helper.DEBUG("CONNECTIONCOUNT:" + IMEnv.getConnectionCount());
		
		try {
			ResourceManager.initFromFile("resources.cfg");

			ResourceManager.initFromFile("deviceResources.cfg");
			m_treeHash = new Hashtable<String, InfoTreeSet<TaskObject>>();
			m_scheduledTrees = new TreeSet<InfoTreeSet<TaskObject>>(COMPARATORTREEPRI);
			m_retryTree = new InfoTreeSet<TaskObject>(COMPARATORDATE, Queue.RETRY);
			m_delayTree = new InfoTreeSet<TaskObject>(COMPARATORDATE, Queue.DELAY);
			m_futureTree = new InfoTreeSet<TaskObject>(COMPARATORDATE, Queue.FUTURE);

			m_jobIDTable = new Hashtable<String, JobIDTableObject>();

			m_resourceThreadTable = new Hashtable<String, ResourceThreadObject>();

			m_threads = new Hashtable<String, TaskThread>();

			m_nextJobTableLook = new GregorianCalendar();
			m_nextJobTableLook.add(GregorianCalendar.MINUTE,
					JOBTABLELOOKMINUTES);
			
			TaskInfoObject.main(null);
			
			// init from all queues in sequence
			processTasksFromQueue(Queue.SCHEDULED, false, 0);
			processTasksFromQueue(Queue.RETRY, false, 0);
			processTasksFromQueue(Queue.DELAY, false, 0);			
			processTasksFromQueue(Queue.FUTURE, false, 0);			
		
			// fill info objects from db
			if (!getStorage().fillInfoObjects())
				Helper.ERRORLOG("Initial filling of info objects failed!");
			
		} catch (Throwable e) {
			Helper.ERRORLOG("NewTaskd.main init", "MAINLOG EXCEPTION: "
					+ Helper.toString(e));
		}

		/* start the listener by hand */
		new Thread(new TaskdListener()).start();
		
		boolean wasStopped = false;

		while (!wasStopped) 
		{
			// While stopping, each pass ends the loop once no thread holds a task, or after 10
			// passes; otherwise it waits 500 ms.
			if (isStopped()) 
			{
				if (++m_stopCounter >= 10) 
				{
					wasStopped = true;
					Helper
							.DEBUG("NewTaskd",
									"Enough waiting for threads, Finished working");
				} 
				else
					try {
						Helper.DEBUG("NewTaskd", "Stopped");
						synchronized (m_threads) {
							if (m_threads.isEmpty()) {
								wasStopped = true;
								Helper.DEBUG("NewTaskd", "Finished working");
							} else {
								boolean runs = false;
								Enumeration<TaskThread> eThread = m_threads
										.elements();
								while (eThread.hasMoreElements()) {
									TaskThread thread = eThread.nextElement();
									TaskObject actTaskObj = thread
											.getTaskObj();
									if (actTaskObj != null) {
										runs = true;
										Helper.DEBUG("NewTaskd",
												"Thread yet running: "
														+ thread.getName()
														+ ", object: "
														+ actTaskObj
																.getActFileName());
									}
								}
								if (!runs) {
									wasStopped = true;
									Helper.DEBUG("NewTaskd",
											"Finished working(2)");
								}
							}
						}
						if (!wasStopped)
							Thread.sleep(500);
					} 
				catch (Throwable th) 
					{
						Helper.ERRORLOG("NewTaskd.main loop",
								"MAINLOG EXCEPTION in STOP HANDLING: "
										+ Helper.throwable2String(th));
					}
				continue;
			}

			boolean retryMade = false;
			boolean futureMade = false;
			boolean delayMade = false;

			// A task is deleted from file storage only after addTask succeeds, so one that throws
			// one of the caught exceptions is tried again on the next pass.
			String[] unschedTasks = fileStorage.getUnscheduledTaskNames();
			for (String taskName: unschedTasks)
			{
				try
				{
					String taskContent = fileStorage.readUnscheduledTask(taskName);
					addTask(taskName, taskContent);
					fileStorage.deleteUnscheduledTask(taskName);
				}
				catch(ClassNotFoundException | InstantiationException | IllegalAccessException e)
				{
					Helper.ERRORLOG("MAINLOG EXCEPTION when adding task: "+taskName+" - "+Helper.throwable2String(e));
				}
			}

			retryMade = checkAndStartFromTree(m_retryTree, Queue.RETRY, false, TASKSATONCE_RETRY);
			futureMade = checkAndStartFromTree(m_futureTree, Queue.FUTURE, false, TASKSATONCE_FUTURE);
			
			boolean runs = false;

			synchronized (m_threads) {
				Enumeration<TaskThread> eThread = m_threads.elements();
				while (eThread.hasMoreElements()) {
					TaskThread thread = eThread.nextElement();
					TaskObject actTaskObj = thread.getTaskObj();
					if (actTaskObj != null) {
						runs = true;
						break;
					}
				}
			}
			
			// Delay tasks are started without waiting for their time when no thread holds a task.
			delayMade = checkAndStartFromTree(m_delayTree, Queue.DELAY, !runs, TASKSATONCE_DELAY);

			try {
				// Hashtable's key Enumeration is not fail-fast, so removing old job entries during
				// this walk does not throw.
				if (m_nextJobTableLook.before(new GregorianCalendar())) {
					m_nextJobTableLook.add(GregorianCalendar.MINUTE,
							JOBTABLELOOKMINUTES);
					synchronized (m_jobIDTable) {
						Enumeration<String> eJobID = m_jobIDTable
								.keys();
						while (eJobID.hasMoreElements()) {
							String jobID = eJobID.nextElement();
							JobIDTableObject jobObj = m_jobIDTable
									.get(jobID);
							if (jobObj != null)
								if (jobObj.isOld()) {
									m_jobIDTable.remove(jobID);
									Helper.DEBUG("NewTaskd",
											"MAINLOG Job table object removed: "
													+ jobID);
								}
						}
					}
				}

				// The 500 ms sleep is skipped after a pass that moved any task, so backlogs drain
				// without pauses.
				if (!retryMade && !futureMade && !delayMade)
					Thread.sleep(500);

			} catch (Throwable th) {
				Helper.ERRORLOG("NewTaskd.main loop",
						"MAINLOG EXCEPTION in KILLING JOB/SLEEPING: "
								+ Helper.throwable2String(th));
			}
		}

		// Shutdown stops task info handling first, then the RMI and WebSocket publishers; their
		// errors are printed and shutdown continues.
		TaskInfoObject.stop();
		try
		{
			RMIPublisher.getInstance().stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			WebSocketPublisher.getInstance().stop();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		Helper.DEBUG("NewTaskd", "Main ENDED");
		System.exit(0);
	}
}
