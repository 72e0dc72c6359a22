// Stand-in for the outside library com.erad.pacs: one <machine> of modules.xml with its hosts.
package com.erad.pacs.connector.config;

import java.util.ArrayList;
import java.util.List;

public class MachineConfig {
	private final String id;
	private final List<HostConfig> hosts = new ArrayList<HostConfig>();

	MachineConfig(String id) {
		this.id = id;
	}

	String getId() {
		return id;
	}

	void addHost(HostConfig host) {
		hosts.add(host);
	}

	/** The host with this name, null when there is none. */
	public HostConfig findHost(String hostName) {
		for (HostConfig host : hosts)
			if (host.getName().equals(hostName))
				return host;
		return null;
	}
}
