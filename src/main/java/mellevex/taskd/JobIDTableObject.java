package mellevex.taskd;

import java.util.Hashtable;
import java.util.Properties;

/**
 * A job known to the daemon: its info, relative priority, subjobs and number of live tasks.
 * A temporary job was created by a priority change before any of its tasks was seen.
 */
public class JobIDTableObject {
	private static final long OLD_MILLIS = 10 * 60 * 1000L;

	private Properties m_jobInfo;
	private int m_relPriority;
	private boolean m_temporary;
	private int m_taskCount = 0;
	private long m_lastChange = System.currentTimeMillis();
	private final Hashtable<String, SubjobIDTableObject> m_subjobIDTable = new Hashtable<String, SubjobIDTableObject>();

	public JobIDTableObject(Properties jobInfo, int relPriority) {
		m_jobInfo = jobInfo;
		m_relPriority = relPriority;
		m_temporary = false;
	}

	public JobIDTableObject(int relPriority) {
		this(new Properties(), relPriority);
		m_temporary = true;
	}

	public synchronized boolean isTemporary() {
		return m_temporary;
	}

	public synchronized void setTemporary(boolean temporary) {
		m_temporary = temporary;
	}

	public synchronized Properties getJobInfo() {
		return m_jobInfo;
	}

	public synchronized void setJobInfo(Properties jobInfo) {
		m_jobInfo = jobInfo;
	}

	public synchronized void countTask() {
		m_taskCount++;
		m_lastChange = System.currentTimeMillis();
	}

	public synchronized void taskOver() {
		if (m_taskCount > 0)
			m_taskCount--;
		m_lastChange = System.currentTimeMillis();
	}

	/**
	 * @return true when the job has no live tasks and has not changed for 10 minutes
	 */
	public synchronized boolean isOld() {
		return m_taskCount == 0 && System.currentTimeMillis() - m_lastChange > OLD_MILLIS;
	}

	public SubjobIDTableObject getSubjobObj(String subjobID) {
		if (subjobID == null)
			return null;
		return m_subjobIDTable.get(subjobID);
	}

	public void createNewSubjobObj(TaskObject taskObj) {
		if (taskObj.getSubjobID() == null)
			return;
		synchronized (m_subjobIDTable) {
			if (!m_subjobIDTable.containsKey(taskObj.getSubjobID()))
				m_subjobIDTable.put(taskObj.getSubjobID(),
						new SubjobIDTableObject(taskObj.getSubjobName(), TaskObject.PRIORITY_UNDEFINED));
		}
	}

	public synchronized int getRelPriority() {
		return m_relPriority;
	}

	public synchronized void setRelPriority(int relPriority) {
		m_relPriority = relPriority;
	}

	public Hashtable<String, SubjobIDTableObject> getSubjobIDTable() {
		return m_subjobIDTable;
	}
}
