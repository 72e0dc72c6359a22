/*
 * Runs tasks end to end through one daemon that is started once for the class. Each test queues a
 * task by name and content with Daemon.queue. It then polls with Daemon.await, up to ten seconds,
 * until the task shows up in a queue, leaves one, or writes a file that the test checks.
 */
package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** A queued task is taken into the database, run on a task thread and removed when it succeeds. */
public class DaemonTest {
	@BeforeClass
	public static void start() throws Exception {
		Daemon.start();
	}

	@Test
	public void javaTaskRunsFromTheQueueAndLeavesIt() throws Exception {
		String name = Daemon.name("1", "class");
		Daemon.queue(name, "mellevex.taskd.TestTask -i 1 -p 5\n#1JNA=test");
		Daemon.await(() -> {
			try {
				// Daemon.names can throw while the daemon is still writing, so an exception counts
				// as "not yet" and the polling goes on.
				return Daemon.names(Queue.SCHEDULED).contains(name);
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		// The task is removed when it succeeds, so an empty SCHEDULED queue is how success is
		// observed.
		Daemon.await(() -> Daemon.empty(Queue.SCHEDULED), 10000);
		assertTrue(Files.list(Paths.get(Daemon.env("TASKD_VAR"), "unscheduled")).count() == 0);
	}

	@Test
	public void badlyNamedTaskGoesToFailedAndTheLoopGoesOn() throws Exception {
		// "bad" lacks the dotted form that Daemon.name builds, and the test expects it to end up
		// in FAILED rather than stop the daemon.
		Daemon.queue("bad", "mellevex.taskd.TestTask -i 4 -p 5");
		Daemon.await(() -> {
			try {
				return Daemon.names(Queue.FAILED).contains("bad");
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		Path out = Paths.get(Daemon.env("TMP"), "after-bad.out");
		Path script = Paths.get(Daemon.env("TMP"), "after-bad.sh");
		// The marker is touched only by a task queued after the bad one, so its existence shows
		// that the queue loop kept going.
		Files.writeString(script, "#!/bin/sh\ntouch " + out + "\n");
		script.toFile().setExecutable(true);
		Daemon.queue(Daemon.name("5", "sh"), script.toString());
		Daemon.await(() -> Files.exists(out), 10000);
	}

	@Test
	public void shellTaskRunsThroughRunshellcmd() throws Exception {
		Path out = Paths.get(Daemon.env("TMP"), "sh.out");
		Path script = Paths.get(Daemon.env("TMP"), "task.sh");
		Files.writeString(script, "#!/bin/sh\necho \"$TASK_MODE $TASK_JOB $*\" > " + out + "\n");
		script.toFile().setExecutable(true);
		// The quotes keep "b c" as one argument, and the script's $* prints it back as "a b c".
		Daemon.queue(Daemon.name("2", "sh"), script + " a \"b c\"");
		Daemon.await(() -> Files.exists(out), 10000);
		Daemon.await(() -> Daemon.empty(Queue.SCHEDULED), 10000);
		// Expected "run j2 a b c": the mode is "run", the job is j2 for a name built from id "2",
		// then the three arguments.
		assertEquals("run j2 a b c", Files.readString(out).trim());
	}
}
