package mellevex.util;

import java.util.Properties;

/**
 * String properties of the mellevex code.
 */
public class IMProperties extends Properties {
	private static final long serialVersionUID = 1L;
}
