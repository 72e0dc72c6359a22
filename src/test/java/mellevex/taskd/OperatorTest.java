/*
 * Exercises operator actions against a daemon launched after a reset and after device tables are
 * seeded. start() fills DEVICECATS and TARGETS and writes the device resource file before launch,
 * so the daemon reads that file at start. The tests queue FUTURE tasks with fixed names, then
 * change, suspend, schedule and delete them. They check the results in the RMI facade, in the
 * in-memory future tree and in the database queues. Other tests cover neighbour priority
 * propagation over HTTP and TaskToolbox helpers.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.erad.pacs.common.descriptors.taskd.Job;
import com.erad.pacs.common.descriptors.taskd.TaskQueue;
import com.erad.pacs.common.interfaces.TaskdFacade;
import com.sun.net.httpserver.HttpServer;

/** Operator actions on the daemon through its RMI objects ("EradTaskInfo", "TaskdFacade") and TaskToolbox. */
public class OperatorTest {
	/**
	 * One timestamp per class load, used both as the name's date and as the prefix of each task
	 * id.
	 */
	static final String NOW = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

	@BeforeClass
	public static void start() throws Exception {
		// Reset comes first so the inserted rows and the generated file are all the daemon sees.
		Daemon.reset();
		// Radiology sits under Hospital (parent 1), and Hospital is the root (parent -1).
		Daemon.sql("insert into DEVICECATS (CATID, CATNAME, PARENTID, RESOURCENO) values"
				+ " ('1', 'Hospital', '-1', '6'), ('2', 'Radiology', '1', null)");
		// CT1 fills every resource column. MR1 leaves them all null.
		Daemon.sql("insert into TARGETS (ID, RESOURCENO, RESOURCEDICOM, RESOURCEHTTP, RESOURCEREG, CATEGORYID) values"
				+ " ('CT1', '3', '2', 'x', '1', '2'), ('MR1', null, null, null, null, '2')");
		// Must run before launch: the resource file it writes is read at start, as the device test
		// checks.
		TaskToolbox.generateDeviceResourcesFile();
		// Called before Daemon.launch, when no registry is reachable yet.
		TaskToolbox.changeRelPriority("1", "jA"); // no registry yet: logged, not thrown
		Daemon.launch();
	}

	/** Queues a task that waits 30 s in the FUTURE tree. */
	static String future(String job, String subjob, int id) throws Exception {
		// The task id is NOW + "000" + id, so id 1 gives an id ending in "0001", the suffix
		// inFuture() searches for.
		String name = "0500." + NOW + "." + job + ".S" + subjob + ".T" + NOW + "000" + id + ".R0000.class_future_30";
		Daemon.queue(name, "mellevex.taskd.NoteTask " + id);
		return name;
	}

	static Job job(TaskdFacade facade, String id) throws Exception {
		for (Job job : facade.getJobs(0, null))
			if (id.equals(job.getJobId()))
				return job;
		return null;
	}

	static TaskObject inFuture(String taskID) {
		// Holds the tree's lock while iterating, since daemon threads change it.
		synchronized (Taskd.m_futureTree) {
			// Matched by suffix, so "0001" finds the task queued with id 1.
			for (TaskObject task : Taskd.m_futureTree)
				if (task.getTaskID().endsWith(taskID))
					return task;
		}
		return null;
	}

	@Test
	public void actionsThroughRmi() throws Throwable {
		TaskdFacade facade = (TaskdFacade) LocateRegistry.getRegistry("127.0.0.1",
				Integer.parseInt(Daemon.env("RMIREGISTRY_PORT"))).lookup("TaskdFacade");
		// Set before the job has tasks, yet the tasks below, named R0000, are expected to take
		// priority 7.
		TaskToolbox.changeRelPriority("7", "jA"); // before any task of the job: its tasks take it
		String a1 = future("jA", "0", 1);
		String a2 = future("jA", "0", 2);
		future("jA", "1_1", 3);
		// All three must be in FUTURE before priorities are read.
		Daemon.await(() -> {
			try {
				return job(facade, "jA").getTaskCountInQueue(TaskQueue.FUTURE) == 3;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		assertEquals(7, job(facade, "jA").getRelPriority());
		assertEquals(7, inFuture("0001").getTaskRelPriority());
		assertEquals(7, inFuture("0002").getTaskRelPriority());

		// A non-numeric value is passed, then 4. Only the result after the second call is checked.
		TaskToolbox.changeRelPriority("x", "jA");
		TaskToolbox.changeRelPriority("4", "jA");
		assertEquals(4, job(facade, "jA").getRelPriority());
		// The new priority is written into the file names of all three tasks, subjob "1_1"
		// included.
		for (String id : new String[] { "0001", "0002", "0003" })
			assertTrue(inFuture(id).getActFileName().contains(".R0004.class_future_30"));

		// Suspending subjob "0" moves a1 and a2, in that order, to SUSPENDED and out of the future
		// tree. The "1_1" task stays in FUTURE.
		assertTrue(facade.suspend("jA", "0"));
		assertEquals(Arrays.asList(a1, a2), Daemon.names(Queue.SUSPENDED));
		assertEquals(1, Daemon.names(Queue.FUTURE).size());
		assertNull(inFuture("0001"));

		// a1 is scheduled from SUSPENDED, a2 is deleted, and deleteJob removes the "1_1" task.
		assertTrue(TaskToolbox.scheduleVMIndependent(a1));
		assertTrue(TaskToolbox.deleteVMIndependent(a2));
		assertTrue(facade.deleteJob("jA"));
		Daemon.await(() -> Daemon.empty(Queue.SCHEDULED) && Daemon.empty(Queue.FUTURE), 10000);
		assertTrue(Daemon.empty(Queue.SUSPENDED));
		assertNull(job(facade, "jA"));
		// Ids 1, 2 and 3 all appear: the deleted tasks are cleaned up as well as the one that ran.
		// A set is compared because cleanup order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3")),
				new HashSet<String>(Files.readAllLines(NoteTask.CLEANUP)));
	}

	@Test
	public void deviceResourcesFileFromTheTablesIsReadAtStart() throws Exception {
		// One line per target under its category path, with DICOM and REG lines where those
		// columns are set. MR1 gets -1 because its columns are null. Each category gets its own
		// line and a ".*" line.
		assertEquals("System.NET.Devices.Hospital.Radiology.CT1=\"3\"\n"
				+ "System.NET.Devices.Hospital.Radiology.CT1.DICOM=\"2\"\n"
				+ "System.REG.Process.CT1=\"1\"\n"
				+ "System.NET.Devices.Hospital.Radiology.MR1=\"-1\"\n"
				+ "System.NET.Devices.Hospital=\"6\"\n"
				+ "System.NET.Devices.Hospital.*=\"2\"\n"
				+ "System.NET.Devices.Hospital.Radiology=\"-1\"\n"
				+ "System.NET.Devices.Hospital.Radiology.*=\"2\"\n",
				Files.readString(Paths.get(Daemon.env("CONF"), "deviceResources.cfg")));
		// CT1 takes 3 from its own line. MR1's own -1 gives way to the Radiology ".*" value of 2.
		assertEquals(3, ResourceManager.getResourceThreadObjects("System.NET.Devices:CT1").get(0).getMaxThreadNum());
		assertEquals(2, ResourceManager.getResourceThreadObjects("System.NET.Devices:MR1").get(0).getMaxThreadNum());
	}

	@Test
	public void priorityChangeReachesEveryNeighbourButThePeer() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<String>();
		// Port 0 binds any free loopback port. The handler records each request URI and answers
		// 200 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			calls.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String up = "http://127.0.0.1:" + server.getAddress().getPort();
		Path cfg = Paths.get(Daemon.env("CONF"), "dotcom.cfg");
		// This node is "mid". Its parent "top" points at port 1, and children c1 and c2 both point
		// at the local server.
		Files.writeString(cfg, "self=mid\ndevice.mid.parent=top\ndevice.top.address=http://127.0.0.1:1\n"
				+ "device.c1.parent=mid\ndevice.c1.address=" + up + "\ndevice.c2.parent=mid\ndevice.c2.address=" + up + "\n");
		try {
			// The change comes from c2, so only c1's call reaches the server. Any call to "top" at
			// port 1 never reaches it.
			TaskToolbox.propagateRelPriorityChange("5", "job 1", "c2");
		} finally {
			server.stop(0);
		}
		// The job id "job 1" arrives form-encoded as "job+1".
		assertEquals(Collections.singletonList("/dotcom/changeTaskpriority.jsp?cJobId=job+1&cRelPriority=5"), calls);
	}

	@Test
	public void idsAndTableSelect() throws Exception {
		// Only "j/null/t" survives, with "null" read as a null subjob. The null entry, the
		// two-part id and the one with an empty third part are dropped.
		List<TaskIdentifier> ids = TaskToolbox.decomposeIDs(new String[] { "j/null/t", null, "j/s", "j/s/" });
		assertEquals(1, ids.size());
		assertEquals("j", ids.get(0).getJobID());
		assertNull(ids.get(0).getSubjobID());
		assertEquals("t", ids.get(0).getTaskID());
		// A null first argument is passed, and "Sub-jobs" ends up as the selected option, value 1.
		// Option 0 is not selected.
		String html = TaskToolbox.getTableSelect(null, "Sub-jobs");
		assertTrue(html.contains(">Table: <select"));
		assertTrue(html.contains("<option value=\"1\" selected >Sub-jobs"));
		assertFalse(html.contains("\"0\" selected"));
	}
}
