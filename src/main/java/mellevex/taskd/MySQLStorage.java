package mellevex.taskd;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

/**
 * The task store: one row per task in table TASKQUEUE, keyed by queue name and task name.
 * The connection comes from IMEnv.getDB() on every call (it is per thread).
 */
public class MySQLStorage {

	public MySQLStorage() throws SQLException {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("select count(*) from TASKQUEUE");
				ResultSet rs = st.executeQuery()) {
			rs.next();
		}
	}

	/** Runs an update with the values as its parameters; the number of changed rows. */
	private static int update(String sql, String... values) throws SQLException {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setString(i + 1, values[i]);
			return st.executeUpdate();
		}
	}

	/** Runs a query with the values as its parameters; the first column of its rows. */
	private static List<String> query(String sql, String... values) throws SQLException {
		List<String> column = new ArrayList<String>();
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setString(i + 1, values[i]);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					column.add(rs.getString(1));
			}
		}
		return column;
	}

	/** The task names of the queue ordered by name, null on error. */
	public String[] getTaskNamesFromQueue(Queue queue) {
		try {
			return query("select TASKNAME from TASKQUEUE where QUEUE=? order by TASKNAME", queue.getName())
					.toArray(new String[0]);
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.getTaskNamesFromQueue", queue.getName() + ": " + Helper.throwable2String(e));
			return null;
		}
	}

	/** Moves one task to another queue under a new name; true when one row changed. */
	public boolean moveTask(Queue from, String taskName, Queue to, String newTaskName) {
		try {
			return update("update TASKQUEUE set QUEUE=?, TASKNAME=? where QUEUE=? and TASKNAME=?", to.getName(),
					newTaskName, from.getName(), taskName) == 1;
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.moveTask", from.getName() + "/" + taskName + " -> " + to.getName() + "/"
					+ newTaskName + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	public boolean isTaskExists(Queue queue, String taskName) {
		return readTask(queue, taskName) != null;
	}

	/** True when the task was deleted. */
	public boolean deleteTask(Queue queue, String taskName) {
		try {
			return update("delete from TASKQUEUE where QUEUE=? and TASKNAME=?", queue.getName(), taskName) > 0;
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.deleteTask", queue.getName() + "/" + taskName + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/** The content of the task, null when it does not exist. */
	public String readTask(Queue queue, String taskName) {
		try {
			List<String> content = query("select CONTENT from TASKQUEUE where QUEUE=? and TASKNAME=?",
					queue.getName(), taskName);
			return content.isEmpty() ? null : content.get(0);
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.readTask", queue.getName() + "/" + taskName + ": " + Helper.throwable2String(e));
			return null;
		}
	}

	/** Stores a task, replacing a task of the same queue and name; false on error. */
	public boolean addTask(Queue toQueue, String taskName, String taskContent, String scriptName, String studyUid,
			String peer, String jobID, String subjobID, String taskID, String patientName, String patientId,
			String accessionNo) {
		try {
			update("delete from TASKQUEUE where QUEUE=? and TASKNAME=?", toQueue.getName(), taskName);
			update("insert into TASKQUEUE (QUEUE, TASKNAME, CONTENT, SCRIPTNAME, STUDYUID, PEER, JOBID, SUBJOBID,"
					+ " TASKID, PNAME, PID, ACCNO) values (?,?,?,?,?,?,?,?,?,?,?,?)", toQueue.getName(), taskName,
					taskContent, scriptName, studyUid, peer, jobID, subjobID, taskID, patientName, patientId, accessionNo);
			return true;
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.addTask", toQueue.getName() + "/" + taskName + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/**
	 * Moves the tasks of a job (subjob, task when not null) that are in one of fromQueues to toQueue.
	 * fromQueues and exceptTaskIDs are SQL lists of quoted values ("'a', 'b'"), exceptTaskIDs may be null.
	 * Returns the number of moved tasks, -1 on error.
	 */
	public int move(String jobID, String subjobID, String taskID, String exceptTaskIDs, String fromQueues,
			Queue toQueue) {
		return change("update TASKQUEUE set QUEUE=? where JOBID=?", " and QUEUE in (" + fromQueues + ")",
				toQueue.getName(), jobID, subjobID, taskID, exceptTaskIDs);
	}

	/**
	 * Deletes the tasks of a job (subjob, task when not null) from all queues, except the tasks
	 * in exceptTaskIDs (an SQL list of quoted values, or null). Returns the number of deleted tasks,
	 * -1 on error.
	 */
	public int delete(String jobID, String subjobID, String taskID, String exceptTaskIDs) {
		return change("delete from TASKQUEUE where JOBID=?", "", null, jobID, subjobID, taskID, exceptTaskIDs);
	}

	/** move and delete: the statement for the tasks of a job, subjob and task when not null, but the excepted. */
	private int change(String statement, String queues, String toQueue, String jobID, String subjobID, String taskID,
			String exceptTaskIDs) {
		String sql = statement + (subjobID != null ? " and SUBJOBID=?" : "") + (taskID != null ? " and TASKID=?" : "")
				+ queues + (exceptTaskIDs != null ? " and TASKID not in (" + exceptTaskIDs + ")" : "");
		List<String> values = new ArrayList<String>();
		for (String value : new String[] { toQueue, jobID, subjobID, taskID })
			if (value != null)
				values.add(value);
		try {
			return update(sql, values.toArray(new String[0]));
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage", sql + ": " + Helper.throwable2String(e));
			return -1;
		}
	}

	/** Puts the stored FAILED and SUSPENDED tasks into the info collector; false on error. */
	public boolean fillInfoObjects() {
		try {
			for (Queue queue : new Queue[] { Queue.FAILED, Queue.SUSPENDED }) {
				String[] names = getTaskNamesFromQueue(queue);
				if (names == null)
					return false;
				for (String name : names) {
					TaskObject obj = Taskd.createTaskObjectFromName(name);
					if (obj != null)
						Taskd.getInfoCollector().addTask(obj, queue);
				}
			}
			return true;
		} catch (Exception e) {
			Helper.ERRORLOG("MySQLStorage.fillInfoObjects", Helper.throwable2String(e));
			return false;
		}
	}
}
