package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The Dotcom hierarchy from $CONF/dotcom.cfg: self=<id>, device.<id>.address=http://host:port,
 * device.<id>.parent=<id>, parentDbOnly=true|false. The file is read on each call.
 */
public class DotcomConfig {
	/** The configured device hierarchy as seen from the device named by "self". */
	public static DotcomDevice selfDevice() throws IMException {
		Properties cfg;
		try {
			cfg = load();
		} catch (IOException e) {
			throw new IMException("Dotcom configuration could not be read: " + e.getMessage());
		}
		String self = get(cfg, "self");
		if (self == null || self.isEmpty()) throw new IMException("Dotcom configuration names no self device");
		return new DotcomDevice(self, cfg);
	}

	/** True when parentDbOnly=true; false when it is not set or the file cannot be read. */
	public static boolean isParentDbOnly() {
		try {
			return "true".equals(get(load(), "parentDbOnly"));
		} catch (IOException e) {
			return false;
		}
	}

	static Properties load() throws IOException {
		Properties cfg = new Properties();
		try (InputStream in = new FileInputStream(IMEnvBase.getEnv("CONF") + "/dotcom.cfg")) {
			cfg.load(in);
		}
		return cfg;
	}

	/** The trimmed value without surrounding double quotes, or null. */
	static String get(Properties cfg, String key) {
		String v = cfg.getProperty(key);
		if (v == null) return null;
		v = v.trim();
		if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
		return v;
	}
}
