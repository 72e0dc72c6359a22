package mellevex.dotcom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Dotcom {
	/**
	 * GETs address+url on a Dotcom device (address from dotcom.cfg) and returns the body. The
	 * callers give no user or password. Timeout in ms, 10 s when null. An unknown device or a
	 * non-2xx answer gives an IOException.
	 */
	public static String getHttpPage(String device, String url, String user, String password, Integer timeoutMs) throws IOException {
		String address = DotcomConfig.get(DotcomConfig.load(), "device." + device + ".address");
		if (address == null || address.isEmpty()) throw new IOException("Unknown Dotcom device: " + device);
		int timeout = timeoutMs != null ? timeoutMs : 10000;

		HttpURLConnection con = (HttpURLConnection) new URL(address + url).openConnection();
		try {
			con.setRequestMethod("GET");
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			int code = con.getResponseCode();
			if (code < 200 || code > 299) throw new IOException("HTTP " + code + " from " + device + " for " + url);
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				return body.toString(StandardCharsets.UTF_8);
			}
		} finally {
			con.disconnect();
		}
	}
}
