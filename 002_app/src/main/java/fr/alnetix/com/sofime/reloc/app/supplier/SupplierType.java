/*
 * Represents one immutable supplier type row (name, estate-agent and archived flags, with id and
 * timestamps held by the superclass) and the cache that loads every row of the supplier_type table
 * into such records. Only the nested Cache builds instances, through the private constructor, one
 * per result row of its load query.
 */
package fr.alnetix.com.sofime.reloc.app.supplier;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class SupplierType extends AbstractUpdatableRecord<ISupplierType> implements ISupplierType {

	private final String _name;

	private final boolean _estateAgent;

	private final boolean _archived;

	private SupplierType(final int id, final Timestamp ctime, final Timestamp mtime, final String name, final boolean estateAgent, final boolean archived) {
		super(id, ctime, mtime);
		_name = name;
		_estateAgent = estateAgent;
		_archived = archived;
	}

	@Override
	public String toString() {
		return getId() + ": " + getName();
	}

	@Override
	public boolean isArchived() {
		return _archived;
	}

	@Override
	public boolean isEstateAgent() {
		return _estateAgent;
	}

	@Override
	public String getName() {
		return _name;
	}
	public static final class Cache extends AbstractUpdatableCache<ISupplierType> {

		Cache(final SupplierService service) {
			super(service::getDataSource, service::getLogger, "supplier_type");
		}

		@Override
		protected String loadCacheSql() {
			// is_rea=1 and is_archived=1 turn the stored values into booleans in SQL: 1 gives
			// true, any other value false, and a NULL comparison reads back as false through
			// getBoolean.
			return "select\n" +
				"id, ctime, mtime, label, is_rea=1 as estate_agent,\n" +
				"is_archived=1 as archived\n" +
				"from " + _tableName + "\n" +
				"order by id";
		}

		@Override
		protected ISupplierType createRecord(final ResultSet row) throws SQLException {
			return new SupplierType(row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"), row.getString("label"),
				row.getBoolean("estate_agent"), row.getBoolean("archived"));
		}
	}

}
