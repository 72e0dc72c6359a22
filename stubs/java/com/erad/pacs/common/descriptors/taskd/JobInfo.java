// Stand-in for the outside library com.erad.pacs: a list of jobs returned by the facade.
package com.erad.pacs.common.descriptors.taskd;

import java.util.ArrayList;

public class JobInfo extends ArrayList<Job> {
	private static final long serialVersionUID = 1L;
}
