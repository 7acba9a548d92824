/*
 * Loads lease types from the lease_type table into a cache, turning each row into an immutable
 * record with a label, a display order and three indicator flags. The query applies no ordering;
 * records sort through IDisplayOrdered.compareDisplayOrder instead. No translations are loaded, so
 * getName returns the stored label as is.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.ILeaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class LeaseType extends AbstractUpdatableRecord<ILeaseType> implements ILeaseType {

	public static final class Cache extends AbstractUpdatableCache<ILeaseType> {

		Cache(final ExpatriateService service) {
			super(service::getDataSource, service::getLogger, "lease_type");
		}

		@Override
		protected String loadCacheSql() {
			// Each "=1" comparison turns a stored indicator into a boolean in SQL so that
			// createRecord can read it with getBoolean under the alias given here. Renaming an
			// alias means changing createRecord too.
			return "select\n"
					+ "id, ctime, mtime, label, display_order, indicate_budget=1 as indicate_budget, indicate_company_budget=1 as indicate_company_budget, indicate_grant=1 as indicate_grant\n"
					+ "from " + _tableName;
		}

		@Override
		protected ILeaseType createRecord(final ResultSet row) throws SQLException {
			return new LeaseType(
					row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
					row.getString("label"), row.getInt("display_order"),
					row.getBoolean("indicate_budget"),
					row.getBoolean("indicate_company_budget"),
					row.getBoolean("indicate_grant")
					);
		}

	}

	private final String _name;
	private final int _displayOrder;
	private final boolean _indicateBudget;
	private final boolean _indicateCompanyBudget;
	private final boolean _indicateGrant;

	/**
	 * Private, so within this code records are only created by the nested Cache from query rows.
	 */
	private LeaseType(final int id, final Timestamp ctime, final Timestamp mtime, final String name, final int displayOrder, final boolean indicateBudget, final boolean indicateCompanyBudget, final boolean indicateGrant) {
		super(id, ctime, mtime);

		this._name = name;
		this._displayOrder = displayOrder;
		this._indicateBudget = indicateBudget;
		this._indicateCompanyBudget = indicateCompanyBudget;
		this._indicateGrant = indicateGrant;
	}

	@Override
	public String toString() {
		return getId() + ": " + getName();
	}

	@Override
	public int compareTo(final ILeaseType o) {
		// Ordering is delegated wholly, so how ties are settled is decided there and not by id
		// here.
		return IDisplayOrdered.compareDisplayOrder(this, o);
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public int getDisplayOrder() {
		return _displayOrder;
	}
	
	@Override
	public boolean isIndicateBudget() {
		return _indicateBudget;
	}

	@Override
	public boolean isIndicateCompanyBudget() {
		return _indicateCompanyBudget;
	}

	@Override
	public boolean isIndicateGrant() {
		return _indicateGrant;
	}

}
