/*
 * Checks, against a daemon shared by the whole class, what the daemon does after a task runs. A
 * task's exit code decides where it goes next, alerts go to the alert log, future and delay name
 * suffixes hold tasks back, and a shell script answers each mode the daemon queries. Each test
 * queues tasks by name and command. It then polls the test task's log, the queue listings, the
 * task table or output files until the expected state appears. Every test uses its own job ids, so
 * tasks left over from one test cannot satisfy another's checks.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Where a task goes after its run (done, retry, failed), its alerts, time types and shell options. */
public class ResultsTest {
	/**
	 * The trailing space lets the tests append the task's arguments directly.
	 */
	static final String TASK = "mellevex.taskd.ResultTask ";

	@BeforeClass
	public static void start() throws Exception {
		Daemon.start();
	}

	/** A task name dated now, job "j&lt;id&gt;". */
	static String name(String id, String type) {
		// The timestamp has second precision, so a name looks like
		// 0500.<now>.jok.S0.T<now>ok.R0000.class for id "ok"; has() finds it by the ".jok." part.
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		return "0500." + now + ".j" + id + ".S0.T" + now + id + ".R0000." + type;
	}

	static void awaitLog(String line) {
		// The appended newline anchors the match at the line end, so "cleanup re" cannot be
		// satisfied by a longer line that merely starts with it.
		Daemon.await(() -> ResultTask.log().contains(line + "\n"), 15000);
	}

	/** A task name in the queue contains part. */
	static boolean has(Queue queue, String part) {
		try {
			// A failed listing counts as "not there yet", so await keeps polling instead of
			// aborting.
			return Daemon.names(queue).stream().anyMatch(n -> n.contains(part));
		} catch (Exception e) {
			return false;
		}
	}

	static String file(String env, String name) {
		try {
			// A missing or unreadable file gives "", so contains checks on it stay false until the
			// file is written.
			return Files.readString(Paths.get(Daemon.env(env), name));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void resultDecidesWhereTheTaskGoes() throws Exception {
		// The arguments are an exit code and a label. The test expects code 0 to end in cleanup,
		// code 2 to pass through the retry queue and run twice, and code -1 to land in failed
		// without cleanup.
		Daemon.queue(name("ok", "class"), TASK + "0 ok");
		Daemon.queue(name("re", "class"), TASK + "2 re");
		Daemon.queue(name("no", "class"), TASK + "-1 no");
		awaitLog("cleanup ok");
		Daemon.await(() -> has(Queue.FAILED, ".jno."), 10000);
		// The retried task's name is expected to carry "_1" just before its job part.
		Daemon.await(() -> has(Queue.RETRY, "_1.jre."), 10000);
		awaitLog("cleanup re");
		String log = ResultTask.log();
		assertTrue(log, log.contains("run re 1\nrun re 2\ncleanup re\n"));
		assertFalse(log, log.contains("cleanup no"));
		// Waiting until scheduled and retry are empty ensures the later checks see settled queues
		// rather than a task still in flight.
		Daemon.await(() -> Daemon.empty(Queue.SCHEDULED) && Daemon.empty(Queue.RETRY), 5000);
		assertTrue(has(Queue.FAILED, ".jno."));
		assertTrue(Daemon.rows("select 1 from TASKQUEUE where JOBID in ('jok','jre')").isEmpty());
		// alerts, once per id: rt.re failed twice
		String alerts = file("LOG_VAR", "drwatson.log");
		assertTrue(alerts, alerts.contains("rt.no rc -1\n"));
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one is the count of
		// occurrences; "x rt.re a\n" gives 2 parts, hence 1.
		assertEquals(alerts, 1, alerts.split("rt\\.re ", -1).length - 1);
	}

	@Test
	public void objectForwardRaisesItsAlert() throws Exception {
		// The forward names study S9 and peer9; the awaited alert line must contain both.
		Daemon.queue(name("fw", "class"), "cases.ObjectForward -s S9 -o none.dcm -H peer9");
		Daemon.await(() -> has(Queue.FAILED, ".jfw."), 10000);
		Daemon.await(() -> file("LOG_VAR", "drwatson.log").contains("fwd.peer9.S9.failed FAILED: Forwarding S9 to peer9\n"),
				5000);
	}

	@Test
	public void timeTypesWait() throws Exception {
		long t0 = System.currentTimeMillis();
		Daemon.queue(name("fu", "class_future_2"), TASK + "0 fu");
		// While waiting, the task sits in the future queue and has not run yet.
		Daemon.await(() -> has(Queue.FUTURE, ".jfu."), 5000);
		assertFalse(ResultTask.log().contains("run fu"));
		awaitLog("cleanup fu");
		// Elapsed time since queuing must be at least one second.
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
		// nothing runs: a delay task starts at once
		Daemon.queue(name("de", "class_delay_600"), TASK + "0 de");
		awaitLog("cleanup de");
		// a task runs: a delay task waits for its seconds
		Daemon.queue(name("lo", "class"), TASK + "0 lo 6000");
		awaitLog("run lo 0");
		long t1 = System.currentTimeMillis();
		Daemon.queue(name("dw", "class_delay_3"), TASK + "0 dw");
		Daemon.await(() -> has(Queue.DELAY, ".jdw."), 5000);
		awaitLog("cleanup dw");
		// dw is named for 3 seconds of delay, and the test requires at least 1.5 s to pass before
		// its cleanup.
		assertTrue(System.currentTimeMillis() - t1 >= 1500);
		// lo has not finished when dw does, so dw's wait was counted in seconds and did not last
		// until the running task ended.
		assertFalse(ResultTask.log().contains("cleanup lo"));
		awaitLog("cleanup lo");
	}

	@Test
	public void shellTaskAnswersEveryOption() throws Exception {
		Path script = Paths.get(Daemon.env("TMP"), "opt.sh"), out = Paths.get(Daemon.env("TMP"), "opt.out");
		// The script answers by TASK_MODE. In run mode it appends the job and its arguments to
		// opt.out, then sleeps 2 s. Cleanup appends its arguments. The resources, display,
		// duplicate and property modes print their answer to stdout.
		Files.writeString(script, "#!/bin/sh\n# taskd-modes\ncase $TASK_MODE in\n"
				+ "run) echo \"run $TASK_JOB $*\" >> " + out + "; sleep 2 ;;\n"
				+ "cleanup) echo \"cleanup $*\" >> " + out + " ;;\n"
				+ "resources) echo System.Shell ;;\ndisplay) echo Shell display ;;\n"
				+ "duplicate) echo shdup 3 ;;\nproperty) echo \"$TASK_PROPERTY-$1\" ;;\nesac\n");
		// The daemon runs the script file itself, so it must be executable.
		script.toFile().setExecutable(true);
		Daemon.queue(name("sh", "sh_future_2"), script + " a");
		Daemon.await(() -> has(Queue.FUTURE, ".jsh."), 5000);
		// s2 has the same script and argument, so its duplicate answer matches jsh's; the final
		// checks expect only one run line.
		Daemon.queue(name("s2", "sh"), script + " a"); // a duplicate of jsh: dropped
		String[] row = Daemon.rows("select STUDYUID, PEER from TASKQUEUE where JOBID='jsh'").get(0);
		// In property mode the script prints "$TASK_PROPERTY-$1". The values "1PST-a" and "1PPE-a"
		// therefore show that the daemon asked for 1PST and 1PPE with argument "a" and stored the
		// answers in STUDYUID and PEER.
		assertEquals("1PST-a 1PPE-a", row[0] + " " + row[1]);
		Daemon.await(() -> Taskd.infoCommand().contains("Shell display"), 10000);
		assertTrue(Taskd.infoCommand().contains("System.Shell"));
		Daemon.await(() -> file("TMP", "opt.out").contains("cleanup a\n"), 10000);
		// Exactly one run, by job jsh with argument "a", and one cleanup; a second run by s2 would
		// add lines here.
		assertEquals("run jsh a\ncleanup a\n", file("TMP", "opt.out"));
		assertTrue(Daemon.rows("select 1 from TASKQUEUE where JOBID in ('jsh','js2')").isEmpty());
	}
}
