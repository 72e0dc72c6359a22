package cases;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.ReferenceCounter;

import java.io.IOException;

/**
 * Starts ObjectForward tasks for objects of a study.
 */
public class DcAutoForward {
	/**
	 * Queues an ObjectForward of study/fname to hostid as a FORWARD_OBJECT child task, carrying
	 * the PbR file when given. It first adds the object file references that ObjectForward.cleanup
	 * removes: "forward_<hostid>" on the object and "fwd_<fname>_<hostid>" on the PbR.
	 */
	public static void startForwardToDev(IMScriptContext context, String study, String fname, String file,
			String priorityDelta, String hostid, String user, boolean edit) throws IOException {
		try {
			ReferenceCounter.addReference("OBJECTFILE", study + "/" + fname, "forward_" + hostid);
			if (file != null) ReferenceCounter.addReference("OBJECTFILE", study + "/" + file, "fwd_" + fname + "_" + hostid);
		} catch (IMException e) {
			throw new IOException("References for forwarding " + study + "/" + fname + " to " + hostid + " could not be added", e);
		}

		String cases = IMEnvBase.getEnv("CASES_HOME");
		int pos = cases.lastIndexOf('/');
		if (pos != -1) cases = cases.substring(pos + 1);

		String cmd = cases + ".ObjectForward -s \"" + study + "\" -o \"" + fname + "\" -H \"" + hostid + "\"";
		if (file != null) cmd += " -r \"" + file + "\"";
		if (user != null) cmd += " -u \"" + user + "\"";
		if (edit) cmd += " -E";
		context.createChildTask("FORWARD_OBJECT", cmd, "class", priorityDelta);
	}
}
