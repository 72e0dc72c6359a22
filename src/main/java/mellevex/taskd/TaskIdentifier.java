package mellevex.taskd;

/** A job / subjob / task ID triple; any part may be null. */
public class TaskIdentifier {
	private final String jobID;
	private final String subjobID;
	private final String taskID;

	public TaskIdentifier(String jobID, String subjobID, String taskID) {
		this.jobID = jobID;
		this.subjobID = subjobID;
		this.taskID = taskID;
	}

	public String getJobID() {
		return jobID;
	}

	public String getSubjobID() {
		return subjobID;
	}

	public String getTaskID() {
		return taskID;
	}
}
