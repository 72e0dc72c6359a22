/*
 * Forwards each TaskdFacade call unchanged to the wrapped facade given at construction, returning
 * its result and letting its exceptions, RemoteException included, reach the caller. It keeps no
 * state beyond that reference, so all behaviour, argument checks and thread safety belong to the
 * facade.
 */
package mellevex.taskd;

import java.rmi.RemoteException;
import java.util.Date;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.JobInfo;
import com.erad.pacs.common.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.common.descriptors.taskd.TaskType;
import com.erad.pacs.common.descriptors.taskd.TimeType;
import com.erad.pacs.common.interfaces.TaskdFacade;

/** The remote object exported over RMI; every call goes to the daemon's facade. */
public class TaskdExporter implements TaskdFacade {
	/**
	 * The target of every call; final, so it is never replaced, and a null facade makes each call
	 * throw NullPointerException.
	 */
	private final TaskdFacade facade;

	public TaskdExporter(TaskdFacade facade) {
		this.facade = facade;
	}

	public String addTask(String priorityType, String command, TaskType taskType, TimeType timeType, String deltaType,
			String jobID, String subjobID, String jobInfo, int relPriority) throws RemoteException {
		return facade.addTask(priorityType, command, taskType, timeType, deltaType, jobID, subjobID, jobInfo, relPriority);
	}

	public JobInfo getJobs(int count, Date after) throws RemoteException {
		return facade.getJobs(count, after);
	}

	public Job getTotalCount() throws RemoteException {
		return facade.getTotalCount();
	}

	public Date getCurrentTime() throws RemoteException {
		return facade.getCurrentTime();
	}

	public NewObjectsResult getNewObjectsForStudy(String studyUid, Date since) throws RemoteException {
		return facade.getNewObjectsForStudy(studyUid, since);
	}

	public boolean deleteJob(String jobId) throws RemoteException {
		return facade.deleteJob(jobId);
	}

	public boolean deleteSubJob(String jobId, String subJobId) throws RemoteException {
		return facade.deleteSubJob(jobId, subJobId);
	}

	public boolean suspend(String jobId, String subJobId) throws RemoteException {
		return facade.suspend(jobId, subJobId);
	}

	public boolean schedule(String jobId, String subJobId) throws RemoteException {
		return facade.schedule(jobId, subJobId);
	}

	/**
	 * Like the other deletion and scheduling calls it returns the facade's boolean as is; here the
	 * priority comes last, unlike in TaskInfo.changeRelPriority.
	 */
	public boolean changeRelPri(String jobId, String subJobId, int relpri) throws RemoteException {
		return facade.changeRelPri(jobId, subJobId, relpri);
	}
}
