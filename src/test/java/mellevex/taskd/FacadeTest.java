/*
 * Drives the daemon's TaskdFacade in two ways: through the RMI registry, with a stub looked up
 * once for the class, and through the in-VM Connector. count() reads per-job or total queue counts
 * from the facade. The tests check these counts against the database queues after add, suspend,
 * delete, priority and schedule calls. Connector tracing is switched on before the daemon starts,
 * which is why the in-VM facade is expected to be a TaskdFacadeDebug.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.TaskQueue;
import com.erad.pacs.common.descriptors.taskd.TaskType;
import com.erad.pacs.common.descriptors.taskd.TimeType;
import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.common.interfaces.debug.TaskdFacadeDebug;
import com.erad.pacs.connector.Connector;

/** The TaskdFacade of the daemon, over its RMI export and in its VM (traced). */
public class FacadeTest {
	/**
	 * Registry stub shared by every test, set in start().
	 */
	static TaskdFacade rmi;

	@BeforeClass
	public static void start() throws Exception {
		// Set before Daemon.start so the in-VM facade is built with tracing on.
		System.setProperty("pacs.connector.trace", "true");
		Daemon.start();
		// Looks up on loopback at the port the daemon's environment gives for the RMI registry.
		rmi = (TaskdFacade) LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(Daemon.env("RMIREGISTRY_PORT")))
				.lookup("TaskdFacade");
	}

	/** The count of the queue in the job (null: the total count), -1 when the job is not listed. */
	static int count(String jobID, TaskQueue queue) throws Exception {
		// A null job reads the total across all jobs.
		if (jobID == null)
			return rmi.getTotalCount().getTaskCountInQueue(queue);
		// Scans the jobs from getJobs(0, null) and takes the first with a matching id.
		for (Job job : rmi.getJobs(0, null))
			if (jobID.equals(job.getJobId()))
				return job.getTaskCountInQueue(queue);
		// Returning -1 tells "job no longer listed" apart from a count of zero, which the schedule
		// wait relies on.
		return -1;
	}

	@Test
	public void addTaskThenJobsAndCountsOverRmi() throws Exception {
		String name = rmi.addTask("FORWARD_OBJECT", "mellevex.taskd.NoteTask 1", TaskType.JavaClass, TimeType.Future,
				"DELTA_FORWARD_OBJECT_HIGH", null, null, "#1JNA=fwd", 3);
		// The last addTask argument, 3, appears as R0003 in the name. The job id is the third
		// dot-separated field.
		assertTrue(name, name.matches("0200\\.\\d{14}\\.\\d{19,}\\.S0\\.T\\d{19,}\\.R0003\\.class_future"));
		assertEquals(Collections.singletonList(name), Daemon.names(Queue.FUTURE));
		// The stored content is the command, a newline, then the eighth addTask argument.
		assertEquals("mellevex.taskd.NoteTask 1\n#1JNA=fwd",
				Daemon.rows("select CONTENT from TASKQUEUE where TASKNAME=?", name).get(0)[0]);
		String job = name.split("\\.")[2];
		// Adds to the same job under subjob "1_1", which the name carries as S1_1.
		String sub = rmi.addTask("NONE", "mellevex.taskd.NoteTask 2", TaskType.JavaClass, TimeType.Future, null, job,
				"1_1", null, 0);
		assertTrue(sub, sub.startsWith("0500.") && sub.contains("." + job + ".S1_1."));
		rmi.addTask("NONE", "mellevex.taskd.NoteTask 3", TaskType.JavaClass, TimeType.Future, null, job, null, null, 0);
		assertEquals(3, count(job, TaskQueue.FUTURE));
		assertEquals(3, count(null, TaskQueue.FUTURE));

		// Suspending subjob "0" moves its two tasks to SUSPENDED. The "1_1" task stays in FUTURE,
		// so the counts are 1 and 2.
		assertTrue(rmi.suspend(job, "0"));
		assertEquals(1, count(job, TaskQueue.FUTURE));
		assertEquals(2, count(job, TaskQueue.SUSPENDED));
		assertEquals(2, count(null, TaskQueue.SUSPENDED));

		// Deleting subjob "1_1" removes the only FUTURE task left, which brings the FUTURE total
		// to 0.
		assertTrue(rmi.deleteSubJob(job, "1_1"));
		assertEquals(0, count(null, TaskQueue.FUTURE));
		assertEquals(2, count(job, TaskQueue.SUSPENDED));

		assertTrue(rmi.changeRelPri(job, null, 5));
		// Reads the first listed job and takes it to be this one.
		assertEquals(5, rmi.getJobs(0, null).get(0).getRelPriority());
		// Scheduling subjob "0" runs the two suspended NoteTasks. They succeed at once, so the job
		// drops out of the list (-1) and SCHEDULED empties.
		assertTrue(rmi.schedule(job, "0"));
		Daemon.await(() -> {
			try {
				return count(job, TaskQueue.SUSPENDED) == -1 && Daemon.names(Queue.SCHEDULED).isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		assertEquals(0, count(null, TaskQueue.RUNNING));
	}

	@Test
	public void timeAndNewObjectsInTheVmAndOverRmi() throws Exception {
		// The same facade inside this VM, obtained through Connector rather than RMI.
		TaskdFacade local = Connector.getInstance().get(TaskdFacade.Caller);
		assertTrue(local instanceof TaskdFacadeDebug);
		// The daemon's clock must agree with this VM's clock within 5 s.
		assertTrue(Math.abs(local.getCurrentTime().getTime() - System.currentTimeMillis()) < 5000);
		// Three objects: two of study s1, one registered an hour ago and one now, plus one of s2
		// that neither query may return.
		Daemon.sql("insert into OBJECTS (STYIUID, FNAME, REGTIME) values"
				+ " ('s1', 'old', now() - interval 1 hour), ('s1', 'new', now()), ('s2', 'other', now())");
		long now = System.currentTimeMillis();
		// A cutoff one minute back keeps only "new".
		assertEquals(Collections.singletonList("new"),
				rmi.getNewObjectsForStudy("s1", new Date(now - 60000)).getObjectFileNames());
		// A cutoff two hours back keeps both, listed "new" before "old".
		assertEquals(Arrays.asList("new", "old"),
				local.getNewObjectsForStudy("s1", new Date(now - 7200000)).getObjectFileNames());
	}
}
