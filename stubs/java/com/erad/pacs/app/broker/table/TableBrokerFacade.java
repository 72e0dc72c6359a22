// Stand-in for the outside library com.erad.pacs: the data dictionary (column ids of tables, their db column names).
package com.erad.pacs.app.broker.table;

import java.util.Set;

import com.erad.pacs.connector.FacadeCaller;

public interface TableBrokerFacade {
	FacadeCaller<TableBrokerFacade> Caller = new FacadeCaller<>("TableBrokerFacade", FileTableBroker::getInstance);

	/** The column ids of the table, in dictionary order; empty for an unknown table. */
	Set<String> getColidSet(String tableName);

	/** The db column name of the colid ("DATECOL,TIMECOL" for a date-time colid); the colid itself when unknown. */
	String getDbName(String colid);

	FieldManager getDefaultFieldManager();
}
