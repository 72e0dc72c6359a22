/*
 * Drives the daemon's control port with a test script, Code, whose options set its exit code, a
 * delay, the study and a resource. talk() writes all lines on one connection and then reads until
 * the daemon closes it, so each expected list shows both the answers and where the connection
 * ends: after ping the next line gets no answer, and exit closes without one.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import mellevex.util.DrWatson;
import mellevex.util.GetOpt;

/** The line protocol on JAVA_SERVER_PORT. */
public class ControlPortTest {
	static final String CODE = Code.class.getName();

	/** Test script: -c exit code, -w ms to wait, -s study (1PST), -r resource. */
	public static class Code extends IMScript {
		static final List<String> cleaned = Collections.synchronizedList(new ArrayList<String>());

		protected boolean parseArguments(String[] argv, Properties p) {
			// Each option takes an argument and is stored under its letter; parsing fails when
			// GetOpt reports an error.
			GetOpt go = new GetOpt(argv, "c:w:s:r:");
			for (String o; (o = go.getNextOption()) != null;)
				p.setProperty(o, "" + go.getArgument());
			return go.getError() == 0;
		}

		protected int runCommand(Properties p, int retry, IMScriptContext c) {
			try {
				// -w keeps the task running, which infoListsRunningTasks needs in order to see it.
				Thread.sleep(Long.parseLong(p.getProperty("w", "0")));
			} catch (InterruptedException e) {
			}
			return Integer.parseInt(p.getProperty("c", "0"));
		}

		protected List<String> getResources(Properties p) {
			return p.containsKey("r") ? new ArrayList<String>(Arrays.asList(p.getProperty("r"))) : new ArrayList<String>();
		}

		protected String getProperty(String key, Properties p) {
			return "1PST".equals(key) ? p.getProperty("s") : null;
		}

		protected String toPrintString(Properties p) {
			return "code " + p.getProperty("c");
		}

		protected void cleanup(Properties p) {
			cleaned.add(p.getProperty("c"));
		}

		protected DrWatson getWatsonMessage(Properties p, int retry, int rc) {
			// Only a nonzero code raises an alert, its id code.<retry>.
			return rc == 0 ? null : new DrWatson("code." + retry, 1, 0, "rc " + rc);
		}

		/**
		 * 100 plus the retry number makes the delay visible: code 1 on retry 3 answers OK 103.
		 */
		public int getRetrySec(int retry) {
			return 100 + retry;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		Daemon.start();
	}

	/** Sends the lines on one connection and gives every answer line until the daemon closes it. */
	static List<String> talk(String... lines) throws Exception {
		try (Socket s = new Socket("localhost", Daemon.PORT)) {
			// Without a read timeout a connection the daemon keeps open would hang the test.
			s.setSoTimeout(10000);
			PrintWriter w = new PrintWriter(s.getOutputStream(), true);
			for (String l : lines)
				w.println(l);
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			List<String> answers = new ArrayList<String>();
			for (String a; (a = r.readLine()) != null;)
				answers.add(a);
			return answers;
		}
	}

	@Test
	public void connectionCommands() throws Exception {
		assertEquals(Arrays.asList("OK"), talk("ping", "ping2"));
		assertEquals(Arrays.asList("OK", "OK", "OK"), talk("ping2", "ping2", "checkdirs", "exit", "ping2"));
		assertEquals(Arrays.asList("OK"), talk("gc", "ping2"));
	}

	@Test
	public void scriptCommands() throws Exception {
		List<String> a = talk("3 " + CODE + " -c 1", "0 " + CODE + " -c -2", "0 " + CODE + " -c 0", "x " + CODE + " -c 0",
				"print " + CODE + " -c 7", "cleanup " + CODE + " -c 5", "0 " + CODE + " -z", "0 no.Such -c 0",
				"0 \"" + CODE, "foo", "ping", "exit");
		// -2 is passed through unchanged, while the positive code 1 is turned into the retry
		// delay.
		assertEquals(Arrays.asList("OK 103", "OK -2", "OK 0", "OK 0", "code 7", "OK 0", "OK 0", "OK -1"), a.subList(0, 8));
		assertTrue(a.get(8), a.get(8).startsWith("ERROR java.lang.ClassNotFoundException"));
		assertTrue(a.get(9), a.get(9).startsWith("ERROR "));
		assertTrue(a.get(10), a.get(10).startsWith("ERROR "));
		assertEquals("OK", a.get(11));
		assertEquals(Arrays.asList("0", "0", "5"), Code.cleaned);
		// drwatson.log holds one line per alert, id then text, only for the runs ending with 1 and
		// -2.
		assertEquals(Arrays.asList("code.3 rc 1", "code.0 rc -2"), Files.readAllLines(Paths.get(Daemon.env("LOG_VAR"), "drwatson.log")));
	}

	@Test
	public void infoListsRunningTasks() throws Exception {
		// The second content line, #1JNA=ctl, sets the job name the info column shows.
		Daemon.queue(Daemon.name("9", "class"), CODE + " -w 3000 -s 1.2.3\n#1JNA=ctl");
		Daemon.await(() -> Taskd.getRunningTasks().size() == 1, 10000);
		List<String> a = talk("info", "exit");
		List<String> head = Arrays.asList(a.get(0).split("\t"));
		// The first answer line is the 20 tab-separated column names, followed by one line per
		// running task.
		assertEquals(20, head.size());
		assertEquals(2, a.size());
		// The -1 limit keeps trailing empty fields, so the row splits into as many fields as the
		// header.
		String[] v = a.get(1).split("\t", -1);
		assertEquals(head.size(), v.length);
		// 1JID and 1DAT come from the task name built by Daemon.name, 1PST from Code.getProperty.
		assertEquals("j9", v[head.indexOf("1JID")]);
		assertEquals("ctl", v[head.indexOf("1JNA")]);
		assertEquals("running", v[head.indexOf("1QUE")]);
		assertEquals("1.2.3", v[head.indexOf("1PST")]);
		assertEquals("20260101000000", v[head.indexOf("1DAT")]);
	}
}
