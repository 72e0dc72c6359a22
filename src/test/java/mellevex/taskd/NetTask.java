/*
 * Test task whose runs, ends, batch opens and batch closes are all appended to one shared list,
 * together with the id of the thread that did each. ResourcesTest uses it to check limits and
 * ordering. Command-line flags choose the task's resource, batch, sleep, duplicate id, batchOpen
 * result and peer. events() turns the raw thread ids into t0, t1, ... so tests can compare order
 * and thread sharing without knowing the real ids.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Test task: -n name, -r resource, -b batch, -s sleep ms, -d duplicate id, -o batchOpen result. Records
 * "open|close &lt;batch&gt; &lt;thread&gt;" and "run|end &lt;name&gt; &lt;thread&gt;" in EVENTS.
 */
public class NetTask extends IMNetScript {
	/**
	 * Shared by every NetTask instance in the VM. Iteration must hold its lock, as events() does.
	 */
	static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	static void event(String what, String name) {
		// Each entry is "what name threadId". A missing property gives the name "null".
		EVENTS.add(what + " " + name + " " + Thread.currentThread().getId());
	}

	@Override
	protected boolean parseArguments(String[] argv, Properties args) {
		// Reads "-x value" pairs with the dash dropped, e.g. "-n A -s 1500" gives n=A and s=1500.
		// An odd last element and a null argv add nothing.
		for (int i = 0; argv != null && i + 1 < argv.length; i += 2)
			args.setProperty(argv[i].substring(1), argv[i + 1]);
		return true;
	}

	@Override
	protected int runCommand(Properties args, int retry, IMScriptContext context) {
		event("run", args.getProperty("n"));
		try {
			// Sleep defaults to 0. An interrupt cuts the sleep short, and "end" is still recorded.
			Thread.sleep(Long.parseLong(args.getProperty("s", "0")));
		} catch (InterruptedException e) {
		}
		event("end", args.getProperty("n"));
		return 0;
	}

	@Override
	protected List<String> getResources(Properties args) {
		List<String> res = new ArrayList<String>();
		if (args.getProperty("r") != null)
			res.add(args.getProperty("r"));
		// A batch is asked for as a resource named "Batch." plus the batch name.
		if (args.getProperty("b") != null)
			res.add("Batch." + args.getProperty("b"));
		return res;
	}

	@Override
	public TaskDuplicate getDuplicateID(Properties args) {
		// No -d means no duplicate id. Tasks that share a -d value are the ones the daemon treats
		// as duplicates.
		return args.getProperty("d") == null ? null : new TaskDuplicate(args.getProperty("d"), 0);
	}

	@Override
	protected int batchOpen(Properties args, int retry) {
		event("open", args.getProperty("b"));
		// Defaults to 0. ResourcesTest passes -o -1 for a batch that must fail to open.
		return Integer.parseInt(args.getProperty("o", "0"));
	}

	@Override
	protected boolean batchClose(Properties args, int retry) {
		event("close", args.getProperty("b"));
		return true;
	}

	@Override
	protected String getPeer(Properties args) {
		// Null when no -p is given.
		return args.getProperty("p");
	}

	/** The events naming one of the given names, with the thread ids replaced by t0, t1, ... */
	static List<String> events(String... names) {
		// Threads are numbered in first-seen order, e.g. events on threads 41, 37, 41 become t0,
		// t1, t0. The filter is on the second field, which is the batch name for open/close and
		// the task name for run/end.
		List<String> out = new ArrayList<String>();
		List<String> threads = new ArrayList<String>();
		synchronized (EVENTS) {
			for (String e : EVENTS) {
				String[] p = e.split(" ");
				if (!Arrays.asList(names).contains(p[1]))
					continue;
				if (!threads.contains(p[2]))
					threads.add(p[2]);
				out.add(p[0] + " " + p[1] + " t" + threads.indexOf(p[2]));
			}
		}
		return out;
	}
}
