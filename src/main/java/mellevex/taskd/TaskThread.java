/*
 * Runs tasks on one worker thread until Taskd reports stopped. Each pass marks the task RUNNING in
 * the info collector and runs it as a Java script or a shell script. It then sends any alert the
 * script builds, runs cleanup on success, and asks Taskd.getNewObjectForTask for the next task
 * using the result and retry delay. m_taskObj is shared with Taskd through the synchronized getter
 * and reinit.
 */
package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/**
 * A worker that runs tasks one after another: after each task it asks Taskd for the next one.
 * Without one it sleeps until Taskd hands it a task (reinit + interrupt) or the daemon stops.
 * Batches of one script stay open between consecutive tasks of the same batch on this thread.
 */
public class TaskThread implements Runnable {
	Thread m_thread;
	private String m_name = "TaskThread";
	private TaskObject m_taskObj;

	public TaskThread(TaskObject taskObj) {
		m_taskObj = taskObj;
	}

	public synchronized TaskObject getTaskObj() {
		return m_taskObj;
	}

	public synchronized void reinit(TaskObject taskObj) {
		m_taskObj = taskObj;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
		if (m_thread != null)
			m_thread.setName(name);
	}

	public void run() {
		IMScript.keepBatches();
		while (!Taskd.isStopped()) {
			TaskObject task = getTaskObj();
			if (task == null) {
				IMScript.closeBatch();
				// Rechecks after closing the batch because reinit may have supplied a task
				// meanwhile; without this the thread would sleep with a task waiting.
				if (getTaskObj() != null)
					continue;
				try {
					Thread.sleep(Taskd.WORKINGTHREADSLEEP);
				} catch (InterruptedException e) {
				}
				continue;
			}
			try {
				Taskd.getInfoCollector().addTask(task, Queue.RUNNING);
			} catch (Exception e) {
				Helper.ERRORLOG("TaskThread", Helper.throwable2String(e));
			}
			int result;
			// Sixty seconds stays the retry delay for shell tasks and for Java tasks that throw
			// before getRetrySec is reached.
			int retrySec = 60;
			IMScript script = null;
			try {
				if (TaskObject.TYPE_JAVA.equals(task.getTaskType())) {
					script = Taskd.getScript(task.getTaskScriptClassName());
					result = script.run(task.getScriptArguments(), task.getTaskRetry(), task.getJobID(), task.getSubjobID());
					retrySec = script.getRetrySec(task.getTaskRetry());
				} else {
					RunCommandResult r = task.runShellscript("-R");
					result = r == null ? 1 : r.getExitCode();
				}
			} catch (Throwable t) {
				Helper.ERRORLOG("TaskThread", "task " + task.getActFileName() + ": " + Helper.throwable2String(t));
				// Any Throwable counts as a failed run with result 1, so the task still goes to
				// getNewObjectForTask instead of killing the thread.
				result = 1;
			}
			if (script != null) {
				try {
					DrWatson watson = script.getWatsonMessage(task.getScriptArguments(), task.getTaskRetry(), result);
					if (watson != null)
						watson.CheckAndSend();
				} catch (Throwable t) {
					Helper.ERRORLOG("TaskThread", "alert of " + task.getActFileName() + ": " + Helper.throwable2String(t));
				}
			}
			if (result == 0)
				task.runCleanup();
			TaskObject next;
			try {
				next = Taskd.getNewObjectForTask(task, result, retrySec);
			} catch (Throwable t) {
				Helper.ERRORLOG("TaskThread", "after " + task.getActFileName() + ": " + Helper.throwable2String(t));
				next = null;
			}
			// A null next task, one without a batch, or one of another batch closes the current
			// batch; only a next task of the same batch keeps it open.
			if (next == null || next.getBatchID() == null || !next.getBatchID().equals(task.getBatchID()))
				IMScript.closeBatch();
			reinit(next);
		}
		IMScript.closeBatch();
		Taskd.removeThread(getName());
	}
}
