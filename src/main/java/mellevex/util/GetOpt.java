package mellevex.util;

/**
 * POSIX-style getopt over a String[]. A letter followed by ':' in the option string takes an
 * argument, either attached ("-sVALUE") or as the next element ("-s VALUE"). Parsing stops at the
 * first non-option or after "--".
 */
public class GetOpt {
	private final String[] m_argv;
	private final String m_optString;
	private int m_index = 0;
	private int m_charPos = 0; // position in m_argv[m_index]; 0 = at the start of a new element
	private String m_argument = null;
	private int m_error = 0;

	public GetOpt(String[] argv, String optString) {
		m_argv = argv;
		m_optString = optString;
	}

	/** The next option letter, "?" for an unknown option or a missing argument, null at the end. */
	public String getNextOption() {
		m_argument = null;
		if (m_charPos == 0) {
			if (m_argv == null || m_index >= m_argv.length)
				return null;
			String arg = m_argv[m_index];
			if (arg == null || arg.length() < 2 || arg.charAt(0) != '-')
				return null;
			if ("--".equals(arg)) {
				m_index++;
				return null;
			}
			m_charPos = 1;
		}
		String arg = m_argv[m_index];
		char c = arg.charAt(m_charPos++);
		boolean lastInElement = m_charPos >= arg.length();
		int pos = m_optString.indexOf(c);
		if (c == ':' || pos < 0) {
			m_error++;
			if (lastInElement)
				nextElement(1);
			return "?";
		}
		if (pos + 1 < m_optString.length() && m_optString.charAt(pos + 1) == ':') {
			if (!lastInElement) {
				m_argument = arg.substring(m_charPos);
				nextElement(1);
			} else if (m_index + 1 < m_argv.length) {
				m_argument = m_argv[m_index + 1];
				nextElement(2);
			} else {
				m_error++;
				nextElement(1);
				return "?";
			}
		} else if (lastInElement) {
			nextElement(1);
		}
		return String.valueOf(c);
	}

	private void nextElement(int n) {
		m_index += n;
		m_charPos = 0;
	}

	/** The argument of the last option, or null. */
	public String getArgument() {
		return m_argument;
	}

	/** Non-zero after an unknown option or a missing argument. */
	public int getError() {
		return m_error;
	}
}
