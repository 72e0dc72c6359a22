package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Base class of the java task scripts. The daemon calls the String[] forms; they parse the
 * arguments with parseArguments and hand the Properties to the protected hooks.
 * <p>
 * Batches: a task whose resources include a "Batch.&lt;id&gt;" name belongs to that batch. Before
 * runCommand the batch is opened with batchOpen unless the thread already holds it open; it is
 * closed with batchClose on the same thread after the task, except on a TaskThread, which keeps it
 * open while the next task of the thread belongs to the same batch.
 */
public abstract class IMScript {

	/** The script properties reported by getAllProperties. */
	private static final String[] PROPERTY_KEYS = { "1PST", "1PPE", "1PNA", "1PID", "1ACC" };

	/** The batch the current thread holds open, or null. */
	private static final ThreadLocal<OpenBatch> s_openBatch = new ThreadLocal<OpenBatch>();

	/** Set on TaskThreads: batches stay open after a task until closeBatch is called. */
	private static final ThreadLocal<Boolean> s_keepBatches = new ThreadLocal<Boolean>();

	private static final class OpenBatch {
		final IMScript script;
		final Properties args;
		final int retry;
		final String key;

		OpenBatch(IMScript script, Properties args, int retry, String key) {
			this.script = script;
			this.args = args;
			this.retry = retry;
			this.key = key;
		}
	}

	public IMScript() {
	}

	/**
	 * Splits a command line at whitespace. Double quotes group text (they are removed); inside them
	 * {@code \"} and {@code \\} stand for {@code "} and {@code \}.
	 *
	 * @return the tokens, or null for a null line or an unbalanced quote
	 */
	public static Vector<String> parseCommandLine(String commandLine) {
		if (commandLine == null)
			return null;
		Vector<String> tokens = new Vector<String>();
		StringBuilder cur = new StringBuilder();
		boolean inToken = false;
		boolean inQuote = false;
		int n = commandLine.length();
		for (int i = 0; i < n; i++) {
			char c = commandLine.charAt(i);
			if (inQuote) {
				if (c == '\\' && i + 1 < n && (commandLine.charAt(i + 1) == '"' || commandLine.charAt(i + 1) == '\\'))
					cur.append(commandLine.charAt(++i));
				else if (c == '"')
					inQuote = false;
				else
					cur.append(c);
			} else if (c == '"') {
				inQuote = true;
				inToken = true;
			} else if (Character.isWhitespace(c)) {
				if (inToken) {
					tokens.add(cur.toString());
					cur.setLength(0);
					inToken = false;
				}
			} else {
				cur.append(c);
				inToken = true;
			}
		}
		if (inQuote)
			return null;
		if (inToken)
			tokens.add(cur.toString());
		return tokens;
	}

	/**
	 * The inverse of parseCommandLine: the class name followed by the arguments, an argument being
	 * quoted when it is empty or holds whitespace, {@code "} or {@code \}.
	 */
	public static String createCommandLine(String scriptClassName, String[] args) {
		StringBuilder line = new StringBuilder(scriptClassName);
		if (args != null) {
			for (String arg : args)
				line.append(' ').append(quote(arg == null ? "" : arg));
		}
		return line.toString();
	}

	private static String quote(String arg) {
		boolean needed = arg.isEmpty();
		for (int i = 0; i < arg.length() && !needed; i++) {
			char c = arg.charAt(i);
			needed = Character.isWhitespace(c) || c == '"' || c == '\\';
		}
		if (!needed)
			return arg;
		return "\"" + arg.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	// ---- hooks of the subclasses

	/** Fills prpArgs from argv; false means bad arguments. */
	protected abstract boolean parseArguments(String[] argv, Properties prpArgs);

	/** Runs the task: 0 ok, &gt;0 retry, &lt;0 final failure. */
	protected abstract int runCommand(Properties prpArgs, int retry, IMScriptContext context);

	protected abstract List<String> getResources(Properties args);

	protected String toPrintString(Properties args) {
		return getClass().getName() + " " + args;
	}

	protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
		return null;
	}

	protected String getDisplayName(Properties args) {
		return getClass().getSimpleName();
	}

	protected String getProperty(String property, Properties args) {
		return null;
	}

	protected void cleanup(Properties args) {
	}

	public TaskDuplicate getDuplicateID(Properties args) {
		return null;
	}

	/** Opens a batch on the calling thread: 0 ok, &gt;0 retry, &lt;0 final failure. */
	protected int batchOpen(Properties args, int retry) {
		return 0;
	}

	protected boolean batchClose(Properties args, int retry) {
		return true;
	}

	/** The delay in seconds before the given retry. */
	public int getRetrySec(int retry) {
		return 60;
	}

	// ---- forms called by the daemon

	private Properties parse(String[] argv) {
		Properties args = new Properties();
		parseArguments(argv, args);
		return args;
	}

	public IMProperties getAllProperties(String[] argv) {
		Properties args = parse(argv);
		IMProperties all = new IMProperties();
		for (String key : PROPERTY_KEYS) {
			String value = getProperty(key, args);
			if (value != null)
				all.setProperty(key, value);
		}
		return all;
	}

	public List<String> getResources(String[] argv) {
		return getResources(parse(argv));
	}

	public String getDisplayName(String[] argv) {
		return getDisplayName(parse(argv));
	}

	public TaskDuplicate getDuplicateID(String[] argv) {
		return getDuplicateID(parse(argv));
	}

	public void cleanup(String[] argv) {
		cleanup(parse(argv));
	}

	public void print(Writer out, String[] argv) throws IOException {
		out.write(toPrintString(parse(argv)) + "\n");
	}

	public DrWatson getWatsonMessage(String[] argv, int retry, int returnCode) {
		return getWatsonMessage(parse(argv), retry, returnCode);
	}

	/**
	 * Runs the task on the calling thread, opening and closing its batch around it.
	 *
	 * @return -1 for bad arguments, a non-zero batchOpen result, else the runCommand result
	 */
	public int run(String[] argv, int retry, String jobID, String subjobID) {
		Properties args = new Properties();
		if (!parseArguments(argv, args))
			return -1;
		IMScriptContext context = new IMScriptContext(jobID, subjobID);
		String key = null;
		List<String> resources = getResources(args);
		if (resources != null) {
			for (String res : resources) {
				if (res != null && res.startsWith("Batch.")) {
					key = res;
					break;
				}
			}
		}
		OpenBatch open = s_openBatch.get();
		if (open == null || open.script.getClass() != getClass() || key == null || !key.equals(open.key)) {
			closeBatch();
			int rc = batchOpen(args, retry);
			if (rc != 0)
				return rc;
			s_openBatch.set(new OpenBatch(this, args, retry, key));
		}
		try {
			return runCommand(args, retry, context);
		} finally {
			if (key == null || !Boolean.TRUE.equals(s_keepBatches.get()))
				closeBatch();
		}
	}

	/** Marks the calling thread as one that keeps batches open between tasks. */
	static void keepBatches() {
		s_keepBatches.set(Boolean.TRUE);
	}

	/** Closes the batch the calling thread holds open, if any. */
	static void closeBatch() {
		OpenBatch open = s_openBatch.get();
		if (open == null)
			return;
		s_openBatch.remove();
		try {
			open.script.batchClose(open.args, open.retry);
		} catch (Throwable t) {
			Helper.ERRORLOG("IMScript.closeBatch", "batch " + open.key + ": " + Helper.throwable2String(t));
		}
	}
}
