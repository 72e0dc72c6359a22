package mellevex.taskd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.TaskQueue;

/**
 * Keeps per job, per Queue, the set of task IDs (so adding or removing twice is harmless), and the
 * job's relative priority. A job whose sets all become empty is dropped.
 */
public class InfoCollector {

	private static class JobEntry {
		final Map<Queue, Set<String>> tasks = new EnumMap<Queue, Set<String>>(Queue.class);
		int relPriority;

		boolean isEmpty() {
			for (Set<String> ids : tasks.values())
				if (!ids.isEmpty())
					return false;
			return true;
		}
	}

	/** Jobs by job ID, sorted. */
	private final Map<String, JobEntry> jobs = new TreeMap<String, JobEntry>();

	public synchronized void addTask(TaskObject task, Queue queue) {
		String jobID = task.getJobID();
		if (jobID == null || task.getTaskID() == null)
			return;
		JobEntry job = jobs.get(jobID);
		if (job == null) {
			job = new JobEntry();
			job.relPriority = task.getTaskRelPriority();
			jobs.put(jobID, job);
		}
		job.tasks.computeIfAbsent(queue, q -> new HashSet<String>()).add(task.getTaskID());
	}

	public synchronized void removeTask(TaskObject task, Queue queue) {
		JobEntry job = task.getJobID() == null ? null : jobs.get(task.getJobID());
		if (job == null)
			return;
		Set<String> ids = job.tasks.get(queue);
		if (ids != null)
			ids.remove(task.getTaskID());
		removeJobIfNeeded(task.getJobID());
	}

	public synchronized void moveTask(TaskObject task, Queue from, Queue to) {
		removeTask(task, from);
		addTask(task, to);
	}

	/** The task has finished: it leaves RUNNING. */
	public synchronized void taskCompleted(TaskObject task) {
		removeTask(task, Queue.RUNNING);
	}

	/** Sets the job's relative priority; a subjob's priority (subjobID not null) is not kept. */
	public synchronized void setRelPriority(int relPri, String jobID, String subjobID) {
		JobEntry job = jobs.get(jobID);
		if (job != null && subjobID == null)
			job.relPriority = relPri;
	}

	/** Drops the job when it holds no task any more. */
	public synchronized void removeJobIfNeeded(String jobID) {
		JobEntry job = jobs.get(jobID);
		if (job != null && job.isEmpty())
			jobs.remove(jobID);
	}

	/**
	 * The jobs (sorted by job ID) whose ID, read as yyyyMMddHHmmss, is after the given time; all jobs
	 * when after is null. Never null.
	 */
	public synchronized Job[] getJobsAfter(Date after) {
		List<Job> result = new ArrayList<Job>();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		for (Map.Entry<String, JobEntry> entry : jobs.entrySet()) {
			String jobID = entry.getKey();
			if (after != null) {
				if (jobID.length() < 14)
					continue;
				try {
					if (!format.parse(jobID.substring(0, 14)).after(after))
						continue;
				} catch (ParseException e) {
					continue;
				}
			}
			Job job = new Job(jobID);
			job.setRelPriority(entry.getValue().relPriority);
			for (Map.Entry<Queue, Set<String>> q : entry.getValue().tasks.entrySet())
				job.addTaskToQueue(TaskQueue.valueOf(q.getKey().name()), q.getValue().size());
			result.add(job);
		}
		return result.toArray(new Job[0]);
	}
}
