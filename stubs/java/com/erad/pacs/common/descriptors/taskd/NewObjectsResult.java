// Stand-in for the outside library com.erad.pacs: the object files of a study registered since a given time.
package com.erad.pacs.common.descriptors.taskd;

import java.io.Serializable;
import java.util.List;

public class NewObjectsResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String studyUid;
	private final List<String> objectFileNames;

	public NewObjectsResult(String studyUid, List<String> objectFileNames) {
		this.studyUid = studyUid;
		this.objectFileNames = objectFileNames;
	}

	public String getStudyUid() {
		return studyUid;
	}

	public List<String> getObjectFileNames() {
		return objectFileNames;
	}
}
