/*
 * Recounts a study's rows in the object table and writes that count into the study's row of the
 * study table, using a single update with a subquery.
 */
package mellevex.dicom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RegisterDicomFile {
	/**
	 * Sets the study's object count from the object table. SQL errors are logged.
	 */
	public static void updateStudyOnObjectTable(String study) {
		String sql = "update " + IMEnvBase.getEnv("STUDYTBL") + " set NUMOBJ=(select count(*) from "
				+ IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=?) where STYIUID=?";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			// The same UID fills both placeholders: the first picks the object rows to count, the
			// second the study row to update, so a study with no objects gets 0.
			ps.setString(1, study);
			ps.setString(2, study);
			ps.executeUpdate();
		} catch (SQLException e) {
			Helper.ERRORLOG("RegisterDicomFile.updateStudyOnObjectTable",
					"Study " + study + ": " + Helper.throwable2String(e));
		}
	}
}
