// Stand-in for the outside library com.erad.pacs: kind of a task (Java class or shell script).
package com.erad.pacs.common.descriptors.taskd;

public enum TaskType {
	JavaClass, ShellScript
}
