package mellevex.taskd;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A script that talks to a peer device listed in the target table.
 */
public abstract class IMNetScript extends IMScript {

	private static final int CONNECT_TIMEOUT_MS = 3000;

	/** The id of the peer device of the task. */
	protected abstract String getPeer(Properties args);

	/**
	 * @return true when the peer's row in TARGETTBL names a host and port that do not accept a TCP
	 *         connection within 3 s; false when it does, or when the peer is unknown or the lookup
	 *         fails
	 */
	protected boolean isPeerDown(String peer) {
		String host;
		int port;
		try (PreparedStatement st = IMEnv.getDB().prepareStatement(
				"SELECT HOST, PORT FROM " + IMEnvBase.getEnv("TARGETTBL") + " WHERE ID=?")) {
			st.setString(1, peer);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next())
					return false;
				host = rs.getString(1);
				port = rs.getInt(2);
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("IMNetScript.isPeerDown", "lookup of " + peer + ": " + Helper.throwable2String(e));
			return false;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			return false;
		} catch (Exception e) {
			Helper.DEBUG("IMNetScript.isPeerDown", peer + " (" + host + ":" + port + ") is down: " + e);
			return true;
		}
	}
}
