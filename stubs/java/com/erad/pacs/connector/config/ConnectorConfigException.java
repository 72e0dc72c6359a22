// Stand-in for the outside library com.erad.pacs: error while reading the system configuration.
package com.erad.pacs.connector.config;

public class ConnectorConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectorConfigException(String message) {
		super(message);
	}

	public ConnectorConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
