/*
 * Checks resource limits, batches and duplicate handling against a daemon launched after a reset.
 * start() writes two config files: one with a one-thread resource System.ONE, and one with device
 * rules under Hospital.Radiology. The tests queue NetTask or TestTask tasks with names from
 * name(), then read NetTask's event list or the FUTURE queue. One test queries ResourceManager
 * directly for the limits chain of a resource, and another asks NetTask whether a peer is down.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resource limits, batches and duplicates, in the running daemon. */
public class ResourcesTest {
	static final String NET = "NetTask";

	@BeforeClass
	public static void start() throws Exception {
		Daemon.reset();
		// System.ONE allows one thread at a time, which makes the ordering tests deterministic.
		Files.writeString(Paths.get(Daemon.env("CONF"), "resources.cfg"), "System.ONE=\"1\"\n");
		// CT1 allows 4 and its DICOM 1. CT2 has -1 of its own, and every other Radiology device
		// falls under ".*" with 5.
		Files.writeString(Paths.get(Daemon.env("CONF"), "deviceResources.cfg"),
				"System.NET.Devices.Hospital=\"-1\"\n" + "System.NET.Devices.Hospital.Radiology=\"-1\"\n"
						+ "System.NET.Devices.Hospital.Radiology.*=\"5\"\n"
						+ "System.NET.Devices.Hospital.Radiology.CT1=\"4\"\n"
						+ "System.NET.Devices.Hospital.Radiology.CT1.DICOM=\"1\"\n"
						+ "System.NET.Devices.Hospital.Radiology.CT2=\"-1\"\n");
		Daemon.launch();
	}

	static String name(int pri, String id, String type) {
		// a future task waits its seconds from the date of its name
		String date = type.contains("future") ? Taskd.addSecondsToNow(0) : "20260101000000";
		// e.g. name(500, "11", "class") gives
		// "0500.20260101000000.j11.S0.T2026010100000011.R0000.class".
		return String.format("%04d", pri) + "." + date + ".j" + id + ".S0.T20260101000000" + id + ".R0000." + type;
	}

	static void net(int pri, String id, String args) throws Exception {
		// The content is the NetTask command plus a second line, "#1JNA=res".
		Daemon.queue(name(pri, id, "class"), "mellevex.taskd.NetTask " + args + "\n#1JNA=res");
	}

	static void awaitEvent(String event) {
		// The trailing space keeps "run A" from matching an event such as "run AB".
		Daemon.await(() -> NetTask.EVENTS.stream().anyMatch(e -> e.startsWith(event + " ")), 15000);
	}

	static List<String> list(String... s) {
		return Arrays.asList(s);
	}

	@Test
	public void limitOfOneHoldsAndTheWaitingStartInPriorityOrder() throws Exception {
		// A holds the only System.ONE slot for 1.5 s while B (600) and C (400) wait. C starts
		// first, so the lower number goes first.
		net(500, "11", "-n A -r System.ONE -s 1500");
		awaitEvent("run A");
		net(600, "12", "-n B -r System.ONE -s 300");
		net(400, "13", "-n C -r System.ONE -s 300");
		awaitEvent("end B");
		List<String> runs = new ArrayList<String>();
		// The first five characters drop the thread label, e.g. "run A t0" becomes "run A".
		for (String e : NetTask.events("A", "B", "C"))
			runs.add(e.substring(0, 5));
		assertEquals(list("run A", "end A", "run C", "end C", "run B", "end B"), runs);
	}

	@Test
	public void threadKeepsItsBatchAndOpensAndClosesItOnItself() throws Exception {
		// X1 holds System.ONE and opens batch BA for 1.5 s.
		net(500, "21", "-n X1 -b BA -r System.ONE -s 1500");
		awaitEvent("run X1");
		// Y1 sorts before X2 at the same priority, but the thread that ends X1 takes X2 first
		net(500, "22", "-n Y1 -b BB -r System.ONE");
		net(500, "23", "-n X2 -b BA -r System.ONE");
		awaitEvent("close BB");
		// Everything runs on t0: BA is opened and closed once around X1 and X2, and BB only after
		// that.
		assertEquals(list("open BA t0", "run X1 t0", "end X1 t0", "run X2 t0", "end X2 t0", "close BA t0",
				"open BB t0", "run Y1 t0", "end Y1 t0", "close BB t0"),
				NetTask.events("BA", "BB", "X1", "X2", "Y1"));
		// a batch that does not open runs nothing and is not closed
		Daemon.queue(name(500, "24", "class"), "mellevex.taskd.NetTask -n Z1 -b BC -o -1\n#1JNA=res");
		// Z1 ends up in FAILED because its batch open returns -1.
		Daemon.await(() -> !Daemon.empty(Queue.FAILED), 10000);
		// Only the open is recorded: Z1 never runs and BC is never closed.
		assertEquals(list("open BC t0"), NetTask.events("BC", "Z1"));
	}

	@Test
	public void deviceLimitsComeFromTheMostSpecificRule() {
		// The chain goes from the device's own rule up to "System", each level with its limit. A
		// level with no rule has -1.
		assertEquals(list("System.NET.Devices.Hospital.Radiology.CT1.DICOM=1", "System.NET.Devices.Hospital.Radiology.CT1=4",
				"System.NET.Devices.Hospital.Radiology=-1", "System.NET.Devices.Hospital=-1", "System.NET.Devices=-1",
				"System.NET=-1", "System=-1"), limits("System.NET.Devices:CT1.DICOM"));
		// no limit of its own: the wildcard of its category
		assertEquals("System.NET.Devices.Hospital.Radiology.CT2=5", limits("System.NET.Devices:CT2").get(0));
		// XR9 matches no rule or category, so its name stays under System.NET.Devices with -1.
		assertEquals("System.NET.Devices.XR9=-1", limits("System.NET.Devices:XR9").get(0));
		assertEquals(list("System.ONE=1", "System=-1"), limits("System.ONE"));
		// A batch resource has a single entry of its own, with -1.
		assertEquals(list("Batch.ForwardTo_CT1=-1"), limits("Batch.ForwardTo_CT1"));
	}

	static List<String> limits(String resource) {
		List<String> out = new ArrayList<String>();
		for (ResourceThreadObject o : ResourceManager.getResourceThreadObjects(resource))
			out.add(o.getName() + "=" + o.getMaxThreadNum());
		return out;
	}

	@Test
	public void peerDownWhenItsPortRefuses() throws Exception {
		// Binding and closing a free port leaves one that refuses connections.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try (ServerSocket up = new ServerSocket(0)) {
			// The rows are inserted inside the try, so "up" has a listening socket while it is
			// checked.
			Daemon.sql("insert into TARGETS (ID, HOST, PORT) values ('up', '127.0.0.1', ?), ('down', '127.0.0.1', ?)",
					up.getLocalPort(), closed);
			NetTask task = new NetTask();
			assertFalse(task.isPeerDown("up"));
			assertTrue(task.isPeerDown("down"));
			// A peer with no TARGETS row is not reported as down.
			assertFalse(task.isPeerDown("nobody"));
		}
	}

	static List<String> future() {
		// Errors during polling count as an empty queue.
		try {
			return Daemon.names(Queue.FUTURE);
		} catch (Exception e) {
			return new ArrayList<String>();
		}
	}

	@Test
	public void duplicateIsDroppedAndCollapsibleMerged() throws Exception {
		String first = name(500, "32", "class_future_30");
		// The first task with duplicate id dup2 must be in FUTURE before D3 with the same id is
		// queued. D3 never shows up in the final list.
		Daemon.queue(first, "mellevex.taskd.NetTask -n D2 -d dup2\n#1JNA=res");
		Daemon.await(() -> future().contains(first), 10000);
		Daemon.queue(name(500, "33", "class_future_30"), "mellevex.taskd.NetTask -n D3 -d dup2\n#1JNA=res");
		String old = name(500, "34", "class_future_30");
		// The old TestTask with -i 7 -p 5 is queued first. The later one with the same -i and -p
		// replaces it in FUTURE.
		Daemon.queue(old, "mellevex.taskd.TestTask -i 7 -p 5 -a x\n#1JNA=res");
		Daemon.await(() -> future().contains(old), 10000);
		String merged = name(500, "35", "class_future_30");
		Daemon.queue(merged, "mellevex.taskd.TestTask -i 7 -p 5 -b y\n#1JNA=res");
		Daemon.await(() -> !future().contains(old), 10000);
		assertEquals(list(first, merged), Daemon.names(Queue.FUTURE));
		String content = Daemon.rows("select CONTENT from TASKQUEUE where TASKNAME=?", merged).get(0)[0];
		// The merged content starts with the new arguments and then the old ones.
		assertTrue(content, content.startsWith("mellevex.taskd.TestTask -i 7 -p 5 -b y -i 7 -p 5 -a x"));
	}
}
