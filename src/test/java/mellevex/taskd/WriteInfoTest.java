/*
 * Checks that Taskd.writeInfo fills the TASKS, JOBS and SUBJOBS tables from tasks in every queue,
 * against a freshly reset daemon. Setup adds a resource Ctl with limit 1 and queues seven tasks
 * for six jobs. It waits until the queue counts match the described state, then suspends j5.
 * write() calls writeInfo with the table's column ids and glob filters. It returns the rc followed
 * by each table row joined into one string, sorted, so each test compares a whole list.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.common.descriptors.usermanager.Session;
import com.erad.pacs.connector.Connector;

/** Taskd.writeInfo fills the info tables from the tasks of every queue. */
public class WriteInfoTest {
	/**
	 * One empty session is passed to every writeInfo call.
	 */
	static final Session S = new Session();

	/**
	 * j1 running (holds resource Ctl, limit 1), j2 scheduled behind it, j3 retry, j4 failed, j5 suspended,
	 * j6 failed in subjob 1 (Mon 2026-01-05 09:00) and subjob 2 (Sun 2026-01-04 08:00).
	 */
	@BeforeClass
	public static void start() throws Exception {
		Daemon.reset();
		// Appended before launch so the daemon starts with Ctl=1; j2 also asks for Ctl, so it
		// stays scheduled while j1 holds it.
		Files.writeString(Paths.get(Daemon.env("CONF"), "resources.cfg"), "Ctl=1\n", StandardOpenOption.APPEND);
		Daemon.launch();
		String[] args = { "-w 30000 -r Ctl -s 1.1", "-r Ctl -s 1.2", "-c 1 -s 2.1", "-c -1 -s 2.2", "-c 1 -s 2.3" };
		for (int i = 0; i < args.length; i++)
			Daemon.queue(Daemon.name("" + (i + 1), "class"), ControlPortTest.CODE + " " + args[i] + "\n#1JNA=n" + (i + 1));
		for (String t : new String[] { "S1.T202601050900006", "S2.T202601040800007" })
			Daemon.queue("0500.20260101000000.j6." + t + ".R0000.class", ControlPortTest.CODE + " -c -1 -s 3.1\n#1JNA=n6");
		Daemon.await(() -> {
			try {
				// The counts add up as follows: retry holds j3 and j5 (2); failed holds j4 and
				// both j6 tasks (3); j2 is scheduled and j1 running.
				return Daemon.names(Queue.RETRY).size() == 2 && Daemon.names(Queue.FAILED).size() == 3
						&& Taskd.getScheduledTasks().size() == 1 && Taskd.getRunningTasks().size() == 1;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		// Suspending after the wait moves j5 from retry to suspended, which the rows then show.
		Taskd.suspend("j5", null, null);
	}

	/** The code writeInfo returns, then the rows of the table. */
	static List<String> write(String table, String type, String jobID, String... filters) throws Exception {
		Properties p = new Properties();
		// Filters come in colid, glob pairs; an odd count would read past the end of the array.
		for (int i = 0; i < filters.length; i += 2)
			p.setProperty(filters[i], filters[i + 1]);
		TableBrokerFacade tb = Connector.getInstance().get(TableBrokerFacade.Caller);
		// The column ids come from the table dictionary, so writeInfo writes every column the
		// table defines.
		String[] fields = tb.getColidSet(table).toArray(new String[0]);
		int rc = Taskd.writeInfo(S, fields, type, p, jobID);
		List<String> rows = new ArrayList<String>();
		rows.add("" + rc);
		// The last two columns depend on the type: job name and subjob for tasks, counts for jobs,
		// subjob and task number for subjobs.
		String cols = "Task".equals(type) ? "JOBNAME,SUBJOBID" : "Job".equals(type) ? "TASKNO,SUBJOBNO" : "SUBJOBID,TASKNO";
		// concat_ws joins with spaces and "order by 1" sorts on the joined string, so row order
		// does not depend on how writeInfo inserts.
		for (String[] r : Daemon.rows("select concat_ws(' ',JOBID,QUEUE,STUDYUID,TASKDATE,TASKTIME," + cols + ") from "
				+ table + " order by 1"))
			rows.add(r[0]);
		return rows;
	}

	@Test
	public void taskTable() throws Exception {
		String d = " 2026-01-01 00:00:00";
		assertEquals(Arrays.asList("0", "j1 running 1.1" + d + " n1 0", "j2 scheduled 1.2" + d + " n2 0",
				"j3 retry 2.1" + d + " n3 0", "j4 failed 2.2" + d + " n4 0", "j5 suspended 2.3" + d + " n5 0",
				"j6 failed 3.1 2026-01-04 08:00:00 n6 2", "j6 failed 3.1 2026-01-05 09:00:00 n6 1"), write("TASKS", "Task", null));
		assertEquals(Arrays.asList("0", "j4 failed 2.2" + d + " n4 0", "j6 failed 3.1 2026-01-04 08:00:00 n6 2",
				"j6 failed 3.1 2026-01-05 09:00:00 n6 1"), write("TASKS", "Task", null, "1QUE", "failed"));
		assertEquals(Arrays.asList("0", "j1 running 1.1" + d + " n1 0"), write("TASKS", "Task", null, "1QUE", "running"));
		// The glob "*.2" matches studies 1.2 and 2.2 only, giving j2 and j4.
		assertEquals(Arrays.asList("0", "j2 scheduled 1.2" + d + " n2 0", "j4 failed 2.2" + d + " n4 0"),
				write("TASKS", "Task", null, "1PST", "*.2"));
		Path limits = Paths.get(Daemon.env("CONF"), "tasklimits.conf");
		// With these limits the test expects rc 1 and only two rows. The finally block deletes the
		// file so jobTables runs without limits.
		Files.writeString(limits, "limitmemory=1\nlimitfile=1\n");
		try {
			assertEquals(Arrays.asList("1", "j1 running 1.1" + d + " n1 0", "j4 failed 2.2" + d + " n4 0"),
					write("TASKS", "Task", null));
		} finally {
			Files.delete(limits);
		}
	}

	@Test
	public void jobTables() throws Exception {
		String d = " 2026-01-01 00:00:00";
		// j6 counts 2 tasks in 2 subjobs, and its row carries the earlier task date and time. Each
		// other job has one task in one subjob.
		assertEquals(Arrays.asList("0", "j1 running 1.1" + d + " 1 1", "j2 scheduled 1.2" + d + " 1 1",
				"j3 retry 2.1" + d + " 1 1", "j4 failed 2.2" + d + " 1 1", "j5 suspended 2.3" + d + " 1 1",
				"j6 failed 3.1 2026-01-04 08:00:00 2 2"), write("JOBS", "Job", null));
		// Passing jobID j3 limits the rows to that job; its only subjob is 0, with one task.
		assertEquals(Arrays.asList("0", "j3 retry 2.1" + d + " 0 1"), write("SUBJOBS", "Subjob", "j3"));
		assertEquals(Arrays.asList("0", "j5 suspended 2.3" + d + " 0 1"), write("SUBJOBS", "Subjob", null, "1PST", "2.3"));
	}
}
