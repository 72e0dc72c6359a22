// Stand-in for the outside library com.erad.pacs: a job with its task counts per queue and its relative priority.
package com.erad.pacs.common.descriptors.taskd;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

public class Job implements Serializable {
	private static final long serialVersionUID = 1L;
	private String jobId;
	private int relPriority;
	private Map<TaskQueue, Integer> counts = new EnumMap<TaskQueue, Integer>(TaskQueue.class);

	public Job() {
	}

	public Job(String jobId) {
		this.jobId = jobId;
	}

	public String getJobId() {
		return jobId;
	}

	/** Adds count to the number of tasks in the queue. */
	public void addTaskToQueue(TaskQueue queue, int count) {
		counts.merge(queue, count, Integer::sum);
	}

	/** The number of tasks in the queue, 0 when none was added. */
	public int getTaskCountInQueue(TaskQueue queue) {
		Integer count = counts.get(queue);
		return count == null ? 0 : count;
	}

	public int getRelPriority() {
		return relPriority;
	}

	public void setRelPriority(int relPriority) {
		this.relPriority = relPriority;
	}
}
