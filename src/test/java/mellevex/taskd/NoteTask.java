/*
 * Task used by the facade and operator tests: its run always returns 0, and its cleanup appends
 * its id to a shared file, so a test can see which tasks got cleaned up.
 */
package mellevex.taskd;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Test task "NoteTask id": succeeds at once; its cleanup appends the id to $TMP/cleanup. */
public class NoteTask extends IMScript {
	/**
	 * Resolved when the class loads, from the TMP environment variable.
	 */
	static final Path CLEANUP = Paths.get(System.getenv("TMP"), "cleanup");

	protected boolean parseArguments(String[] argv, Properties args) {
		// Only the first argument is kept. Any further arguments are ignored.
		args.setProperty("id", argv[0]);
		return true;
	}

	protected int runCommand(Properties args, int retry, IMScriptContext context) {
		return 0;
	}

	protected List<String> getResources(Properties args) {
		return new ArrayList<String>();
	}

	protected void cleanup(Properties args) {
		try {
			// CREATE with APPEND lets lines from many tasks build up in one file. Their order
			// follows cleanup order, so readers compare them as a set.
			Files.writeString(CLEANUP, args.getProperty("id") + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
