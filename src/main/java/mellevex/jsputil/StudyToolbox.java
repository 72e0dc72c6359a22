package mellevex.jsputil;

import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public class StudyToolbox {
	/**
	 * True when the study row has ISORDER=1; false on error or when there is no row.
	 */
	public static boolean isOrder(String study) {
		String sql = "select ISORDER from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			ps.setString(1, study);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) == 1;
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("StudyToolbox.isOrder", "Study " + study + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/**
	 * The value of the first element with this tag, read with dcmdump (UIDs as numbers); null when
	 * the tag is absent, empty or the file cannot be read.
	 */
	public static String getDICOMTag(String dicomFilePath, DicomTag tag) {
		RunCommandResult res = Helper.runCommandEx(
				new String[] { "dcmdump", "-Un", "+P", tag.toString(), dicomFilePath });
		if (res == null || res.getOutput() == null) return null;
		String out = res.getOutput();
		int start = out.indexOf('[');
		if (start == -1) return null;
		int end = out.indexOf(']', start + 1);
		if (end == -1) return null;
		return out.substring(start + 1, end);
	}

	/**
	 * The trimmed, non-empty lines of the file that do not start with '#'.
	 */
	public static Collection<String> readRulesFromFile(String path) throws IOException {
		List<String> rules = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(path))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			rules.add(line);
		}
		return rules;
	}

	/**
	 * Adds to result the names of the regular, non-hidden files of the study's DATA directory that
	 * match any rule, taken as a file-name glob ('*' and '?').
	 */
	public static void collectObjectsByRules(String study, Collection<String> rules, Set<String> result, Object unused) {
		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		if (studyDir == null || rules == null) return;
		List<Pattern> patterns = new ArrayList<Pattern>();
		for (String rule : rules) patterns.add(globToPattern(rule));
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(studyDir))) {
			for (Path path : ds) {
				if (!Files.isRegularFile(path) || Files.isHidden(path)) continue;
				String name = path.getFileName().toString();
				for (Pattern p : patterns) {
					if (p.matcher(name).matches()) {
						result.add(name);
						break;
					}
				}
			}
		} catch (IOException e) {
			Helper.ERRORLOG("StudyToolbox.collectObjectsByRules", "Study " + study + ": " + Helper.throwable2String(e));
		}
	}

	private static Pattern globToPattern(String glob) {
		StringBuilder re = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) re.append(Pattern.quote(literal.toString()));
				literal.setLength(0);
				re.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) re.append(Pattern.quote(literal.toString()));
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	/**
	 * PNAME and MODALITY of the study ("" when missing); never null.
	 */
	public static Properties getStudyDataForLogs(String study) {
		Properties prp = new Properties();
		prp.setProperty("PNAME", "");
		prp.setProperty("MODALITY", "");
		String sql = "select PNAME, MODALITY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			ps.setString(1, study);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					if (rs.getString(1) != null) prp.setProperty("PNAME", rs.getString(1));
					if (rs.getString(2) != null) prp.setProperty("MODALITY", rs.getString(2));
				}
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("StudyToolbox.getStudyDataForLogs", "Study " + study + ": " + Helper.throwable2String(e));
		}
		return prp;
	}
}
