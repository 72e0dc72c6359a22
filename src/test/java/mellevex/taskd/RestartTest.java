/*
 * Checks that a daemon launched on a pre-filled TASKQUEUE takes the left tasks up again. start()
 * inserts ResultTask rows straight into the scheduled, retry, delay, future, failed and suspended
 * queues, then launches. The test waits for cleanup log lines from the four runnable queues and
 * for those queues to empty. It then reads the total FAILED and SUSPENDED counts through the in-VM
 * facade.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.TaskQueue;
import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.connector.Connector;

/** Tasks left in the queues by a former daemon are taken up again, failed and suspended ones counted. */
public class RestartTest {
	@BeforeClass
	public static void start() throws Exception {
		Daemon.reset();
		// Each row gives the queue, a one-letter id that also names the job and the log lines, and
		// the type suffix of the name.
		String[][] left = { { "scheduled", "s", "class" }, { "retry", "r", "class" }, { "delay", "d", "class_delay_1" },
				{ "future", "f", "class_future_1" }, { "failed", "x", "class" }, { "failed", "y", "class" },
				{ "suspended", "z", "class" } };
		for (String[] t : left) {
			String name = Daemon.name(t[1], t[2]);
			// With "_1" after the time field, the retry task is expected to run with retry 1, as
			// the "run r 1" check shows.
			if (t[1].equals("r"))
				name = name.replace("000000.", "000000_1.");
			// JOBID is "j" plus the id, SUBJOBID is "0", and TASKID ends in the id. Each task
			// returns 0.
			Daemon.sql("insert into TASKQUEUE (QUEUE, TASKNAME, CONTENT, JOBID, SUBJOBID, TASKID) values (?,?,?,?,?,?)",
					t[0], name, "mellevex.taskd.ResultTask 0 " + t[1], "j" + t[1], "0", "20260101000000" + t[1]);
		}
		// Launch comes after the inserts so the daemon finds the rows at start.
		Daemon.launch();
	}

	@Test
	public void leftTasksAreTakenUpAgain() throws Exception {
		// A cleanup line for each runnable task shows that it ran to the end.
		for (String id : new String[] { "s", "r", "d", "f" })
			ResultsTest.awaitLog("cleanup " + id);
		assertTrue(ResultTask.log().contains("run r 1\n"));
		Daemon.await(() -> Daemon.empty(Queue.SCHEDULED) && Daemon.empty(Queue.RETRY) && Daemon.empty(Queue.DELAY)
				&& Daemon.empty(Queue.FUTURE), 5000);
		Job total = Connector.getInstance().get(TaskdFacade.Caller).getTotalCount();
		// The failed and suspended rows are counted in the totals and are not run.
		assertEquals(2, total.getTaskCountInQueue(TaskQueue.FAILED));
		assertEquals(1, total.getTaskCountInQueue(TaskQueue.SUSPENDED));
	}
}
