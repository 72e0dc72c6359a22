package mellevex.util;

import java.util.NoSuchElementException;

/**
 * Splits a text at a separator char, returning empty tokens too: n separators give n+1 tokens.
 */
public class IMStringTokenizer {
	private final String m_text;
	private final char m_separator;
	private int m_pos; // start of the next token, -1 when there is none

	public IMStringTokenizer(String text, char separator) {
		m_text = text;
		m_separator = separator;
		m_pos = text == null ? -1 : 0;
	}

	public boolean hasMoreTokens() {
		return m_pos >= 0;
	}

	public String nextToken() {
		if (m_pos < 0)
			throw new NoSuchElementException();
		int end = m_text.indexOf(m_separator, m_pos);
		String token;
		if (end < 0) {
			token = m_text.substring(m_pos);
			m_pos = -1;
		} else {
			token = m_text.substring(m_pos, end);
			m_pos = end + 1;
		}
		return token;
	}
}
