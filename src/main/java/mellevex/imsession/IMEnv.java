package mellevex.imsession;

import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Configuration files and the database connection of the current thread.
 */
public class IMEnv extends IMEnvBase {
	public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";

	private static final ThreadLocal<Connection> s_db = new ThreadLocal<Connection>();
	private static final AtomicInteger s_connectionCount = new AtomicInteger();

	/** A value of a properties-style file (surrounding double quotes stripped), null when missing. */
	public static String getConfigProperty(String configFile, String key) {
		return getConfigProperty(configFile, key, null);
	}

	public static String getConfigProperty(String configFile, String key, String defaultValue) {
		return new DualPropsConfigReader(configFile, null).getProperty(key, defaultValue);
	}

	public static void debugLog(String msg) {
		Helper.DEBUG(msg);
	}

	/** The connection of this thread; a new one is opened when there is none or it is closed or invalid. */
	public static Connection getDB() throws SQLException {
		Connection db = s_db.get();
		if (db == null || db.isClosed() || !db.isValid(2)) {
			if (db != null) {
				try {
					db.close();
				} catch (SQLException e) {
				}
			}
			db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), getEnv("DB_PASSWORD"));
			s_connectionCount.incrementAndGet();
			s_db.set(db);
		}
		return db;
	}

	/** The number of connections opened so far. */
	public static int getConnectionCount() {
		return s_connectionCount.get();
	}
}
