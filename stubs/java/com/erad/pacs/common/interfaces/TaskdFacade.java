// Stand-in for the outside library com.erad.pacs: the remote interface of the task daemon.
package com.erad.pacs.common.interfaces;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.JobInfo;
import com.erad.pacs.common.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.common.descriptors.taskd.TaskType;
import com.erad.pacs.common.descriptors.taskd.TimeType;
import com.erad.pacs.connector.FacadeCaller;

public interface TaskdFacade extends Remote {
	FacadeCaller<TaskdFacade> Caller = new FacadeCaller<>("TaskdFacade", null);

	String addTask(String priorityType, String command, TaskType taskType, TimeType timeType, String deltaType,
			String jobID, String subjobID, String jobInfo, int relPriority) throws RemoteException;

	JobInfo getJobs(int count, Date after) throws RemoteException;

	Job getTotalCount() throws RemoteException;

	Date getCurrentTime() throws RemoteException;

	NewObjectsResult getNewObjectsForStudy(String studyUid, Date since) throws RemoteException;

	boolean deleteJob(String jobId) throws RemoteException;

	boolean deleteSubJob(String jobId, String subJobId) throws RemoteException;

	boolean suspend(String jobId, String subJobId) throws RemoteException;

	boolean schedule(String jobId, String subJobId) throws RemoteException;

	boolean changeRelPri(String jobId, String subJobId, int relpri) throws RemoteException;
}
