package mellevex.util;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reference counts per (TYPE, ID, OWNER) in the table REFCOUNT. When the last reference on
 * (TYPE, ID) goes, the release task "<cases>.On<X>Released -t TYPE -e RELEASED -i ID" is queued.
 */
public class ReferenceCounter {

	/** Adds owner with count 1 unless it already holds a reference. */
	public static synchronized void createReference(String type, String id, String owner) throws IMException {
		try {
			update("insert ignore into REFCOUNT (TYPE, ID, OWNER, CNT) values (?, ?, ?, 1)", type, id, owner);
		} catch (SQLException e) {
			throw new IMException("createReference " + type + " " + id + " " + owner + " failed", e);
		}
	}

	/** Increments the owner's count, adding it when absent. */
	public static synchronized void addReference(String type, String id, String owner) throws IMException {
		try {
			update("insert into REFCOUNT (TYPE, ID, OWNER, CNT) values (?, ?, ?, 1) on duplicate key update CNT=CNT+1",
					type, id, owner);
		} catch (SQLException e) {
			throw new IMException("addReference " + type + " " + id + " " + owner + " failed", e);
		}
	}

	/** Decrements the owner's count; false when the owner held nothing or on error. */
	public static synchronized boolean removeReference(String type, String id, String owner) {
		try {
			if (update("update REFCOUNT set CNT=CNT-1 where TYPE=? and ID=? and OWNER=? and CNT>0", type, id, owner) == 0)
				return false;
			update("delete from REFCOUNT where TYPE=? and ID=? and CNT<=0", type, id);
			int left;
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) from REFCOUNT where TYPE=? and ID=?")) {
				ps.setString(1, type);
				ps.setString(2, id);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					left = rs.getInt(1);
				}
			}
			if (left == 0)
				queueRelease(type, id);
			return true;
		} catch (SQLException | IOException e) {
			Helper.ERRORLOG("ReferenceCounter.removeReference", type + " " + id + " " + owner + ": "
					+ Helper.throwable2String(e));
			return false;
		}
	}

	private static void queueRelease(String type, String id) throws IOException {
		String handler;
		if ("OBJECTFILE".equals(type))
			handler = "OnObjectFileReleased";
		else if ("STUDYDIR".equals(type))
			handler = "OnStudydirReleased";
		else if ("STUDYDB".equals(type))
			handler = "OnStudyDbReleased";
		else {
			Helper.ERRORLOG("ReferenceCounter", "no release task for type " + type + " (" + id + ")");
			return;
		}
		String command = Helper.convertPathForJavaTask(IMEnvBase.getEnv("CASES_HOME")) + "." + handler
				+ " -t " + type + " -e RELEASED -i " + id;
		CreateTaskFile.queueTask("RELEASE_" + type, command, "class", null, null, null, null, 0);
	}

	private static int update(String sql, String... values) throws SQLException {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}
}
