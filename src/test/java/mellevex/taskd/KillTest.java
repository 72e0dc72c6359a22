package mellevex.taskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** "kill" on the control port stops the daemon in its own VM once its running task is done. */
public class KillTest {
	static Process daemon;

	@BeforeClass
	public static void start() throws Exception {
		daemon = Daemon.startProcess();
	}

	@Test
	public void killLetsTheRunningTaskFinishAndExitsZero() throws Exception {
		Daemon.queue(Daemon.name("1", "class"), ControlPortTest.CODE + " -w 1500");
		Daemon.await(() -> {
			try {
				return ControlPortTest.talk("info", "exit").size() == 2;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		Daemon.send("kill");
		assertTrue(daemon.waitFor(15, TimeUnit.SECONDS));
		assertEquals(0, daemon.exitValue());
		assertTrue(Daemon.empty(Queue.SCHEDULED));
	}
}
