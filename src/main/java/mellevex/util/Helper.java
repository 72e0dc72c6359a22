package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Static utilities: logging, files, processes and string encoding.
 */
public class Helper {

	/** Prints to stdout when the environment variable TASKD_DEBUG is "true". */
	public static void DEBUG(String msg) {
		if ("true".equals(IMEnvBase.getEnv("TASKD_DEBUG")))
			System.out.println(msg);
	}

	public static void DEBUG(String where, String msg) {
		DEBUG(where + ": " + msg);
	}

	public static void ERRORLOG(String msg) {
		System.err.println(msg);
	}

	public static void ERRORLOG(String where, String msg) {
		ERRORLOG(where + ": " + msg);
	}

	public static void INFOLOG(String msg) {
		System.err.println(msg);
	}

	/** The stack trace of t as a String. */
	public static String throwable2String(Throwable t) {
		if (t == null)
			return "null";
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Arrays as Arrays.toString, Throwables as their stack trace, anything else as String.valueOf. */
	public static String toString(Object o) {
		if (o instanceof Object[])
			return Arrays.toString((Object[]) o);
		if (o instanceof Throwable)
			return throwable2String((Throwable) o);
		return String.valueOf(o);
	}

	public static void defaultCatch(Throwable t) {
		ERRORLOG("defaultCatch", throwable2String(t));
	}

	/** The entries of dir, or null when dir does not exist. */
	public static DirectoryStream<Path> getDirectoryStream(String dir) throws IOException {
		if (dir == null || !Files.isDirectory(Paths.get(dir)))
			return null;
		return Files.newDirectoryStream(Paths.get(dir));
	}

	/** Deletes dir and everything below it; true when it is gone (or was absent). */
	public static boolean removeDirectoryRecursively(String dir) {
		if (dir == null)
			return true;
		Path root = Paths.get(dir);
		if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS))
			return true;
		try (Stream<Path> walk = Files.walk(root)) {
			for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				Files.deleteIfExists(p);
		} catch (IOException | RuntimeException e) {
			ERRORLOG("Helper.removeDirectoryRecursively", dir + ": " + throwable2String(e));
		}
		return !Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS);
	}

	/** Moves every entry of fromDir into toDir (created when missing). */
	public static boolean renameAllFiles(String fromDir, String toDir) throws IOException {
		Path to = Paths.get(toDir);
		Files.createDirectories(to);
		Path from = Paths.get(fromDir);
		if (!Files.isDirectory(from))
			return true;
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(from)) {
			for (Path entry : entries)
				Files.move(entry, to.resolve(entry.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		}
		return true;
	}

	/**
	 * Runs cmd and waits for it. Output and error are stdout and stderr without trailing newlines,
	 * null when empty. Returns null when the process cannot be started.
	 */
	public static RunCommandResult runCommandEx(String[] cmd) {
		Process process;
		try {
			process = new ProcessBuilder(cmd).start();
		} catch (IOException | RuntimeException e) {
			ERRORLOG("Helper.runCommandEx", "cannot start " + Arrays.toString(cmd) + ": " + throwable2String(e));
			return null;
		}
		StringBuilder error = new StringBuilder();
		Thread errReader = new Thread(() -> error.append(readAll(process.getErrorStream())));
		errReader.start();
		String output = readAll(process.getInputStream());
		try {
			int exitCode = process.waitFor();
			errReader.join();
			return new RunCommandResult(exitCode, trimOutput(output), trimOutput(error.toString()));
		} catch (InterruptedException e) {
			process.destroy();
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static String readAll(InputStream in) {
		try (InputStream is = in) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	private static String trimOutput(String s) {
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r'))
			end--;
		return end == 0 ? null : s.substring(0, end);
	}

	/** Doubles single quotes and backslashes. */
	public static String sqlEncode(String s) {
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "''");
	}

	public static String URLEncodeUTF8(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The java package named by a cases folder: its last path segment ("/a/b/cases" gives "cases"). */
	public static String convertPathForJavaTask(String path) {
		if (path == null)
			return null;
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static void writeTextFile(String path, String content) throws IOException {
		Files.writeString(Paths.get(path), content, StandardCharsets.UTF_8);
	}
}
