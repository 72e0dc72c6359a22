// Stand-in for the outside library com.erad.pacs: when a task runs (now, delayed or in the future).
package com.erad.pacs.common.descriptors.taskd;

public enum TimeType {
	Normal, Delay, Future
}
