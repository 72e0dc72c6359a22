// Stand-in for the outside library com.erad.pacs: matches field values against user filters (globs).
package com.erad.pacs.app.broker.table;

import java.util.regex.Pattern;

import com.erad.pacs.common.descriptors.usermanager.Session;

public class FieldManager {
	/**
	 * True when the filter is null or empty, else when the value matches the filter as a
	 * case-insensitive glob ('*' any sequence, '?' one character). A null value never matches.
	 */
	public boolean isMatching(Session session, String field, String filter, String value, boolean exact) {
		if (filter == null || filter.isEmpty())
			return true;
		if (value == null)
			return false;
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : filter.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else
				literal.append(c);
		}
		if (literal.length() > 0)
			regex.append(Pattern.quote(literal.toString()));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
				.matcher(value).matches();
	}
}
