package mellevex.dcprocessing;

import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends DICOM objects to peer devices with dcmtk's storescu. A send process is opened per key
 * (the forwarding thread) for one peer, whose AE title, host and port come from the device table.
 */
public class SendMan {
	public enum ResultCode {
		SEND_OK(0), SEND_OK_APPLY(0), SEND_OK_SOPLIST(0), SEND_NODEVICE(-2), SEND_REFUSED(1), SEND_BROKEN(2), SEND_FAILED(3);

		private final int exitCode;

		ResultCode(int exitCode) {
			this.exitCode = exitCode;
		}

		public int getExitCode() {
			return exitCode;
		}
	}

	public static class SendResult {
		private final ResultCode code;
		private final String message;

		public SendResult(ResultCode code, String message) {
			this.code = code;
			this.message = message;
		}

		public boolean isGood() {
			return code.getExitCode() == 0;
		}

		public ResultCode getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}
	}

	/** A peer and its device row (null values when the peer is not in the device table). */
	private static class Process {
		final String peer;
		final boolean hasDevice;
		final String aet;
		final String host;
		final String port;

		Process(String peer, boolean hasDevice, String aet, String host, String port) {
			this.peer = peer;
			this.hasDevice = hasDevice;
			this.aet = aet;
			this.host = host;
			this.port = port;
		}
	}

	private final String workDir;
	private final Map<String, Process> processes = new ConcurrentHashMap<String, Process>();

	public SendMan(String workDir) {
		this.workDir = workDir;
		new File(workDir).mkdirs();
	}

	/** Looks up the peer's device row and keeps it under procId; false only on an SQL error. */
	public boolean createProcess(String procId, String peer) {
		String sql = "select AET, HOST, PORT from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?";
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
			ps.setString(1, peer);
			try (ResultSet rs = ps.executeQuery()) {
				Process proc = rs.next()
						? new Process(peer, true, rs.getString(1), rs.getString(2), rs.getString(3))
						: new Process(peer, false, null, null, null);
				processes.put(procId, proc);
				return true;
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("SendMan.createProcess", "Device " + peer + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	public void deleteProcess(String procId) {
		processes.remove(procId);
	}

	/**
	 * Sends objectFile to the peer of procId. A PbR given in pbrFile (see readEdits)
	 * is applied to a copy of the object before it is sent; a PbR sent as its own object has
	 * nothing to transfer. With skipTsConversion only the file's own presentation contexts are
	 * proposed. jobId has no place in a C-STORE and is not sent.
	 */
	public SendResult sendObject(String procId, String objectFile, String pbrFile, String jobId, boolean skipTsConversion) {
		Process proc = processes.get(procId);
		if (proc == null) return new SendResult(ResultCode.SEND_FAILED, "no send process");
		if (!proc.hasDevice) return new SendResult(ResultCode.SEND_NODEVICE, "device " + proc.peer + " not found");

		// A PbR carries edits for the other objects; it is not sent itself.
		if (pbrFile != null && pbrFile.equals(objectFile)) return new SendResult(ResultCode.SEND_OK_APPLY, null);

		String sopClasses = IMEnv.getConfigProperty(
				IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + proc.peer + ".cfg", "SOP_CLASSES");
		if (sopClasses != null && !sopClasses.trim().isEmpty()) {
			String sopClass = StudyToolbox.getDICOMTag(objectFile, new DicomTag(0x0008, 0x0016));
			boolean listed = false;
			for (String uid : sopClasses.split(",")) {
				if (uid.trim().equals(sopClass)) listed = true;
			}
			if (!listed) return new SendResult(ResultCode.SEND_OK_SOPLIST, null);
		}

		if (pbrFile == null) return store(proc, objectFile, skipTsConversion, ResultCode.SEND_OK);

		String copy = workDir + "/" + procId + "-" + new File(objectFile).getName();
		try {
			Files.copy(Paths.get(objectFile), Paths.get(copy), StandardCopyOption.REPLACE_EXISTING);
			List<String> cmd = new ArrayList<String>(Arrays.asList("dcmodify", "-nb"));
			for (String line : readEdits(pbrFile)) {
				line = line.trim();
				if (line.isEmpty()) continue;
				cmd.add("-i");
				cmd.add(line);
			}
			if (cmd.size() > 2) {
				cmd.add(copy);
				RunCommandResult res = Helper.runCommandEx(cmd.toArray(new String[0]));
				if (res == null) return new SendResult(ResultCode.SEND_FAILED, "dcmodify could not be started");
				if (res.getExitCode() != 0) return new SendResult(ResultCode.SEND_FAILED, res.getError());
			}
			return store(proc, copy, skipTsConversion, ResultCode.SEND_OK_APPLY);
		} catch (IOException e) {
			return new SendResult(ResultCode.SEND_FAILED, "PbR " + pbrFile + " could not be applied: " + e.getMessage());
		} finally {
			new File(copy).delete();
		}
	}

	/**
	 * The edits of a PbR as lines "(gggg,eeee)=value". A PbR object is DICOM (ObjectForward parses
	 * every object it sends): it holds the new values as its own data set attributes, its SOP Class
	 * and Instance UIDs excepted.
	 */
	private static List<String> readEdits(String pbrFile) throws IOException {
		RunCommandResult res = Helper.runCommandEx(new String[] { "dcmdump", "-q", "-Un", "+L", pbrFile });
		if (res == null || res.getExitCode() != 0 || res.getOutput() == null) throw new IOException("not a DICOM PbR");
		List<String> edits = new ArrayList<String>();
		Matcher m = Pattern.compile("^\\(([0-9a-f]{4}),([0-9a-f]{4})\\) [A-Z]{2} \\[(.*)\\] +#", Pattern.MULTILINE).matcher(res.getOutput());
		while (m.find()) {
			String tag = m.group(1) + "," + m.group(2);
			if (!m.group(1).equals("0002") && !tag.equals("0008,0016") && !tag.equals("0008,0018"))
				edits.add("(" + tag + ")=" + m.group(3));
		}
		return edits;
	}

	/** Runs storescu and maps its outcome to a result. */
	private SendResult store(Process proc, String file, boolean skipTsConversion, ResultCode okCode) {
		List<String> cmd = new ArrayList<String>();
		cmd.add("storescu");
		if (proc.aet != null) {
			cmd.add("-aec");
			cmd.add(proc.aet);
		}
		// -x= proposes all uncompressed syntaxes beside the file's own (storescu converts when
		// needed); -R proposes only the contexts the file requires.
		cmd.add(skipTsConversion ? "-R" : "-x=");
		cmd.add(proc.host);
		cmd.add(proc.port);
		cmd.add(file);
		RunCommandResult res = Helper.runCommandEx(cmd.toArray(new String[0]));
		if (res == null) return new SendResult(ResultCode.SEND_FAILED, "storescu could not be started");
		if (res.getExitCode() == 0) return new SendResult(okCode, null);

		String text = (res.getOutput() != null ? res.getOutput() + "\n" : "") + (res.getError() != null ? res.getError() : "");
		String message = res.getError() != null ? res.getError() : res.getOutput();
		if (text.contains("Association Aborted") || text.contains("Peer aborted"))
			return new SendResult(ResultCode.SEND_BROKEN, message);
		if (text.contains("Association Rejected") || text.contains("Association Request Failed"))
			return new SendResult(ResultCode.SEND_REFUSED, message);
		return new SendResult(ResultCode.SEND_FAILED, message);
	}
}
