// Stand-in for the outside library com.erad.pacs: table broker backed by the classpath file tablebroker.properties.
package com.erad.pacs.app.broker.table;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Reads {@code table.<TABLE>=<colid>,<colid>,...} and {@code colid.<colid>=<DBCOLUMN>} entries.
 */
public class FileTableBroker implements TableBrokerFacade {
	private static FileTableBroker instance;
	private final Properties dictionary = new Properties();
	private final FieldManager fieldManager = new FieldManager();

	public static synchronized FileTableBroker getInstance() {
		if (instance == null)
			instance = new FileTableBroker();
		return instance;
	}

	private FileTableBroker() {
		try (InputStream in = FileTableBroker.class.getResourceAsStream("/tablebroker.properties")) {
			if (in == null)
				System.err.println("FileTableBroker: tablebroker.properties not found on the classpath");
			else
				dictionary.load(in);
		} catch (Exception e) {
			System.err.println("FileTableBroker: cannot read tablebroker.properties: " + e);
		}
	}

	public Set<String> getColidSet(String tableName) {
		Set<String> colids = new LinkedHashSet<String>();
		String list = dictionary.getProperty("table." + tableName);
		if (list != null) {
			for (String colid : list.split(","))
				if (!colid.trim().isEmpty())
					colids.add(colid.trim());
		}
		return colids;
	}

	public String getDbName(String colid) {
		return dictionary.getProperty("colid." + colid, colid);
	}

	public FieldManager getDefaultFieldManager() {
		return fieldManager;
	}
}
