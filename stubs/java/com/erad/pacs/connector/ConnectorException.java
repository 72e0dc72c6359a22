// Stand-in for the outside library com.erad.pacs: error of the connector.
package com.erad.pacs.connector;

public class ConnectorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(message);
	}
}
