package mellevex.taskd;

import mellevex.util.Helper;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Finds a waiting task with the same duplicate id as a new task. A Collapsible script merges the
 * waiting task into the new one; otherwise the new task is dropped.
 */
public class DuplicateHandler {

	public DuplicateHandler() {
	}

	/**
	 * @return 0 = drop the new task (a duplicate waits already), 2 = the waiting duplicate was
	 *         removed and its arguments merged into the new task, 1 = no duplicate
	 */
	public int checkTaskObject(TaskObject taskObj)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		try {
			taskObj.createDuplicateID();
		} catch (Throwable t) {
			return 1;
		}
		TaskDuplicate dup = taskObj.getDuplicate();
		if (dup == null || dup.getDuplicateID() == null || dup.getDuplicateID().isEmpty())
			return 1;
		String id = dup.getDuplicateID();
		Collapsible collapsible = null;
		if (TaskObject.TYPE_JAVA.equals(taskObj.getTaskType())) {
			IMScript script = Taskd.getScript(taskObj.getTaskScriptClassName());
			if (script instanceof Collapsible)
				collapsible = (Collapsible) script;
		}

		TaskObject found = null;
		Queue queue = Queue.SCHEDULED;
		synchronized (Taskd.m_scheduledTrees) {
			for (TreeSet<TaskObject> tree : Taskd.m_scheduledTrees) {
				found = find(tree, taskObj, id);
				if (found != null)
					break;
			}
			if (found != null && collapsible != null)
				Taskd.deleteFromScheduled(found);
		}
		if (found == null) {
			queue = Queue.RETRY;
			found = findIn(Taskd.m_retryTree, taskObj, id, collapsible != null);
		}
		if (found == null) {
			queue = Queue.DELAY;
			found = findIn(Taskd.m_delayTree, taskObj, id, collapsible != null);
		}
		if (found == null) {
			queue = Queue.FUTURE;
			found = findIn(Taskd.m_futureTree, taskObj, id, collapsible != null);
		}
		if (found == null)
			return 1;
		if (collapsible == null) {
			Helper.DEBUG("DuplicateHandler", "duplicate " + id + " waits already in " + queue.getName());
			return 0;
		}
		taskObj.setScriptArguments(collapsible.getCollapsedArguments(taskObj.getScriptArguments(), found.getScriptArguments()));
		Taskd.deleteFromJobTable(found);
		Taskd.getStorage().deleteTask(queue, found.getOrigFileName());
		Helper.DEBUG("DuplicateHandler", "duplicate " + id + " collapsed, removed " + queue.getName() + "/"
				+ found.getOrigFileName());
		return 2;
	}

	/** Finds a duplicate in a retry, delay or future tree and, if asked, removes it from there. */
	private static TaskObject findIn(InfoTreeSet<TaskObject> tree, TaskObject taskObj, String id, boolean remove) {
		synchronized (tree) {
			TaskObject found = find(tree, taskObj, id);
			if (found != null && remove)
				tree.remove(found);
			return found;
		}
	}

	private static TaskObject find(TreeSet<TaskObject> tree, TaskObject taskObj, String id) {
		Iterator<TaskObject> iter = tree.iterator();
		while (iter.hasNext()) {
			TaskObject waiting = iter.next();
			TaskDuplicate dup = waiting.getDuplicate();
			if (waiting != taskObj && dup != null && id.equals(dup.getDuplicateID()))
				return waiting;
		}
		return null;
	}
}
