package mellevex.types.date;

import mellevex.types.IMType;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date-time value stored in a date column and a time column.
 */
public class IMTypeDA_TM extends IMType {
	/**
	 * Parses "yyyyMMddHHmmss".
	 * Returns {"yyyy-MM-dd", "HH:mm:ss"}, or {"", ""} when the value is null or unparsable.
	 */
	public static String[] parseDateTime(String value) {
		if (value != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(value, pos);
			if (date != null && pos.getIndex() == value.length())
				return new String[] { new SimpleDateFormat("yyyy-MM-dd").format(date),
						new SimpleDateFormat("HH:mm:ss").format(date) };
		}
		return new String[] { "", "" };
	}
}
