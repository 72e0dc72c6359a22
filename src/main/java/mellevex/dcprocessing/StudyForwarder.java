package mellevex.dcprocessing;

import java.io.File;
import java.io.IOException;

public class StudyForwarder {
	/**
	 * True the first time a study is forwarded to a host: creates the marker
	 * <studyDir>/.info/fwdlog.<hostid> and returns true; false when it already exists.
	 */
	public static boolean needLog(String studyDir, String hostid) throws IOException {
		File marker = new File(studyDir + "/.info/fwdlog." + hostid);
		marker.getParentFile().mkdirs();
		return marker.createNewFile();
	}
}
