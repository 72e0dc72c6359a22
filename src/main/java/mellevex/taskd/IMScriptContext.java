package mellevex.taskd;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.util.Hashtable;

/**
 * The job and subjob a running task belongs to; it queues child tasks in that job.
 * A child of subjob "&lt;L&gt;_&lt;O&gt;" with child id c gets subjob "&lt;L+1&gt;_&lt;O&gt;c";
 * subjob "0" or null is level 0 with an empty O.
 */
public class IMScriptContext {
	private final String m_jobID;
	private final String m_subjobID;
	private final Hashtable<String, Integer> m_childIDs = new Hashtable<String, Integer>();

	public IMScriptContext(String jobID, String subjobID) {
		m_jobID = jobID;
		m_subjobID = subjobID;
	}

	/** Registers the child id used for the subjobs of child tasks named childName. */
	public void setChildID(String childName, int id) {
		m_childIDs.put(childName, id);
	}

	public String getJobId() {
		return m_jobID;
	}

	public void createChildTask(String childName, String command, String type) {
		createChildTask(childName, command, type, null);
	}

	/**
	 * Queues a child task in this context's job (a new job when it has none), with childName as
	 * its priority type. Errors are logged.
	 */
	public void createChildTask(String childName, String command, String type, String deltaType) {
		try {
			Integer id = m_childIDs.get(childName);
			String subjob = childSubjobID(m_subjobID, id == null ? 0 : id);
			String jobInfo = null;
			int relPri = 0;
			if (m_jobID != null) {
				jobInfo = Taskd.getJobInfo(m_jobID);
				relPri = Integer.parseInt(Taskd.getRelPriority(m_jobID));
			}
			String name = CreateTaskFile.getTaskName(childName, command, type, deltaType, m_jobID, subjob, jobInfo, relPri);
			String content = CreateTaskFile.getTaskContent(childName, command, type, deltaType, m_jobID, subjob, jobInfo, relPri);
			Taskd.addTask(name, content);
		} catch (Throwable t) {
			Helper.ERRORLOG("IMScriptContext.createChildTask", "child " + childName + " [" + command + "]: "
					+ Helper.throwable2String(t));
		}
	}

	static String childSubjobID(String parent, int childID) {
		int level = 0;
		String other = "";
		if (parent != null) {
			int pos = parent.indexOf('_');
			String levelStr = pos == -1 ? parent : parent.substring(0, pos);
			if (pos != -1)
				other = parent.substring(pos + 1);
			try {
				level = Integer.parseInt(levelStr);
			} catch (NumberFormatException e) {
			}
		}
		return (level + 1) + "_" + other + childID;
	}
}
