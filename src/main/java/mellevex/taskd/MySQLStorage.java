package mellevex.taskd;

import java.sql.Connection;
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

	/** The task names of the queue ordered by name, null on error. */
	public String[] getTaskNamesFromQueue(Queue queue) {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(
				"select TASKNAME from TASKQUEUE where QUEUE=? order by TASKNAME")) {
			st.setString(1, queue.getName());
			List<String> names = new ArrayList<String>();
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					names.add(rs.getString(1));
			}
			return names.toArray(new String[0]);
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.getTaskNamesFromQueue", queue.getName() + ": " + Helper.throwable2String(e));
			return null;
		}
	}

	/** Moves one task to another queue under a new name; true when one row changed. */
	public boolean moveTask(Queue from, String taskName, Queue to, String newTaskName) {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(
				"update TASKQUEUE set QUEUE=?, TASKNAME=? where QUEUE=? and TASKNAME=?")) {
			st.setString(1, to.getName());
			st.setString(2, newTaskName);
			st.setString(3, from.getName());
			st.setString(4, taskName);
			return st.executeUpdate() == 1;
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.moveTask", from.getName() + "/" + taskName + " -> " + to.getName() + "/"
					+ newTaskName + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	public boolean isTaskExists(Queue queue, String taskName) {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(
				"select 1 from TASKQUEUE where QUEUE=? and TASKNAME=?")) {
			st.setString(1, queue.getName());
			st.setString(2, taskName);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.isTaskExists", queue.getName() + "/" + taskName + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/** True when the task was deleted. */
	public boolean deleteTask(Queue queue, String taskName) {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(
				"delete from TASKQUEUE where QUEUE=? and TASKNAME=?")) {
			st.setString(1, queue.getName());
			st.setString(2, taskName);
			return st.executeUpdate() > 0;
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.deleteTask", queue.getName() + "/" + taskName + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/** The content of the task, null when it does not exist. */
	public String readTask(Queue queue, String taskName) {
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(
				"select CONTENT from TASKQUEUE where QUEUE=? and TASKNAME=?")) {
			st.setString(1, queue.getName());
			st.setString(2, taskName);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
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
			Connection db = IMEnv.getDB();
			try (PreparedStatement del = db.prepareStatement("delete from TASKQUEUE where QUEUE=? and TASKNAME=?")) {
				del.setString(1, toQueue.getName());
				del.setString(2, taskName);
				del.executeUpdate();
			}
			try (PreparedStatement st = db.prepareStatement("insert into TASKQUEUE (QUEUE, TASKNAME, CONTENT, SCRIPTNAME,"
					+ " STUDYUID, PEER, JOBID, SUBJOBID, TASKID, PNAME, PID, ACCNO) values (?,?,?,?,?,?,?,?,?,?,?,?)")) {
				String[] values = { toQueue.getName(), taskName, taskContent, scriptName, studyUid, peer, jobID,
						subjobID, taskID, patientName, patientId, accessionNo };
				for (int i = 0; i < values.length; i++)
					st.setString(i + 1, values[i]);
				st.executeUpdate();
			}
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
		String sql = "update TASKQUEUE set QUEUE=? where JOBID=?" + (subjobID != null ? " and SUBJOBID=?" : "")
				+ (taskID != null ? " and TASKID=?" : "") + " and QUEUE in (" + fromQueues + ")"
				+ (exceptTaskIDs != null ? " and TASKID not in (" + exceptTaskIDs + ")" : "");
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
			int i = 1;
			st.setString(i++, toQueue.getName());
			st.setString(i++, jobID);
			if (subjobID != null)
				st.setString(i++, subjobID);
			if (taskID != null)
				st.setString(i++, taskID);
			return st.executeUpdate();
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.move", sql + ": " + Helper.throwable2String(e));
			return -1;
		}
	}

	/**
	 * Deletes the tasks of a job (subjob, task when not null) from all queues, except the tasks
	 * in exceptTaskIDs (an SQL list of quoted values, or null). Returns the number of deleted tasks,
	 * -1 on error.
	 */
	public int delete(String jobID, String subjobID, String taskID, String exceptTaskIDs) {
		String sql = "delete from TASKQUEUE where JOBID=?" + (subjobID != null ? " and SUBJOBID=?" : "")
				+ (taskID != null ? " and TASKID=?" : "")
				+ (exceptTaskIDs != null ? " and TASKID not in (" + exceptTaskIDs + ")" : "");
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(sql)) {
			int i = 1;
			st.setString(i++, jobID);
			if (subjobID != null)
				st.setString(i++, subjobID);
			if (taskID != null)
				st.setString(i++, taskID);
			return st.executeUpdate();
		} catch (SQLException e) {
			Helper.ERRORLOG("MySQLStorage.delete", sql + ": " + Helper.throwable2String(e));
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
