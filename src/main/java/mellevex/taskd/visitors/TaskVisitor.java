package mellevex.taskd.visitors;

import mellevex.taskd.TaskObject;

/**
 * Called for each running task by Taskd.visitRunningTasks.
 */
public interface TaskVisitor {
	void visitTask(TaskObject task);
}
