package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Texts from the classpath file messages.properties.
 */
public class LocalizedMessage {
	private static Properties s_messages = null;

	/** The text for key, or the key itself when there is none. */
	public static synchronized String getSimpleMessage(String key) {
		if (s_messages == null) {
			s_messages = new Properties();
			try (InputStream in = LocalizedMessage.class.getResourceAsStream("/messages.properties")) {
				if (in != null)
					s_messages.load(in);
			} catch (IOException e) {
				Helper.ERRORLOG("LocalizedMessage", "cannot read messages.properties: " + e);
			}
		}
		return s_messages.getProperty(key, key);
	}
}
