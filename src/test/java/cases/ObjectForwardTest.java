/*
 * Runs cases.ObjectForward against real storescp processes on free local ports, with the daemon
 * started in this VM on a freshly reset environment and database. Setup registers seven TARGETS
 * rows, all with AET PEER: three on the accepting peer, one on a port where nothing listens, two
 * on a refusing peer and one on a peer started with --abort-after. Each test forwards objects of
 * the shared study 1.2.3, by queueing tasks or by sending control-port lines, and checks the
 * received files, the answers, the log lines and the REFCOUNT rows.
 */
package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mellevex.dicom.DicomTag;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.Daemon;
import mellevex.taskd.Queue;
import mellevex.taskd.Taskd;

/** cases.ObjectForward: forwards through the daemon to a storescp peer, then the other answers. */
public class ObjectForwardTest {
	static final String S = "1.2.3";
	static final List<Process> peers = new ArrayList<Process>();
	static Path in, data;
	static int up;

	@BeforeClass
	public static void start() throws Exception {
		// reset deletes the whole tree above CONF, so the device resource line is written after it
		// and before launch, which starts the daemon on the environment as it then is; the line
		// gives device peer a DICOM limit of 1.
		Daemon.reset();
		Files.writeString(Paths.get(Daemon.env("CONF"), "deviceResources.cfg"), "System.NET.Devices.peer.DICOM=\"1\"\n");
		Daemon.launch();
		in = Files.createDirectories(Paths.get(Daemon.env("TMP"), "in"));
		// createDirectories returns the .info path, so getParent gives the study folder the
		// objects are written into.
		data = Files.createDirectories(Paths.get(Daemon.env("DATA_REPOSITORY"), S, ".info")).getParent();
		up = peer();
		int refuse = peer("--refuse");
		// down gets a port whose probe socket was already closed, so connecting there fails; kid
		// and par reach the accepting peer for the dotcom test, and ext shares the refusing one.
		Object[][] devices = { { "peer", up }, { "kid", up }, { "par", up }, { "down", free() }, { "refuse", refuse },
				{ "ext", refuse }, { "broken", peer("--abort-after") } };
		for (Object[] d : devices)
			Daemon.sql("insert into TARGETS (ID, AET, HOST, PORT) values (?, 'PEER', 'localhost', ?)", d);
		// PNAME and MODALITY from this row appear in the OPERLOG lines the tests look for.
		Daemon.sql("insert into STUDIES (STYIUID, PNAME, MODALITY) values (?, 'Doe^John', 'OT')", S);
	}

	@AfterClass
	public static void stop() {
		for (Process p : peers)
			p.destroy();
	}

	static int free() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed on return so storescp can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A storescp playing the device on a free port, storing into "in". */
	static int peer(String... opts) throws Exception {
		int port = free();
		List<String> cmd = new ArrayList<String>(Arrays.asList("storescp", "-aet", "PEER", "-od", in.toString()));
		cmd.addAll(Arrays.asList(opts));
		cmd.add("" + port);
		peers.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
		// Waits up to 5 s for a TCP connect to succeed, so no test talks to a peer before it
		// listens.
		Daemon.await(() -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		return port;
	}

	/** Makes the study's object "name" (secondary capture, SOP instance uid) with dcmtk's dump2dcm. */
	static void dicom(String name, String uid, String more) throws Exception {
		Path dump = Paths.get(Daemon.env("TMP"), name + ".dump");
		Files.writeString(dump, "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n(0008,0018) UI [" + uid + "]\n" + more);
		// A nonzero exit from dump2dcm fails the test here rather than later at a missing object.
		assertEquals(0, new ProcessBuilder("dump2dcm", "+te", dump.toString(), data.resolve(name).toString())
				.start().waitFor());
	}

	static String run(int retry, String args) throws Exception {
		// The line is "<retry> <script> <args>"; the answer's first line, such as "OK 0", is
		// returned.
		return Daemon.send(retry + " cases.ObjectForward -s " + S + " " + args);
	}

	static String log(String name) throws Exception {
		Path p = Paths.get(Daemon.env("LOG_VAR"), name + ".log");
		return Files.exists(p) ? Files.readString(p) : "";
	}

	static int refs(String type, String id, String owner) throws Exception {
		// Counts matching rows, not their CNT; owner is a LIKE pattern, so "forward_%" matches
		// every forward owner.
		return Daemon.rows("select CNT from REFCOUNT where TYPE=? and ID=? and OWNER like ?", type, id, owner).size();
	}

	/** Consecutive objects to one device (DICOM limit 1) go one after another in its batch. */
	@Test
	public void queuedForwardsReachThePeer() throws Exception {
		for (int i = 1; i <= 3; i++) {
			dicom("q" + i, "9.1." + i, "(0010,0010) PN [Doe^John]\n");
			// Each object starts with a database and a forward_peer reference; after the forward
			// only the database one may remain.
			Daemon.sql("insert into REFCOUNT values ('OBJECTFILE', ?, 'database', 1), ('OBJECTFILE', ?, 'forward_peer', 1)",
					S + "/q" + i, S + "/q" + i);
			Daemon.queue(Daemon.name("" + i, "class"), "cases.ObjectForward -s " + S + " -o q" + i + " -H peer -u admin");
		}
		for (int i = 1; i <= 3; i++) {
			Path got = in.resolve("SC.9.1." + i);
			Daemon.await(() -> Files.exists(got), 20000);
		}
		// Waits for all three tasks to leave TASKQUEUE before the log and references are checked.
		Daemon.await(() -> {
			try {
				return Daemon.rows("select * from TASKQUEUE where CONTENT like '%-o q%'").isEmpty();
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		assertTrue(log("local4").contains("OPERLOG OBJECT fwd USER=admin FNAME=q2 STUDY=1.2.3 PNAME=Doe^John MODALITY=OT HOST=peer\n"));
		for (int i = 1; i <= 3; i++) {
			assertEquals(0, refs("OBJECTFILE", S + "/q" + i, "forward_%"));
			assertEquals(1, refs("OBJECTFILE", S + "/q" + i, "database"));
		}
	}

	@Test
	public void errorAnswers() throws Exception {
		dicom("e", "9.2.1", "");
		assertEquals("OK 0", run(0, "-o e -H nodev"));
		assertTrue(log("local4").contains("HOST=nodev MESSAGE=Device was not found in the devices table"));
		// Nothing listens on down's port, so the answer is 60, the retry delay; a missing object
		// answers -1 and raises a .failed alert.
		assertEquals("OK 60", run(0, "-o e -H down"));
		assertEquals("OK -1", run(0, "-o gone -H peer"));
		assertTrue(log("local4").contains("FNAME=gone STUDY=1.2.3 PNAME=Doe^John MODALITY=OT HOST=peer MESSAGE=The dicom file does not exist"));
		assertTrue(log("drwatson").contains("fwd.peer.1.2.3.failed FAILED: Forwarding 1.2.3 to peer"));
		// retried; alerts on the first and every tenth retry
		for (int retry : new int[] { 0, 10, 11 })
			assertEquals("OK 60", run(retry, "-o e -H refuse"));
		// Alert ids are fwd.<device>.<study>.<retry>: retries 0 and 10 raise one, retry 11 none.
		String alerts = log("drwatson");
		assertTrue(alerts.contains("fwd.refuse.1.2.3.0 ERROR") && alerts.contains("fwd.refuse.1.2.3.10 ERROR"));
		assertFalse(alerts.contains("fwd.refuse.1.2.3.11"));
		// a broken send leaves the fallback flag for the next try; a good send deletes it
		Path flag = Paths.get(Daemon.env("TMP"), "fwdfallback-1.2.3-e-broken");
		assertEquals("OK 60", run(0, "-o e -H broken"));
		assertTrue(Files.exists(flag));
		// Pointing broken at the accepting peer lets retry 1 succeed, which removes the flag.
		Daemon.sql("update TARGETS set PORT=? where ID='broken'", up);
		assertEquals("OK 0", run(1, "-o e -H broken"));
		assertFalse(Files.exists(flag));
		// Removing the received copy lets the last assertion show that none of the runs below sent
		// e.
		Files.delete(in.resolve("SC.9.2.1"));
		// answered 0 and not sent: an order to the external archive, an obsolete object or study
		Path archive = Paths.get(Daemon.env("ARCHIVE_VAR"), "archive.cfg");
		// With Archive=external, ExternalStore=peer and the study marked as an order, the forward
		// is rejected yet answers 0.
		Files.writeString(archive, "Archive=external\nExternalStore=peer\n");
		Daemon.sql("update STUDIES set ISORDER=1");
		assertEquals("OK 0", run(0, "-o e -H peer"));
		assertTrue(log("local4").contains("FNAME=e STUDY=1.2.3 PNAME=Doe^John MODALITY=OT HOST=peer MESSAGE=Reject forwarding order"));
		Daemon.sql("update STUDIES set ISORDER=0");
		Files.delete(archive);
		// Listing e in obsolete.objects, and then a file .info/obsolete for the whole study, each
		// answer 0 without sending.
		Path obsolete = data.resolve(".info/obsolete.objects");
		Files.writeString(obsolete, "e\n");
		assertEquals("OK 0", run(0, "-o e -H peer"));
		Files.move(obsolete, data.resolve(".info/obsolete"));
		assertEquals("OK 0", run(0, "-o e -H peer"));
		Files.delete(data.resolve(".info/obsolete"));
		assertFalse(Files.exists(in.resolve("SC.9.2.1")));
	}

	@Test
	public void dotcomChildAndParent() throws Exception {
		List<String> queries = new ArrayList<String>();
		// Each call's query string is recorded and answered 200 with no body.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/dotcom/setStudyAttributes.jsp", x -> {
			queries.add(x.getRequestURI().getQuery());
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		http.start();
		String address = "http://localhost:" + http.getAddress().getPort();
		Path cfg = Paths.get(Daemon.env("CONF"), "dotcom.cfg");
		// self is local with parent par, and kid is local's child; both remote devices use the
		// test server's address.
		Files.writeString(cfg, "self=local\ndevice.local.parent=par\ndevice.par.address=" + address
				+ "\ndevice.kid.parent=local\ndevice.kid.address=" + address + "\n");
		Path state = data.resolve(".info/storestate.rec");
		dicom("d", "9.3.1", "");
		try {
			assertEquals("OK 0", run(0, "-o d -H kid"));
			assertEquals("staged=kid\n", Files.readString(state));
			assertEquals(1, refs("STUDYDIR", S, "child_kid"));
			assertEquals("[study=1.2.3&PNAME=Doe^John&PID=&ACCNO=]", queries.toString());
			// Appending top=par makes par the study top, so this forward goes to the parent, and
			// contains is used below because the record now holds both keys.
			Files.writeString(state, "top=par\n", java.nio.file.StandardOpenOption.APPEND);
			assertEquals("OK 0", run(0, "-o d -H par -C par"));
			assertTrue(Files.readString(state).contains("staged=kid,par"));
			// The parent gets no child reference but a commit reference on the object and a queued
			// CommitmentSender task.
			assertEquals(0, refs("STUDYDIR", S, "child_par"));
			assertEquals(1, refs("OBJECTFILE", S + "/d", "commit_par"));
			assertEquals(1, Daemon.rows("select * from TASKQUEUE where CONTENT=?",
					"cases.CommitmentSender -f -s \"1.2.3\" -o \"d\" -H \"par\"").size());
			assertEquals(2, queries.size());
			assertTrue(Files.exists(in.resolve("SC.9.3.1")));
		} finally {
			http.stop(0);
			// The other tests share dotcom.cfg, so the shipped default is copied back.
			Files.copy(Paths.get(Daemon.env("TASKD_HOME"), "dotcom.cfg"), cfg, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void pbrEditsAndResendOfTheStudy() throws Exception {
		for (String f : new String[] { "p1", "p2", "x3" })
			dicom(f, "9.4." + f, "(0010,0010) PN [Doe^John]\n");
		dicom("PbR.1", "9.4.9", "(0010,0010) PN [Edited^Name]\n(0032,000c) CS [HIGH]\n");
		assertEquals("OK 0", run(0, "-o p1 -H peer -r PbR.1"));
		assertEquals("Edited^Name", StudyToolbox.getDICOMTag(in.resolve("SC.9.4.p1").toString(), new DicomTag(0x10, 0x10)));
		// -E: the other objects the rules name go again, with the edits, high or external-store priority
		Files.writeString(data.resolve(".info/fwdrules.refuse"), "p*\n");
		Files.writeString(data.resolve(".info/fwdrules.ext"), "# rules\np*\n");
		Files.writeString(Paths.get(Daemon.env("ARCHIVE_VAR"), "archive.cfg"), "ExternalStore=ext\n");
		assertEquals("OK 0", run(0, "-o PbR.1 -H refuse -E"));
		assertEquals("OK 0", run(0, "-o PbR.1 -H ext -E"));
		Files.delete(Paths.get(Daemon.env("ARCHIVE_VAR"), "archive.cfg"));
		Daemon.await(() -> {
			try {
				return Daemon.names(Queue.RETRY).size() == 4;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		TreeSet<String> kids = new TreeSet<String>();
		for (String[] r : Daemon.rows("select TASKNAME, CONTENT from TASKQUEUE where QUEUE='retry'"))
			kids.add(r[0].substring(0, 5) + r[1]);
		String cmd = "cases.ObjectForward -s \"1.2.3\" -o \"";
		assertEquals("[0200." + cmd + "p1\" -H \"refuse\" -r \"PbR.1\", 0200." + cmd + "p2\" -H \"refuse\" -r \"PbR.1\", 0400."
				+ cmd + "p1\" -H \"ext\" -r \"PbR.1\", 0400." + cmd + "p2\" -H \"ext\" -r \"PbR.1\"]", kids.toString());
		assertEquals(1, refs("OBJECTFILE", S + "/PbR.1", "fwd_p2_ext"));
	}

	@Test
	public void batchPerDeviceOrPerStudy() throws Exception {
		String[] argv = { "-s", S, "-o", "x", "-H", "dev" };
		assertEquals("[System.NET.Devices:dev.DICOM, Batch.ForwardTo_dev]",
				Taskd.getScript("cases.ObjectForward").getResources(argv).toString());
		// KEEP_ALIVE_BETWEEN_STUDIES=false in the device's file makes the batch per study, the
		// study's dots turned into underscores.
		Files.writeString(Paths.get(Daemon.env("DICOM_VAR"), "devices", "dev.cfg"), "KEEP_ALIVE_BETWEEN_STUDIES=false\n");
		assertEquals("[System.NET.Devices:dev.DICOM, Batch.ForwardTo_dev_1_2_3]",
				Taskd.getScript("cases.ObjectForward").getResources(argv).toString());
	}
}
