package mellevex.taskd;

/**
 * A subjob of a job: its display name and relative priority (TaskObject.PRIORITY_UNDEFINED = not set).
 */
public class SubjobIDTableObject {
	private final String m_subjobName;
	private int m_relPriority;

	public SubjobIDTableObject(String subjobName, int relPriority) {
		m_subjobName = subjobName;
		m_relPriority = relPriority;
	}

	public String getSubjobName() {
		return m_subjobName;
	}

	public synchronized int getRelPriority() {
		return m_relPriority;
	}

	public synchronized void setRelPriority(int relPriority) {
		m_relPriority = relPriority;
	}
}
