package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * An alert message, sent once per id: "id message" is appended to $LOG_VAR/drwatson.log and the id
 * is recorded in $LOG_VAR/drwatson.sent.
 */
public class DrWatson {
	private static final Object s_lock = new Object();

	private final String m_id;
	private final String m_message;

	/** p2 and p3 are taken for the callers' form; they do not change the alert. */
	public DrWatson(String id, int p2, int p3, String message) {
		m_id = id;
		m_message = message;
	}

	public void CheckAndSend() {
		String logDir = IMEnvBase.getEnv("LOG_VAR");
		if (logDir == null) {
			Helper.ERRORLOG("DrWatson", m_id + " " + m_message);
			return;
		}
		synchronized (s_lock) {
			try {
				Files.createDirectories(Paths.get(logDir));
				Path sent = Paths.get(logDir, "drwatson.sent");
				if (Files.exists(sent) && Files.readAllLines(sent, StandardCharsets.UTF_8).contains(m_id))
					return;
				try (Writer out = new FileWriter(logDir + "/drwatson.log", true)) {
					out.write(m_id + " " + m_message + "\n");
				}
				try (Writer out = new FileWriter(sent.toString(), true)) {
					out.write(m_id + "\n");
				}
			} catch (IOException e) {
				Helper.ERRORLOG("DrWatson", "cannot send " + m_id + ": " + Helper.throwable2String(e));
			}
		}
	}
}
