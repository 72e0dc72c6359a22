/*
 * Implements TaskdFacade by mapping remote calls onto Taskd. addTask encodes the task and time
 * type into a type string, builds a task name and content with CreateTaskFile, and hands them to
 * Taskd. The job queries read the info collector's full job list. The delete, suspend, schedule
 * and priority calls pass job and sub-job IDs to Taskd with a null task ID.
 */
package mellevex.taskd;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.JobInfo;
import com.erad.pacs.common.descriptors.taskd.NewObjectsResult;
import com.erad.pacs.common.descriptors.taskd.TaskQueue;
import com.erad.pacs.common.descriptors.taskd.TaskType;
import com.erad.pacs.common.descriptors.taskd.TimeType;
import com.erad.pacs.common.interfaces.TaskdFacade;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskdFacadeImpl implements TaskdFacade {
    @Override
    public String addTask(String priorityType, String command,
                          TaskType taskType, TimeType timeType, String deltaType,
                          String jobID, String subjobID, String jobInfo, int relPriority) throws RemoteException {
        // The base is "class" for JavaClass and "sh" otherwise, followed by "_delay" or "_future"
        // for those time types. For example, JavaClass with Delay gives "class_delay", and
        // ShellScript with any other time type gives "sh".
        String typeString = "sh";
        switch (taskType) {
            case JavaClass:
                typeString = "class";
                break;
            case ShellScript:
                typeString = "sh";
                break;
            default:
                break;
        }
        switch (timeType) {
            case Delay:
                typeString += "_delay";
                break;
            case Future:
                typeString += "_future";
                break;
            default:
                break;
        }
        // Name and content come from the same arguments; the name is returned to the caller as the
        // handle of the new task.
        String taskName = CreateTaskFile.getTaskName(priorityType, command, typeString, deltaType, jobID, subjobID, jobInfo, relPriority);
        String taskContent = CreateTaskFile.getTaskContent(priorityType, command, typeString, deltaType, jobID, subjobID, jobInfo, relPriority);
        Helper.DEBUG("TaskdFacadeImpl.addTask(\"" + taskName + "\", \"" + taskContent + "\")");
        try {
            // If adding fails with one of the three reflection exceptions, it is logged and the
            // caller gets a RemoteException.
            Taskd.addTask(taskName, taskContent);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            Helper.ERRORLOG("MAINLOG EXCEPTION when adding task (facade): " + taskName + " - " + Helper.throwable2String(e));
            throw new RemoteException("cannot add task " + taskName, e);
        }
        return taskName;
    }

    // "count" and "after" are ignored, all jobs are returned
    public JobInfo getJobs(int count, Date after) {
        JobInfo jobs = new JobInfo();
        // Passing null instead of after is how the whole job list is obtained.
        Job[] jobArray = Taskd.getInfoCollector().getJobsAfter(null);
        for (Job j : jobArray) jobs.add(j);
        return jobs;
    }

    // returns the task counts per queue summed over all jobs on the device
    public Job getTotalCount() {
        // A fresh Job accumulates, per queue, the task counts of every job. Jobs holding 2 and 3
        // tasks in one queue give 5 there.
        Job totalJob = new Job();
        Job[] jobArray = Taskd.getInfoCollector().getJobsAfter(null);
        for (Job job : jobArray) {
            for (TaskQueue queue : TaskQueue.values())
                totalJob.addTaskToQueue(queue, job.getTaskCountInQueue(queue));
        }
        return totalJob;
    }

    // returns the current time of the device
    public Date getCurrentTime() {
        GregorianCalendar now = (GregorianCalendar) GregorianCalendar.getInstance();
        return now.getTime();
    }

    // returns the objects of the study that are new since the given time
    public NewObjectsResult getNewObjectsForStudy(String studyUid, Date since) {
        GregorianCalendar sinceGregC = (GregorianCalendar) GregorianCalendar.getInstance();
        // since must not be null, because setTime reads it directly.
        sinceGregC.setTime(since);
        return RegistrationNotificationHandler.getInstance().getNewObjectsForStudy(studyUid, sinceGregC);
    }

    public boolean deleteJob(String jobId) {
        // A null sub-job and task ID addresses the whole job.
        return Taskd.delete(jobId, null, null);
    }

    public boolean deleteSubJob(String jobId, String subJobId) {
        // A null task ID addresses the whole sub-job.
        return Taskd.delete(jobId, subJobId, null);
    }

    public boolean suspend(String jobId, String subJobId) {
        return Taskd.suspend(jobId, subJobId, null);
    }

    public boolean schedule(String jobId, String subJobId) {
        return Taskd.schedule(jobId, subJobId, null);
    }

    public boolean changeRelPri(String jobId, String subJobId, int relpri) {
        return Taskd.changeRelPriority(jobId, relpri, subJobId, null);
    }


}
