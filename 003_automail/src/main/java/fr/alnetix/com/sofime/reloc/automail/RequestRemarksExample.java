/*
 * Read-only record of example remark text. The nested Cache loads these records in bulk from the
 * automail_remarks_example table and turns each result row into a record.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IRequestRemarksExample;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class RequestRemarksExample extends AbstractUpdatableRecord<IRequestRemarksExample> implements IRequestRemarksExample {
	private final String _remarks;
	
	/**
	 * Private, so records are created only through Cache.createRecord.
	 */
	private RequestRemarksExample(int id, Timestamp ctime, Timestamp mtime, String remarks) {
		super(id, ctime, mtime);
		this._remarks = remarks;
	}

	public String getRemarks() {
		return this._remarks;
	}

	public static final class Cache extends AbstractUpdatableCache<IRequestRemarksExample> {
		Cache(AutoMailService service) {
			// The data source and logger are passed as references to service methods, so they are
			// fetched from the service when the cache needs them.
			super(service::getDataSource, service::getLogger, "automail_remarks_example");
		}

		/**
		 * Rows come back ordered by id, from the table name given to the superclass constructor.
		 */
		protected String loadCacheSql() {
			return "select\n"
					+ "d.id, d.ctime, d.mtime, d.remarks\n"
					+ "from " + this._tableName + " d\n"
					+ "order by d.id";
		}

		@Override
		protected IRequestRemarksExample createRecord(final ResultSet row) throws SQLException {
			return new RequestRemarksExample(row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
					row.getString("remarks"));
		}
	}

}
