package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Sends a study's patient attributes (PNAME, PID, ACCNO from the study table) to a Dotcom
 * neighbour, so that it knows them before objects arrive.
 */
public class StudyAttributes {
	public enum CheckResult { OK, FAILED }

	private final String study;
	private final String hostid;

	/** The context and store state are part of the callers' shape; they are not needed here. */
	public StudyAttributes(String study, String hostid, IMScriptContext context, StoreState storestate) {
		this.study = study;
		this.hostid = hostid;
	}

	/**
	 * GETs /dotcom/setStudyAttributes.jsp on the host. OK when it answers 2xx, FAILED otherwise.
	 * The two flags are accepted for the callers' shape and not used. A database error gives an
	 * IMException.
	 */
	public CheckResult setAttributes(boolean p1, boolean p2) throws IMException {
		String pname = "", pid = "", accno = "";
		String sql = "select PNAME, PID, ACCNO from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			ps.setString(1, study);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					pname = nz(rs.getString(1));
					pid = nz(rs.getString(2));
					accno = nz(rs.getString(3));
				}
			}
		} catch (SQLException e) {
			throw new IMException("Study attributes of " + study + " could not be read", e);
		}

		String url = "/dotcom/setStudyAttributes.jsp?study=" + enc(study) + "&PNAME=" + enc(pname)
				+ "&PID=" + enc(pid) + "&ACCNO=" + enc(accno);
		try {
			Dotcom.getHttpPage(hostid, url, null, null, null);
			return CheckResult.OK;
		} catch (IOException e) {
			Helper.ERRORLOG("StudyAttributes.setAttributes", "Host " + hostid + ", study " + study + ": " + e.getMessage());
			return CheckResult.FAILED;
		}
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
