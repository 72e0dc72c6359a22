package mellevex.taskd;

/**
 * The duplicate id of a task and its priority. Two waiting tasks with the same id are duplicates.
 */
public class TaskDuplicate {
	private final String m_duplicateID;
	private final int m_priority;

	public TaskDuplicate(String duplicateID, int priority) {
		m_duplicateID = duplicateID;
		m_priority = priority;
	}

	public String getDuplicateID() {
		return m_duplicateID;
	}

	public int getPriority() {
		return m_priority;
	}
}
