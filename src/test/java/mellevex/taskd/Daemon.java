package mellevex.taskd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test fixture: a fresh environment (the folders of surefire's environment, the shipped default
 * configuration, empty tables), the daemon started through Taskd.main, and the ways to talk to it.
 */
public class Daemon {
	static final String[] DIRS = { "CONF", "TMP", "LOG_VAR", "DATA_REPOSITORY", "CACHE_REPOSITORY",
			"PROCESSED_REPOSITORY", "STUDY_DATA", "LOCK_VAR", "ARCHIVE_VAR" };
	static final String[] TABLES = { "TASKQUEUE", "REFCOUNT", "STUDIES", "OBJECTS", "REPORTS", "TARGETS",
			"DEVICECATS", "TASKS", "JOBS", "SUBJOBS" };
	static final int PORT = Integer.parseInt(System.getenv("JAVA_SERVER_PORT"));
	static Process process;

	public static String env(String name) {
		return System.getenv(name);
	}

	public static void reset() throws Exception {
		Path root = Paths.get(env("CONF")).getParent();
		if (Files.exists(root))
			try (Stream<Path> walk = Files.walk(root)) {
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		for (String d : DIRS)
			Files.createDirectories(Paths.get(env(d)));
		Files.createDirectories(Paths.get(env("TASKD_VAR"), "unscheduled"));
		Files.createDirectories(Paths.get(env("DICOM_VAR"), "devices"));
		for (String f : new String[] { "resources.cfg", "priorities.cfg", "tasklimits.conf", "dotcom.cfg", "modules.xml" })
			Files.copy(Paths.get(env("TASKD_HOME"), f), Paths.get(env("CONF"), f));
		Path modules = Paths.get("/home/medsrv/var/conf/modules.xml");
		Files.createDirectories(modules.getParent());
		if (!Files.exists(modules))
			Files.copy(Paths.get(env("TASKD_HOME"), "modules.xml"), modules);
		for (String t : TABLES)
			sql("delete from " + t);
	}

	/** Starts the daemon in this VM, as the start script does with its own VM. */
	public static void start() throws Exception {
		reset();
		launch();
	}

	/** Starts the daemon in this VM on the environment as it is. */
	public static void launch() {
		Thread t = new Thread(() -> Taskd.main(new String[0]), "Taskd.main");
		t.setDaemon(true);
		t.start();
		awaitPing();
	}

	/** Starts the daemon in a VM of its own. */
	public static Process startProcess() throws Exception {
		reset();
		process = new ProcessBuilder("java", "-Djava.rmi.server.hostname=127.0.0.1", "-cp",
				System.getProperty("java.class.path"), "mellevex.taskd.Taskd").inheritIO().start();
		awaitPing();
		return process;
	}

	static void awaitPing() {
		await(() -> {
			try {
				return "OK".equals(send("ping"));
			} catch (IOException e) {
				return false;
			}
		}, 30000);
	}

	/** Sends one line on the control port and gives the first line of the answer. */
	public static String send(String line) throws IOException {
		try (Socket s = new Socket("localhost", PORT)) {
			new PrintWriter(s.getOutputStream(), true).println(line);
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	/** Queues a task the way the daemon takes it: written whole, then shown in the unscheduled folder. */
	public static void queue(String name, String content) throws IOException {
		Path dir = Paths.get(env("TASKD_VAR"), "unscheduled");
		Path tmp = dir.resolve("." + name);
		Files.writeString(tmp, content);
		Files.move(tmp, dir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}

	/** A task name of the form Taskd reads, for job "j&lt;id&gt;", subjob 0. */
	public static String name(String id, String type) {
		return "0500.20260101000000.j" + id + ".S0.T20260101000000" + id + ".R0000." + type;
	}

	public static List<String> names(Queue queue) throws SQLException {
		List<String> names = new ArrayList<String>();
		for (String[] row : rows("select TASKNAME from TASKQUEUE where QUEUE=? order by TASKNAME", queue.getName()))
			names.add(row[0]);
		return names;
	}

	public static Connection db() throws SQLException {
		return DriverManager.getConnection(env("DB_URL"), env("DB_USER"), env("DB_PASSWORD"));
	}

	public static int sql(String sql, Object... params) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	public static List<String[]> rows(String sql, Object... params) throws SQLException {
		List<String[]> rows = new ArrayList<String[]>();
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ResultSet rs = ps.executeQuery();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				String[] row = new String[n];
				for (int i = 0; i < n; i++)
					row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	/** Waits until the condition holds; fails the test after the time-out. */
	public static void await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached in " + millis + " ms");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static boolean empty(Queue queue) {
		try {
			return names(queue).isEmpty();
		} catch (SQLException e) {
			return false;
		}
	}
}
