/*
 * Builds one timestamped line per call and appends it to the facility's file under LOG_VAR,
 * creating that folder first; without LOG_VAR, or when the write fails, the line goes to stderr
 * instead.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;

/**
 * Stand-in for the system log: appends "<ISO time> <ident>[<severity>]: <message>" to
 * $LOG_VAR/<facility>.log, or prints it to stderr when LOG_VAR is unset.
 */
public class Syslog {
	/**
	 * One lock shared by every instance, so appends from different threads of this VM do not
	 * interleave.
	 */
	private static final Object s_lock = new Object();

	private final String m_ident;
	private final String m_facility;

	/**
	 * option is not used; a null facility writes to user.log.
	 */
	public Syslog(String ident, int option, String facility) {
		m_ident = ident;
		m_facility = facility == null ? "user" : facility;
	}

	public void syslog(int severity, String message) {
		String line = OffsetDateTime.now() + " " + m_ident + "[" + severity + "]: " + message;
		String logDir = IMEnvBase.getEnv("LOG_VAR");
		if (logDir == null) {
			System.err.println(line);
			return;
		}
		synchronized (s_lock) {
			try {
				Files.createDirectories(Paths.get(logDir));
				try (Writer out = new FileWriter(logDir + "/" + m_facility + ".log", true)) {
					out.write(line + "\n");
				}
			} catch (IOException e) {
				System.err.println(line + " (log write failed: " + e + ")");
			}
		}
	}
}
