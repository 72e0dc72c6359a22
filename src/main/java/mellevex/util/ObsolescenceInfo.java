package mellevex.util;

import mellevex.exception.IMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Obsolete studies and objects, as marked in the study's ".info" folder.
 */
public class ObsolescenceInfo {

	/** True when "<study dir>/.info/obsolete" exists. */
	public static boolean isStudyObsolete(String study) {
		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		return studyDir != null && new File(studyDir + "/.info/obsolete").exists();
	}

	/**
	 * True when the file's name is a line of "<study dir>/.info/obsolete.objects". Throws when the
	 * file is not DICOM (no "DICM" at offset 128).
	 */
	public static boolean isDicomFileObsolete(String study, String objectFilePath) throws Exception {
		byte[] head;
		try (InputStream in = new FileInputStream(objectFilePath)) {
			head = in.readNBytes(132);
		}
		if (head.length < 132 || !"DICM".equals(new String(head, 128, 4, StandardCharsets.US_ASCII)))
			throw new IMException("Not a DICOM file: " + objectFilePath);
		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		if (studyDir == null)
			return false;
		Path list = Paths.get(studyDir, ".info", "obsolete.objects");
		if (!Files.exists(list))
			return false;
		String name = new File(objectFilePath).getName();
		for (String line : Files.readAllLines(list, StandardCharsets.UTF_8))
			if (line.trim().equals(name))
				return true;
		return false;
	}
}
