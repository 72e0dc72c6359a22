// Stand-in for the outside library com.erad.pacs: a user session; only passed through to the field manager.
package com.erad.pacs.common.descriptors.usermanager;

import java.io.Serializable;

public class Session implements Serializable {
	private static final long serialVersionUID = 1L;
}
