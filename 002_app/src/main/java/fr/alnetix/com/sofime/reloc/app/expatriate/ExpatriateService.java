package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateLightDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IClientReference;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser.Profile;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemFetchException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.slf4j.Logger;

public final class ExpatriateService implements IExpatriateService {
	/**
	 * Accepts exactly one "@" with at least one character on each side, for example "a@b".
	 */
	private static final Pattern ACCEPTABLE_MAIL = Pattern.compile("^[^@]+@[^@]+$");
	private final AppActivator _activator;
	private final FamilyRelation.Cache _familyRelationCache;
	private final Gender.Cache _genderCache;
	private final RelocationService.Cache _relocationServiceCache;
	private final RelocationServiceCategory.Cache _relocationServiceCategoryCache;
	private final RelocationTask.Cache _relocationTaskCache;
	private final RelocationReason.Cache _relocationReasonCache;
	private final AgencyPayer.Cache _agencyPayerCache;
	private final LeaseType.Cache _leaseTypeCache;
	private final VisitType.Cache _visitTypeCache;
	private final RentMode.Cache _rentModeCache;
	private final RentTerminationSender.Cache _rentTerminationSenderCache;
	private final RelocationStatus.Cache _relocationStatusCache;
	
	public ExpatriateService(AppActivator activator) {
		_activator = activator;
		_familyRelationCache = new FamilyRelation.Cache(this);
		_genderCache = new Gender.Cache(this);
		_relocationServiceCache = new RelocationService.Cache(this);
		_relocationServiceCategoryCache = new RelocationServiceCategory.Cache(this);
		_relocationTaskCache = new RelocationTask.Cache(this);
		_relocationReasonCache = new RelocationReason.Cache(this);
		_agencyPayerCache = new AgencyPayer.Cache(this);
		_leaseTypeCache = new LeaseType.Cache(this);
		_visitTypeCache = new VisitType.Cache(this);
		_rentModeCache = new RentMode.Cache(this);
		_rentTerminationSenderCache = new RentTerminationSender.Cache(this);
		_relocationStatusCache = new RelocationStatus.Cache(this);
	}
	
	AppActivator getActivator() {
		return _activator;
	}
	
	Logger getLogger() {
		return _activator.getLogger();
	}
	
	DataSource getDataSource() {
		return _activator.getDataSource();
	}
	
	public long getExpatriatesLastModified(IUpdatableUser forUser) {
		final IClient forClient = forUser instanceof IClientReference && ((IClientReference)forUser).hasClientReference() ? ((IClientReference)forUser).getClient() : null;
		final Profile staffProfile = forUser instanceof IStaffUser ? ((IStaffUser)forUser).getProfile() : null;
		
		final StringBuilder sql = new StringBuilder(256)
			.append("select").append("\nmax(mtime)")
			.append("\nfrom expat");
		
		boolean whereClause = false;
		// Only the HR profile is narrowed through staff_customer. Other staff profiles and plain
		// users with neither filter get the maximum over the whole table.
		final boolean useStaffCustomer = staffProfile == Profile.HR;
		
		if (forClient != null) {
			sql.append("\nwhere ref_customer = ?");
			
			whereClause = true;
		}
		
		if (useStaffCustomer) {
			// An HR staff member who also has a client reference sees the union of both sets,
			// hence "or" rather than a second "where".
			sql.append('\n').append(whereClause ? "or" : "where").append(" ref_customer in (select ref_customer from staff_customer where ref_staff = ?)");
		}
		
		// The second branch adds the table's last deletion time, so removing a row also advances
		// the value even when no remaining row changed. Both rows are folded by the max in the
		// loop below.
		sql.append("\nunion all")
			.append("\nselect deleted from last_deleted where table_name = 'expat'");
		
		// Floor for the result. It is returned unchanged when the query fails or yields no
		// non-null timestamp, and the result is never lower than it.
		long lastModified = 1569888000000L;
		try (final Connection conn = _activator.getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				// Parameters are bound in the same order the clauses were appended. Client first,
				// then staff id. Changing one block without the other shifts the indexes.
				int p = 0;
				
				if (forClient != null) {
					stmt.setInt(++p, forClient.getId());
				}
				
				if (useStaffCustomer) {
					stmt.setInt(++p, forUser.getId());
				}
				
				try (ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						Timestamp ts = rset.getTimestamp(1);
						if (ts != null) {
							// The timestamp is normalised to UTC before conversion to
							// milliseconds, so values compare on one clock.
							lastModified = Math.max(lastModified, DataAccess.msec(DataAccess.utc(ts)));
						}
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			_activator.getLogger().error("Failed to get last-modified time", e);
		}
		
		return lastModified;
	}
	
	public List<IExpatriateLightDetail> getActiveExpatriates(IUpdatableUser forUser) throws FetchException {
		return getActiveExpatriates(forUser, true);
	}
	
	public List<IExpatriateLightDetail> getActiveExpatriates(IUpdatableUser forUser, boolean filterByProfile) throws FetchException {
		return getExpatriates(forUser, filterByProfile, true);
	}
	
	/**
	 * Non-staff users, or filterByProfile false, get every row, limited only by the active flag.
	 */
	public List<IExpatriateLightDetail> getExpatriates(IUpdatableUser forUser, boolean filterByProfile, boolean returnOnlyActiveExpat) throws FetchException {
		final StringBuilder sql = new StringBuilder(512)
			.append("select")
			.append("\nxp.id, xp.ctime, xp.mtime, xp.ref_customer, xp.ref_expat_status, xp.sn, xp.gn, xp.begins, xp.ends, xp.dt_arrival, xp.dt_tour,")
			.append("\narray(select ref_survey from survey_hidden where ref_expat = xp.id and is_hidden = 1) as hidden_surveys,")
			.append("\narray(select ref_survey from survey_locked where ref_expat = xp.id and is_locked = 1) as locked_surveys,")
			.append("\nhousingsearch_furnished=1 as housingsearch_furniture, housingsearch_unfurnished=1 as housingsearch_nofurniture, ")
			.append("\nhousingsearch_pariscenter=1 as housingsearch_paris_center, housingsearch_parisnorth=1 as housingsearch_paris_north, housingsearch_parissouth=1 as housingsearch_paris_south, housingsearch_pariswest=1 as housingsearch_paris_west, housingsearch_pariseast=1 as housingsearch_paris_east, housingsearch_suburbwest=1 as housingsearch_suburb_west,")
			.append("\nhousingsearch_neuillyboulogne=1 as housingsearch_neuilly_boulogne, housingsearch_suburbother=1 as housingsearch_other_suburbs ")
			.append("\nfrom expat xp");
		
		if (returnOnlyActiveExpat) {
			// Inner join, so only ids present in active_expat are returned.
			sql.append("\njoin active_expat ae on ae.id = xp.id");
		}
		
		// This must stay the only "where"; the optional join above adds none. The same condition
		// guards the bind at index 1 below.
		if (filterByProfile && forUser instanceof IStaffUser) {
			sql.append("\n").append(" where xp.id in (select expat_id from get_staff_expats(?))");
		}
		
		// Stable id order, so repeated calls list rows identically.
		sql.append("\norder by xp.id");
		
		final List<IExpatriateLightDetail> expatriates = new ArrayList<>();
		
		try (final Connection conn = getDataSource().getConnection()) {
			try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql, false)) {
				if (filterByProfile && forUser instanceof IStaffUser) {
					DataAccess.setKey(stmt, 1, forUser);
				}
				
				try (ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						// Column names here must match the aliases built in the select list above.
						expatriates.add(new ExpatriateSummary(
							this,
							rset.getInt("id"),
							rset.getTimestamp("ctime"),
							rset.getTimestamp("mtime"),
							rset.getInt("ref_customer"),
							rset.getInt("ref_expat_status"),
							rset.getString("sn"),
							rset.getString("gn"),
							DataAccess.getLocalDate(rset, "begins"),
							DataAccess.getLocalDate(rset, "ends"),
							DataAccess.getLocalDate(rset, "dt_arrival"),
							DataAccess.getLocalDate(rset, "dt_tour"),
							DataAccess.getIntArray(rset, "hidden_surveys"),
							DataAccess.getIntArray(rset, "locked_surveys"),
							rset.getBoolean("housingsearch_furniture"),
							rset.getBoolean("housingsearch_nofurniture"),
							rset.getBoolean("housingsearch_paris_center"),
							rset.getBoolean("housingsearch_paris_north"),
							rset.getBoolean("housingsearch_paris_south"),
							rset.getBoolean("housingsearch_paris_west"),
							rset.getBoolean("housingsearch_paris_east"),
							rset.getBoolean("housingsearch_suburb_west"),
							rset.getBoolean("housingsearch_neuilly_boulogne"),
							rset.getBoolean("housingsearch_other_suburbs")
						));
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}

		return expatriates;
	}

	public IExpatriateDetail getExpatriate(IUpdatableUser forUser, int id) throws ItemFetchException {
		try (final Connection conn = getDataSource().getConnection()) {
			// The connection is closed when the overload returns, whether it returns normally or
			// throws.
			return getExpatriate(forUser, id, conn);
		} catch (SQLException | RuntimeException e) {
			throw new ItemFetchException(null, e.getMessage(), e);
		}
	}

}
