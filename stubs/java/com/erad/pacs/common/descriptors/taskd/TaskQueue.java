// Stand-in for the outside library com.erad.pacs: the task queues, as counted in a Job.
package com.erad.pacs.common.descriptors.taskd;

public enum TaskQueue {
	SCHEDULED, RUNNING, RETRY, DELAY, FUTURE, FAILED, SUSPENDED
}
