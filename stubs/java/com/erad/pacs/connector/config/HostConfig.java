// Stand-in for the outside library com.erad.pacs: one <host> of a machine in modules.xml.
package com.erad.pacs.connector.config;

public class HostConfig {
	private final String name;
	private final Integer webSocketPort;

	HostConfig(String name, Integer webSocketPort) {
		this.name = name;
		this.webSocketPort = webSocketPort;
	}

	String getName() {
		return name;
	}

	/** The websocketPort attribute, null when it is missing. */
	public Integer getWebSocketPort() {
		return webSocketPort;
	}
}
