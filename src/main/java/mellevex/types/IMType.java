package mellevex.types;

import com.erad.pacs.app.broker.table.TableBrokerFacade;
import com.erad.pacs.connector.Connector;

import mellevex.types.date.IMTypeDA_TM;

/**
 * The value type of a table column.
 */
public class IMType {
	/** A date-time type when the column id maps to two db columns ("DATECOL,TIMECOL"), else a plain type. */
	public static IMType getTypeForColid(String colid) {
		TableBrokerFacade tb = (TableBrokerFacade) Connector.getInstance().get(TableBrokerFacade.Caller);
		String dbName = tb.getDbName(colid);
		if (dbName != null && dbName.contains(","))
			return new IMTypeDA_TM();
		return new IMType();
	}
}
