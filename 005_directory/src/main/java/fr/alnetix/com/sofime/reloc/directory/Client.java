/*
 * Immutable client record loaded from the customer table by its nested Cache. Blank contact fields
 * are stored as null. Clients order by name through the shared DirectoryActivator.COMPARATOR.
 */
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class Client extends AbstractUpdatableRecord<IClient> implements IClient {

	private final String _name;
	private final String _tel;
	private final String _postalAddress;
	private final String _invoiceAddress;
	private final boolean _marketing;
	private final boolean _usingOrderForms;

	Client(final int id, final Timestamp ctime, final Timestamp mtime,
			final String name, String tel, String postalAddress,
			String invoiceAddress, final boolean marketing,
			final boolean usingOrderForms) {
		super(id, ctime, mtime);
		this._name = name;
		// Each optional field is trimmed, and a blank result becomes null; for example "  " gives
		// null and " 01 " gives "01". The name is kept as given.
		this._tel = (tel != null && (tel = tel.trim()).isEmpty()) ? null : tel;
		this._postalAddress = (postalAddress != null && (postalAddress = postalAddress.trim()).isEmpty()) ? null : postalAddress;
		this._invoiceAddress = (invoiceAddress != null && (invoiceAddress = invoiceAddress.trim()).isEmpty()) ? null : invoiceAddress;
		this._marketing = marketing;
		this._usingOrderForms = usingOrderForms;
	}

	@Override
	public String getName() {
		return this._name;
	}

	@Override
	public String getPostalAddress() {
		return this._postalAddress;
	}

	@Override
	public String getInvoiceAddress() {
		return this._invoiceAddress;
	}

	@Override
	public String getTel() {
		return this._tel;
	}

	@Override
	public boolean isUsingOrderForms() {
		return this._usingOrderForms;
	}

	@Override
	public boolean isMarketing() {
		return this._marketing;
	}

	@Override
	public int compareTo(IClient o) {
		// Identical or equal clients compare as 0 without reading names; otherwise the order
		// follows the shared name comparator.
		return (this == o || this.equals(o))
				? 0
				: DirectoryActivator.COMPARATOR.compare(this.getName(),
						o.getName());
	}

	@Override
	public String toString() {
		return (this.getName());
	}

	public static final class Cache extends AbstractUpdatableCache<IClient> {

		Cache(final ClientDirectory directory) {
			// The data source and logger are reached through method references on the directory,
			// and the cache works on the customer table.
			super(directory::getDataSource, directory::getLogger, "customer");
		}

		@Override
		protected String loadCacheSql() {
			// Columns are aliased to the labels createRecord reads, and each flag compared with 1
			// becomes a boolean.
			return "select\n" +
					"id, ctime, mtime, label as name, tel, postal_adress as postal_address, invoice_adress as invoice_address, is_marketing=1 as marketing, uses_order_forms=1 as using_order_forms\n" +
					"from " + this._tableName;
		}

		@Override
		protected IClient createRecord(ResultSet row) throws SQLException {
			// Builds one Client per row from those aliases, so renaming an alias in the SQL must
			// be matched here.
			return new Client(
					row.getInt("id"),
					row.getTimestamp("ctime"),
					row.getTimestamp("mtime"),
					row.getString("name"),
					row.getString("tel"),
					row.getString("postal_address"),
					row.getString("invoice_address"),
					row.getBoolean("marketing"),
					row.getBoolean("using_order_forms"));
		}
	}
}
