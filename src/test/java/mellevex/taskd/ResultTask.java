/*
 * Test task driven by "rc id [ms]". Each run appends "run id retry" to a shared log, sleeps ms,
 * and returns a code derived from rc and the retry number. Cleanup appends "cleanup id". A
 * non-zero result yields an alert named "rt." plus the id. Tests wait on and read the log through
 * the static log() helpers, and every retry is asked for after a fixed 2 s.
 */
package mellevex.taskd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mellevex.util.DrWatson;

/**
 * Test task "ResultTask rc id [ms]": sleeps ms, returns rc (rc &gt; 0: 1 until retry rc, then 0),
 * logs its runs and cleanups to $TMP/results.log, alerts "rt.id" on a non-zero result.
 */
public class ResultTask extends IMScript {
	/**
	 * Resolved when the class loads, from the TMP environment variable.
	 */
	static final Path LOG = Paths.get(System.getenv("TMP"), "results.log");

	static void log(String line) {
		try {
			// Appends, creating the file if needed. Failures are rethrown unchecked.
			Files.writeString(LOG, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static String log() {
		try {
			// A missing or unreadable log reads as empty.
			return Files.exists(LOG) ? Files.readString(LOG) : "";
		} catch (IOException e) {
			return "";
		}
	}

	protected boolean parseArguments(String[] argv, Properties args) {
		// rc and id are required. Without them the arguments are rejected.
		if (argv == null || argv.length < 2)
			return false;
		args.setProperty("rc", argv[0]);
		args.setProperty("id", argv[1]);
		args.setProperty("ms", argv.length > 2 ? argv[2] : "0");
		return true;
	}

	protected int runCommand(Properties args, int retry, IMScriptContext context) {
		log("run " + args.getProperty("id") + " " + retry);
		try {
			Thread.sleep(Long.parseLong(args.getProperty("ms")));
		} catch (InterruptedException e) {
		}
		int rc = Integer.parseInt(args.getProperty("rc"));
		// e.g. rc 2 returns 1 at retry 0 and retry 1, then 0 at retry 2. An rc of 0 or below is
		// returned unchanged.
		return rc > 0 ? (retry < rc ? 1 : 0) : rc;
	}

	protected List<String> getResources(Properties args) {
		return new ArrayList<String>();
	}

	protected void cleanup(Properties args) {
		log("cleanup " + args.getProperty("id"));
	}

	protected DrWatson getWatsonMessage(Properties args, int retry, int rc) {
		// No alert for 0. Otherwise the alert carries the id and the code.
		return rc == 0 ? null : new DrWatson("rt." + args.getProperty("id"), 1, 0, "rc " + rc);
	}

	public int getRetrySec(int retry) {
		// The same 2 s wait before every retry.
		return 2;
	}
}
