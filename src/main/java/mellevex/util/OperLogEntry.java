package mellevex.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * An operator log line: "OPERLOG <level> <action> FIELD=value ...".
 */
public class OperLogEntry {
	public enum LEVEL { OBJECT, STUDY }

	public enum FIELD { USER, FNAME, STUDY, PNAME, MODALITY, HOST, MESSAGE }

	private LEVEL m_level;
	private final String m_action;
	private final Map<FIELD, String> m_fields = new EnumMap<FIELD, String>(FIELD.class);

	public OperLogEntry(LEVEL level, String action) {
		m_level = level;
		m_action = action;
	}

	public void setField(FIELD field, String value) {
		if (value == null)
			m_fields.remove(field);
		else
			m_fields.put(field, value);
	}

	public void setLevel(LEVEL level) {
		m_level = level;
	}

	/** Writes the entry as one line through logger. The first parameter is not used. */
	public void log(Object unused, Syslog logger, int severity) {
		StringBuilder line = new StringBuilder("OPERLOG " + m_level + " " + m_action);
		for (Map.Entry<FIELD, String> field : m_fields.entrySet())
			line.append(' ').append(field.getKey()).append('=').append(field.getValue());
		logger.syslog(severity, line.toString());
	}
}
