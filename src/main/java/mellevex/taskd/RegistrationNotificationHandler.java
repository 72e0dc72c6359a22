/*
 * Finds the file names of one study's objects whose registration time is at or after a given
 * moment, and returns them with the study UID as a NewObjectsResult. A single shared instance
 * serves all callers, and each call takes its connection from IMEnv.getDB().
 */
package mellevex.taskd;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import com.erad.pacs.common.descriptors.taskd.NewObjectsResult;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

/** Answers which objects of a study were registered since a given time. */
public class RegistrationNotificationHandler {
	private static final RegistrationNotificationHandler instance = new RegistrationNotificationHandler();

	public static RegistrationNotificationHandler getInstance() {
		return instance;
	}

	/** The file names of the study's objects with REGTIME >= since, sorted; empty on error. */
	public NewObjectsResult getNewObjectsForStudy(String studyUid, GregorianCalendar since) {
		List<String> files = new ArrayList<String>();
		// The table name comes from the OBJECTTBL setting and is joined into the SQL, while the
		// study UID and the time are bound as parameters.
		try (PreparedStatement st = IMEnv.getDB().prepareStatement("select FNAME from " + IMEnvBase.getEnv("OBJECTTBL")
				+ " where STYIUID=? and REGTIME>=? order by FNAME")) {
			st.setString(1, studyUid);
			st.setTimestamp(2, new Timestamp(since.getTimeInMillis()));
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					files.add(rs.getString(1));
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("RegistrationNotificationHandler.getNewObjectsForStudy", studyUid + ": "
					+ Helper.throwable2String(e));
			// Rows read before a failure are dropped, so an error looks the same to the caller as
			// a study with no new objects.
			files.clear();
		}
		return new NewObjectsResult(studyUid, files);
	}
}
