package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;

public class StudySynchronizer {
	/**
	 * Queues "<cases>.SyncStudy -s "<study>"" (with -f when force) as a child task of the context.
	 */
	public static void startTask(IMScriptContext context, String study, boolean force) {
		String cases = IMEnvBase.getEnv("CASES_HOME");
		int pos = cases.lastIndexOf('/');
		if (pos != -1) cases = cases.substring(pos + 1);
		context.createChildTask("SYNC_STUDY", cases + ".SyncStudy -s \"" + study + "\"" + (force ? " -f" : ""), "class");
	}
}
