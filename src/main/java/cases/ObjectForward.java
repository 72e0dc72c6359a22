/*
 * Forwards one DICOM object of a study to a peer device through a send manager shared by all
 * threads. parseArguments turns the command line into properties. batchOpen creates the shared
 * SendMan and a send process keyed by the current thread id. runCommand checks the request and
 * updates the study's store state and references. It then sends the object and, depending on the
 * outcome, logs it, resends the rest of the study or starts a commitment child task. batchClose
 * deletes the thread's process, and cleanup releases per-object references. s_sendManager is only
 * created in batchOpen, so runCommand and batchClose rely on a successful batchOpen on the same
 * thread.
 */
package cases;

import mellevex.dcprocessing.SendMan;
import mellevex.dcprocessing.StudyForwarder;
import mellevex.dicom.DicomTag;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.DrWatson;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.ObsolescenceInfo;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class ObjectForward extends IMNetScript {

	/**
	 * Operation-log entries from createLogEntry go here: failures at level 3 and successes at
	 * level 6.
	 */
	static Syslog operLogger =
			new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	/**
	 * Diagnostic messages go here, including the numbered "#1".."#5" progress traces that
	 * runCommand writes at level 7.
	 */
	static Syslog genLogger =
			new Syslog("ObjectForward", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	/**
	 * Shared by every task thread; runCommand and batchClose use it without a null check.
	 */
	static SendMan s_sendManager = null;

	/**
	 * runCommand calls this before it can create the COMMITMENT_SENDER child task.
	 */
	static void setChildIDs(IMScriptContext context) {
		context.setChildID("COMMITMENT_SENDER", 1);
		context.setChildID("FORWARD_OBJECT", 2);
	}

	/**
	 * Synchronized so that threads opening batches at the same time end up sharing a single
	 * instance rooted at TMP/sendman.
	 */
	static synchronized boolean checkAndCreateSendMan() {
		if (s_sendManager != null) return true;
		s_sendManager = new SendMan(IMEnvBase.getEnv("TMP") + "/sendman");
		return s_sendManager != null;
	}

	@Override
	protected boolean parseArguments(String[] argv, Properties prpArgs) {
		if (argv == null) return false;
		boolean bReturn = true;
		try {
			GetOpt go = new GetOpt(argv, "s:o:H:u:i:m:C:t:r:E");
			String opt = null;
			while (null != (opt = go.getNextOption())) {
				if ("s".equals(opt)) prpArgs.setProperty("study", go.getArgument());
				else if ("o".equals(opt)) prpArgs.setProperty("file", go.getArgument());
				else if ("H".equals(opt)) prpArgs.setProperty("hostid", go.getArgument());
				else if ("r".equals(opt)) prpArgs.setProperty("pbrFile", go.getArgument());
				else if ("u".equals(opt)) prpArgs.setProperty("user", go.getArgument());
				else if ("i".equals(opt)) prpArgs.setProperty("drWatsonId", go.getArgument());
				else if ("m".equals(opt)) prpArgs.setProperty("drWatsonMessage", go.getArgument());
				else if ("C".equals(opt)) prpArgs.setProperty("commitHost", go.getArgument());
				else if ("E".equals(opt)) prpArgs.setProperty("hasEditChanges", "true");
				else bReturn = false;
			}
			if (0 != go.getError()) bReturn = false;
		} catch (Throwable th) {
			bReturn = false;
		}
		return bReturn;
	}

	@Override
	protected String getPeer(Properties args) {
		// The peer is the target host id; getResources and batchOpen both key on it.
		return args.getProperty("hostid");
	}

	@Override
	protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {
		String study = prpArgs.getProperty("study");
		String file = prpArgs.getProperty("file");
		String hostid = prpArgs.getProperty("hostid");
		String pbrFile = prpArgs.getProperty("pbrFile");
		String user = prpArgs.getProperty("user");
		String commitHost = prpArgs.getProperty("commitHost");
		boolean hasEditChanges = "true".equals(prpArgs.getProperty("hasEditChanges"));

		// Missing arguments return -3 before any operation-log entry is written.
		if (study == null || file == null || hostid == null) {
			genLogger.syslog(3,
					"Missing arguments: [" + study + "/" + file + "/" + hostid + "]");
			return -3;
		}
		setChildIDs(context);

		//Forwarding a nuked/obsoleted study/file is not treated as a failure.
		boolean isNonOrderpbR = file.startsWith("PbR.") && ! StudyToolbox.isOrder(study);
		boolean obsoletePbR = false;
		if (ObsolescenceInfo.isStudyObsolete(study)) {
			if (isNonOrderpbR) {
				obsoletePbR = true; //No log message
			} else {
				genLogger.syslog(3, "The study "+study+" is nuked/obsoleted");
				return 0;
			}
		}

		genLogger.syslog(7,
				"Object Forward "+study+" "+file+" "+hostid+" #1");

		DotcomDevice selfDevice = null;
		try {
			// The self device is needed later to find the study parent and to test whether the
			// peer is a child or parent.
			selfDevice = DotcomConfig.selfDevice();
		} catch(IMException imEx) {
			genLogger.syslog(3,
					"Dotcom Configuration contains no information on current device");
			return 1;
		}

		String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
		String objectFile = studyDir + "/" + file;
		File dicomFile = new File(objectFile);
		// A missing file returns -1, which getWatsonMessage reports as a final failure.
		if (! dicomFile.exists()) {
			createLogEntry(study, file, hostid, user, false,"The dicom file does not exist");
			return -1;
		}
		// Orders are not forwarded to the external archive
		if (StudyToolbox.isOrder(study)) {
			// An order is skipped only when the archive is external and the target is exactly the
			// configured ExternalStore.
			boolean hasExternalArchive =
					"external".equals(IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "Archive"));
			String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");
			if (hasExternalArchive && hostid.equals(externalStore)) {
				createLogEntry(study, file, hostid, user, false,
						"Reject forwarding order to external archive");
				return 0;
			}
		}

		try {
			// The file-level check is skipped once a PbR is already known to be obsolete. A parse
			// error returns 1.
			if (! obsoletePbR && ObsolescenceInfo.isDicomFileObsolete(study, objectFile)) {
				if (isNonOrderpbR) {
					obsoletePbR = true; //No log message
				} else {
					genLogger.syslog(3,
							"The object " + study+"/"+file + " is invalidated");
					return 0;
				}
			}
		} catch(Exception e) {
			genLogger.syslog(3, "The DICOM object "+study+"/"+file+
					" could not be parsed: "+Helper.throwable2String(e));
			return 1;
		}

		StoreState storestate = new StoreState(study);
		String studyParent = null;

		genLogger.syslog(7,
				"Object Forward "+study+" "+file+" "+hostid+" #2");

		boolean needPassTaskInfo = false;
		try {
			storestate.load();

			// studyParent decides below whether the object is locked for commitment and whether a
			// commitment is sent.
			studyParent = storestate.getNextToStudyTop(selfDevice);

			// Only child and parent peers get the staging bookkeeping, the study attributes and
			// the job id in the send.
			if (selfDevice.isChild(hostid) || selfDevice.isParent(hostid)) {
				needPassTaskInfo = true;

				String[] dotcomDevices = storestate.getDotcomDevices();
				boolean isOwnerStaged = false;

				if (dotcomDevices != null) {
					for (int i = 0; i < dotcomDevices.length; i++) {
						if (hostid.equals(dotcomDevices[i])) {
							isOwnerStaged = true;
							break;
						}
					}
				}

				// The first forward to a peer not yet in the dotcom device list records it with
				// "--setstaged". A non-parent peer also gets a "child_" STUDYDIR reference.
				if (! isOwnerStaged) {
					Vector<String> modStorestate = new Vector<String>();
					modStorestate.add("--setstaged");
					modStorestate.add(hostid);
					storestate.setMode(1);
					storestate.modify(modStorestate);

					if (!hostid.equals(studyParent)) {
						ReferenceCounter.createReference("STUDYDIR", study, "child_" + hostid);
					}
				}

				StudyAttributes studyAttributes = new StudyAttributes(study, hostid, context, storestate);
				// Any result other than OK aborts with 1, so the object is not sent.
				if (studyAttributes.setAttributes(false, false) != StudyAttributes.CheckResult.OK) {
					genLogger.syslog(3,
							"Setting study attributes for " + study + " on the target device (" + hostid + ") failed");
					return 1;
				}
			}

			// A failed send removes this commit_ reference again.
			if (hostid.equals(studyParent)) {
				/*
				 * If destination is parent, then lock the object file until
				 * commitment is accepted.
				 */
				ReferenceCounter.addReference("OBJECTFILE", study+"/"+file, "commit_"+hostid);
			}
		} catch(IMException imEx) {
			genLogger.syslog(3, "IMException caught when loading storestate.rec file for "+study);
			return 1;
		}

		String fullPbRPath = null;
		genLogger.syslog(7,
				"Object Forward "+study+" "+file+" "+hostid+" #3");

		// An explicit -r file is resolved inside the study directory; otherwise a PbR object is
		// its own PbR path, and any other object has none.
		if (pbrFile != null) {
			fullPbRPath = studyDir + "/" + pbrFile;
		} else if (file.startsWith("PbR.")) {
			fullPbRPath = objectFile;
		}

		// This flag file is unique per study, file and host. Its existence is passed to
		// sendObject, it is created after a SEND_BROKEN result and it is deleted after a good
		// send.
		File fwdFallback = new File(IMEnvBase.getEnv("TMP")+"/fwdfallback-"+study+"-"+file+"-"+hostid);

		// The thread id must match the key batchOpen used in createProcess.
		String procId = Long.toString(Thread.currentThread().getId());
		SendMan.SendResult result =
				s_sendManager.sendObject(procId, objectFile, fullPbRPath,
						needPassTaskInfo && context != null ? context.getJobId() : null,
						fwdFallback.exists());
		
		genLogger.syslog(7,
				"Object Forward "+study+" "+file+" "+hostid+" #4");

		// On failure the commit lock is released first. SEND_NODEVICE is logged and ends with 0.
		// Every other failure returns the code's exit code.
		if (!result.isGood()) {
			genLogger.syslog(7,
					"Object Forward "+study+" "+file+" "+hostid+" #RESULT is error");
			if (hostid.equals(studyParent)) {
				ReferenceCounter.removeReference("OBJECTFILE", study+"/"+file, "commit_"+hostid);
			}
			if (result.getCode() == SendMan.ResultCode.SEND_NODEVICE) {
				createLogEntry(study, file, hostid, user, false, "Device was not found in the devices table");
				return 0;
			}
			String errMsg = result.getMessage();
			if (result.getCode() == SendMan.ResultCode.SEND_BROKEN) {
				try {
					fwdFallback.createNewFile();
					// A null message becomes "(skip TS conversion at next attempt)", and "timeout"
					// becomes "timeout (skip TS conversion at next attempt)".
					if (errMsg == null) errMsg = "";
					else errMsg += " ";
					errMsg += "(skip TS conversion at next attempt)";
				} catch (IOException e) {
					Helper.ERRORLOG("Flag file "+fwdFallback.getAbsolutePath()+" could not be created");
				}
			}
			createLogEntry(study, file, hostid, user, false, errMsg);
			return result.getCode().getExitCode();
		} else if (result.getMessage() != null) {
			createLogEntry(study, file, hostid, user, false, result.getMessage());
		}

		if (result.isGood() && fwdFallback.exists()) fwdFallback.delete();

		genLogger.syslog(7,
				"Object Forward "+study+" "+file+" "+hostid+" #5");

		/*
		 * On edit changes, resend the other objects of the study
		 * to apply the changes.
		 */
		if (hasEditChanges && result.getCode() == SendMan.ResultCode.SEND_OK_APPLY) {
			// checks if this host is external store
			String externalStore = IMEnv.getConfigProperty(IMEnv.ARCHIVE_CONF, "ExternalStore");
			//check for high priority
			String dPriority = StudyToolbox.getDICOMTag(studyDir + "/" + file, new DicomTag(0x0032, 0x000c));
			// Only the exact value "HIGH" counts as high priority.
			boolean isHighPriority = "HIGH".equals(dPriority);

			String priorityDelta = null;
			// The external store takes precedence over high priority; otherwise priorityDelta
			// stays null.
			if (hostid.equals(externalStore)) priorityDelta = "DELTA_FORWARD_OBJECT_EXTERNAL";
			else if (isHighPriority) priorityDelta = "DELTA_FORWARD_OBJECT_HIGH";

			Collection<String> rules = null;
			try {
				// An unreadable rules file leaves rules null, so every other object is resent.
				rules = StudyToolbox.readRulesFromFile(studyDir + "/.info/fwdrules." + hostid);
			} catch(IOException e) {}

			TreeSet<String> ruleObjects = null;
			// Resending is limited to rule-selected objects only when rules exist and do not
			// contain "study".
			if (rules != null && ! rules.contains("study")) {
				ruleObjects = new TreeSet<String> ();
				StudyToolbox.collectObjectsByRules(study, rules, ruleObjects, null);
			}

			try (DirectoryStream<Path> ds = Helper.getDirectoryStream(studyDir)) {
				if (ds != null) {
					for (Path path : ds) {
						// Directories, hidden files, the triggering file itself and objects
						// outside the rule selection are skipped.
						if (Files.isDirectory(path) || Files.isHidden(path)) continue;
						String fname = path.getFileName().toString();
						if (file.equals(fname)) continue;
						if (ruleObjects != null && ! ruleObjects.contains(fname)) continue;
	
						// Each remaining object is queued for forwarding to the same host with the
						// chosen priority delta.
						DcAutoForward.startForwardToDev(context, study, fname, file, priorityDelta, hostid, null, false);
					}
				}
			} catch (IOException ioe) {
				Helper.ERRORLOG("ObjectForward",
						"Forward all objects to autoforward devices for Edit changes was not successful. [" + ioe.getMessage() + "]");
				ioe.printStackTrace();
			}

			createLogEntry(study, file, hostid, user, true, "Resends entire study to apply edit changes");
			// Returns here without the commitment step and without the SOP-list log entry below.
			return 0;
		}

		if (commitHost != null) {

			genLogger.syslog(7,
					"Object Forward "+study+" "+file+" "+hostid+" #Send Commitment");

			/*
			 * Send commitment if the hostid we forward the object to is the study
			 * parent, or if the external archive is the commit host.
			 */
			boolean sendCommitment = false;
			// The external-archive branch reads archive.cfg under ARCHIVE_VAR, not
			// IMEnv.ARCHIVE_CONF.
			if (hostid.equals(studyParent)) {
				sendCommitment = true;
			} else {
				if ("external".equals(IMEnv.getConfigProperty(
						IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg", "Archive"))) {
					sendCommitment = hostid.equals(IMEnv.getConfigProperty(
							IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg", "ExternalStore"));
				}
			}

			if (sendCommitment) {
				String casesStr = IMEnvBase.getEnv("CASES_HOME");
				// The class prefix is the last path segment of CASES_HOME; for example
				// "/a/b/cases" gives "cases.CommitmentSender -f -s ...".
				int pos = casesStr.lastIndexOf('/');
				if (pos != -1) casesStr = casesStr.substring(pos + 1);

				String taskCmd =
					casesStr+".CommitmentSender -f -s \""+study+"\" "+
						"-o \""+file+"\" -H \""+commitHost+"\"";
				// context is used here without a null check.
				context.createChildTask("COMMITMENT_SENDER", taskCmd, "class");
			}
		}

		String logMessage = null;
		// An object outside the SOP class list still counts as success, with an explanatory
		// message.
		if (result.getCode() == SendMan.ResultCode.SEND_OK_SOPLIST) {
			logMessage = "Not sent due to object is not in the SOP class list";
		}
		createLogEntry(study, file, hostid, user, true, logMessage);
		return 0;
	}

	/**
	 * Always writes an object-level entry. It repeats the same entry at study level when
	 * StudyForwarder.needLog says so. A null user is logged as "unknown", and an IOException skips
	 * the study-level entry.
	 */
	void createLogEntry(String study, String file, String hostid, String user, boolean isOK, String message) {

		Properties logPrp = StudyToolbox.getStudyDataForLogs(study);

		user = user == null ? "unknown" : user;

		OperLogEntry logEntry = new OperLogEntry(OperLogEntry.LEVEL.OBJECT, "fwd");
		logEntry.setField(OperLogEntry.FIELD.USER, user);
		logEntry.setField(OperLogEntry.FIELD.FNAME, file);
		logEntry.setField(OperLogEntry.FIELD.STUDY, study);
		logEntry.setField(OperLogEntry.FIELD.PNAME, logPrp.getProperty("PNAME"));
		logEntry.setField(OperLogEntry.FIELD.MODALITY, logPrp.getProperty("MODALITY"));
		logEntry.setField(OperLogEntry.FIELD.HOST, hostid);
		if (message != null) logEntry.setField(OperLogEntry.FIELD.MESSAGE, message);

		if (isOK) logEntry.log(null, operLogger, 6);
		else logEntry.log(null, operLogger, 3);

		// Log also at the study level if necessary
		boolean logNeeded = false;
		try {
			String studyDir = RepositoryHandler.getLocation(RepositoryHandler.DATA, study);
			if (studyDir != null) logNeeded = StudyForwarder.needLog(studyDir, hostid);
		} catch (IOException e) {}

		if (logNeeded) {
			logEntry.setLevel(OperLogEntry.LEVEL.STUDY);

			if (isOK) logEntry.log(null, operLogger, 6);
			else logEntry.log(null, operLogger, 3);
		}
	}

	@Override
	protected void cleanup(Properties args) {
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		String hostid = args.getProperty("hostid");
		String pbrFile = args.getProperty("pbrFile");

		if (study == null || file == null || hostid == null) return;

		ReferenceCounter.removeReference("OBJECTFILE", study+"/"+file, "forward_"+hostid);
		if (pbrFile != null) {
			ReferenceCounter.removeReference("OBJECTFILE", study+"/"+pbrFile, "fwd_"+file+"_"+hostid);
		}

		if ("external".equals(IMEnv.getConfigProperty(
				IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive")) &&
			hostid.equals(IMEnv.getConfigProperty(
					IMEnvBase.getEnv("ARCHIVE_VAR")+"/archive.cfg", "ExternalStore"))) {
			ReferenceCounter.removeReference("OBJECTFILE", study + "/" + file, "commit_dev_" + hostid);
		}
	}

	@Override
	protected String toPrintString(Properties args) {
		String study = args.getProperty("study");
		String file = args.getProperty("file");
		String hostid = args.getProperty("hostid");
		String pbrFile = args.getProperty("pbrFile");
		String user = args.getProperty("user");

		// Example: "Forward DICOM file S/F to H [user: null]"; a missing user prints as null,
		// unlike createLogEntry.
		StringBuffer printString =
				new StringBuffer("Forward DICOM file " + study + "/" + file +
						" to " + hostid + " [user: " + user + "]");
		if (pbrFile != null) printString.append(" [PbR: " + pbrFile + "]");

		return printString.toString();
	}

	@Override
	protected DrWatson getWatsonMessage(Properties args, int retry, int returnCode) {
		String study = args.getProperty("study");
		String hostid = args.getProperty("hostid");

		// Supplied -i and -m values override the default id and message.
		String id = args.getProperty("drWatsonId", "fwd." + hostid + "." + study);
		String message = args.getProperty("drWatsonMessage", "Forwarding " + study + " to " + hostid);

		if (returnCode == -1)
			return new DrWatson(id + ".failed", 1, 0, "FAILED: " + message);

		// Reports on retry 0, 10, 20 and so on. For example, code 1 on retry 20 gives id
		// "fwd.H.S.20", while retry 7 returns null.
		if (returnCode > 0 && retry % 10 == 0) {
			return new DrWatson(id + "." + retry, 1, 0, "ERROR: " + message + " [Retry #" + retry + "]");
		}
		return null;
	}

	@Override
	protected String getDisplayName(Properties args) {
		return "Forwards DICOM object to peer";
	}

	@Override
	protected String getProperty(String property, Properties args) {
		// Returns the study or peer for these two keys, with fallback text; other keys go to the
		// base class.
		if ("1PST".equals(property)) return args.getProperty("study", "Unknown study");
		if ("1PPE".equals(property)) return args.getProperty("hostid", "Unknown peer");
		return super.getProperty(property, args);
	}

	@Override
	protected List<String> getResources(Properties args) {
		ArrayList<String> resources = new ArrayList<String>();

		String device = getPeer(args);
		// Every task locks the peer's DICOM device resource. The batch resource decides whether
		// forwards to that peer share a batch.
		resources.add("System.NET.Devices:" + device + ".DICOM");
		IMEnv.debugLog("ObjectForward KEEP_ALIVE_BETWEEN_STUDIES setting for " + device + " is " +
				IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + device + ".cfg",
						"KEEP_ALIVE_BETWEEN_STUDIES", "true"));

		// KEEP_ALIVE_BETWEEN_STUDIES defaults to "true", giving one batch per device. Otherwise
		// the batch is per device and study with dots replaced: device "ct1" and study "1.2.3"
		// give "Batch.ForwardTo_ct1_1_2_3".
		if ("true".equals(IMEnv.getConfigProperty(
				IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + device + ".cfg",
				"KEEP_ALIVE_BETWEEN_STUDIES", "true"))) {
			IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_" + device + "]");
			resources.add("Batch.ForwardTo_" + device);
		} else {
			IMEnv.debugLog("ObjectForward BATCH RESOURCE: [Batch.ForwardTo_" + device + "_" + args.getProperty("study") + "]");
			resources.add("Batch.ForwardTo_" + device + "_" +
					args.getProperty("study", "unknown").replace(".", "_"));
		}

		return resources;
	}

	@Override
	protected boolean batchClose(Properties args, int retry) {
		// Removes the process that batchOpen created for this thread.
		s_sendManager.deleteProcess(Long.toString(Thread.currentThread().getId()));
		return true;
	}

	@Override
	protected int batchOpen(Properties args, int retry) {
		// Returns 1 when the send manager fails or the peer is down, -1 for a null peer, and
		// otherwise 0 or 1 from createProcess.
		if (! checkAndCreateSendMan()) {
			genLogger.syslog(3, "Send Manager could not be started");
			return 1;
		}

		String peer = getPeer(args);
		if (peer == null) {
			genLogger.syslog(3, "Peer is null");
			return -1;
		}

		if (isPeerDown(peer)) return 1;
		return s_sendManager.createProcess(Long.toString(Thread.currentThread().getId()), peer) ? 0 : 1;
	}
}
