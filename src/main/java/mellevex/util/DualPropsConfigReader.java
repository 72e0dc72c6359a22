package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a properties-style config file: the primary file when it exists, else the fallback.
 * Double quotes around values are stripped.
 */
public class DualPropsConfigReader {
	private final IMProperties m_props;

	public DualPropsConfigReader(String primaryFile, String fallbackFile) {
		IMProperties props = load(primaryFile);
		if (props == null)
			props = load(fallbackFile);
		m_props = props;
	}

	private static IMProperties load(String fileName) {
		if (fileName == null || !new File(fileName).isFile())
			return null;
		IMProperties props = new IMProperties();
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(in);
		} catch (IOException e) {
			Helper.ERRORLOG("DualPropsConfigReader", "cannot read " + fileName + ": " + e);
			return null;
		}
		for (String key : props.stringPropertyNames()) {
			String value = props.getProperty(key).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			props.setProperty(key, value);
		}
		return props;
	}

	public String getProperty(String key, String defaultValue) {
		if (m_props == null)
			return defaultValue;
		return m_props.getProperty(key, defaultValue);
	}

	/** The properties read, or null when neither file exists. */
	public IMProperties getProperties() {
		return m_props;
	}
}
