// Stand-in for the outside library com.erad.pacs: traces every TaskdFacade call to System.err, then delegates.
package com.erad.pacs.common.interfaces.debug;

import java.rmi.RemoteException;
import java.util.Date;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.JobInfo;
import com.erad.pacs.common.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.common.descriptors.taskd.TaskType;
import com.erad.pacs.common.descriptors.taskd.TimeType;
import com.erad.pacs.common.interfaces.TaskdFacade;

public class TaskdFacadeDebug implements TaskdFacade {
	private final TaskdFacade delegate;

	public TaskdFacadeDebug(TaskdFacade delegate) {
		this.delegate = delegate;
	}

	private static void trace(String method, Object... args) {
		StringBuilder sb = new StringBuilder("TaskdFacade.").append(method).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(args[i]);
		}
		System.err.println(sb.append(')'));
	}

	public String addTask(String priorityType, String command, TaskType taskType, TimeType timeType, String deltaType,
			String jobID, String subjobID, String jobInfo, int relPriority) throws RemoteException {
		trace("addTask", priorityType, command, taskType, timeType, deltaType, jobID, subjobID, jobInfo, relPriority);
		return delegate.addTask(priorityType, command, taskType, timeType, deltaType, jobID, subjobID, jobInfo, relPriority);
	}

	public JobInfo getJobs(int count, Date after) throws RemoteException {
		trace("getJobs", count, after);
		return delegate.getJobs(count, after);
	}

	public Job getTotalCount() throws RemoteException {
		trace("getTotalCount");
		return delegate.getTotalCount();
	}

	public Date getCurrentTime() throws RemoteException {
		trace("getCurrentTime");
		return delegate.getCurrentTime();
	}

	public NewObjectsResult getNewObjectsForStudy(String studyUid, Date since) throws RemoteException {
		trace("getNewObjectsForStudy", studyUid, since);
		return delegate.getNewObjectsForStudy(studyUid, since);
	}

	public boolean deleteJob(String jobId) throws RemoteException {
		trace("deleteJob", jobId);
		return delegate.deleteJob(jobId);
	}

	public boolean deleteSubJob(String jobId, String subJobId) throws RemoteException {
		trace("deleteSubJob", jobId, subJobId);
		return delegate.deleteSubJob(jobId, subJobId);
	}

	public boolean suspend(String jobId, String subJobId) throws RemoteException {
		trace("suspend", jobId, subJobId);
		return delegate.suspend(jobId, subJobId);
	}

	public boolean schedule(String jobId, String subJobId) throws RemoteException {
		trace("schedule", jobId, subJobId);
		return delegate.schedule(jobId, subJobId);
	}

	public boolean changeRelPri(String jobId, String subJobId, int relpri) throws RemoteException {
		trace("changeRelPri", jobId, subJobId, relpri);
		return delegate.changeRelPri(jobId, subJobId, relpri);
	}
}
