/*
 * Serves expatriate relocation data over JDBC. Each method that touches the database borrows a
 * connection from the activator's data source in try-with-resources. It builds its SQL text, often
 * with optional clauses whose placeholders are then bound in the same order through a running
 * index. It maps the rows onto summary, detail, visit, service and statistics objects and closes
 * the connection before returning. Reference tables such as genders, services, tasks and lease
 * types go through per-type caches that the constructor creates with a back reference to this
 * service. Multi-statement writes run in a REPEATABLE_READ DataTransaction and reach commit only
 * after their last step, while staff visibility narrows through get_staff_expats, client and
 * staff_customer links, and SF-only checks.
 */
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
import static fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess.getIntArray;
import static fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess.getLocalDate;
import fr.alnetix.com.sofime.reloc.api.expatriate.ICustomer;
import fr.alnetix.com.sofime.reloc.api.expatriate.ICustomerContact;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisit;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitSummary;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyRelation;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IHousingEnergyClass;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentGuarantee;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.app.location.GisPoint;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import java.sql.Statement;
import java.util.Collections;
import java.util.Objects;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IAgencyPayer;
import fr.alnetix.com.sofime.reloc.api.expatriate.IImmigrationStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.ILeaseType;
import fr.alnetix.com.sofime.reloc.api.expatriate.IPaperlessStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationReason;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationServiceCategory;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationTask;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentMode;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentTerminationSender;
import fr.alnetix.com.sofime.reloc.api.fault.rest.StatusException;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import java.util.function.Predicate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IWelcomeStage;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import java.time.LocalDate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberGeneric;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberPrototype;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberSocialSecurity;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import gnu.trove.set.TIntSet;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfServicePrototype;
import fr.alnetix.com.sofime.reloc.api.expatriate.IServicePack;
import fr.alnetix.com.sofime.reloc.api.expatriate.IValidatedService;
import fr.alnetix.viewshell.api.auth.AuthzException;
import java.math.BigDecimal;
import java.util.Iterator;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSummaryHR;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitHR;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import java.time.ZoneOffset;
import java.sql.Types;
import fr.alnetix.com.sofime.reloc.api.location.ILocomotionType;
import fr.alnetix.com.sofime.reloc.app.staff.Password;
import java.util.Locale;

/**
 * Reads expatriate records straight from the database through JDBC. Every failure is reported as a
 * FetchException.
 * <p>
 * Reads expatriate records, their services, customers and customer contacts. Staff whose profile
 * is not SF only see the expatriates returned by get_staff_expats for them.
 * <p>
 * This service reads expatriate data over JDBC from the activator's data source. Lookup tables are
 * served from per-type caches.
 * <p>
 * Reference lists are served from in-memory caches. Paperless and immigration statuses are read
 * from the database on each call.
 * <p>
 * Each method borrows its own connection from the activator's data source and closes it before
 * returning. No connection is held between calls.
 * <p>
 * Writes expatriate social-security and immigration data. Each public method runs in its own
 * REPEATABLE_READ transaction, and any SQL or runtime failure is rethrown as an ItemStoreException
 * carrying the cause's message.
 * <p>
 * HR-facing reads of relocations, visits and statistics. Each call opens and closes its own
 * connection, and every failure reaches the caller as FetchException.
 */
public final class ExpatriateService implements IExpatriateService {
	private static final Pattern ACCEPTABLE_MAIL = Pattern.compile("^[^@]+@[^@]+$");
	/**
	 * Supplies the data source, the logger, the shared JSON mapper and the staff and expat
	 * directories. It is set once and never replaced.
	 */
	private final AppActivator _activator;
	/**
	 * Each Cache field from here down fronts one reference table and answers get, find, list and
	 * getLastModified for it. All are final and created once in the constructor.
	 */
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
	
	/**
	 * The activator is assigned before any cache is built, so the package-private accessors below
	 * already return a usable value if a cache calls them while being constructed with this
	 * service as its owner.
	 */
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
	
	/**
	 * Package-private, so classes of this package can reach the activator without it being part of
	 * the public interface. This includes the caches and the row objects that receive this service
	 * as a constructor argument.
	 */
	AppActivator getActivator() {
		return _activator;
	}
	
	Logger getLogger() {
		return _activator.getLogger();
	}
	
	/**
	 * Asked of the activator on each call rather than stored, so the next call uses whatever data
	 * source the activator returns at that time.
	 */
	DataSource getDataSource() {
		return _activator.getDataSource();
	}
	
	/**
	 * Returns a change marker for the expatriates visible to forUser. It takes the largest of
	 * three values: the newest expat.mtime among the matching rows, the deletion time stored for
	 * table 'expat' in last_deleted, and a fixed floor. A client user limits the rows to their
	 * customer, an HR staff user adds the customers delegated in staff_customer, and any other
	 * user sees every row. Failures are logged and never thrown.
	 */
	public long getExpatriatesLastModified(IUpdatableUser forUser) {
		// Null when forUser carries no client reference, which drops both the customer clause and
		// its placeholder.
		final IClient forClient = forUser instanceof IClientReference && ((IClientReference)forUser).hasClientReference() ? ((IClientReference)forUser).getClient() : null;
		final Profile staffProfile = forUser instanceof IStaffUser ? ((IStaffUser)forUser).getProfile() : null;
		
		final StringBuilder sql = new StringBuilder(256)
			.append("select").append("\nmax(mtime)")
			.append("\nfrom expat");
		
		boolean whereClause = false;
		// Only the HR profile adds the delegated-customer clause. Other staff profiles and
		// non-staff users do not.
		final boolean useStaffCustomer = staffProfile == Profile.HR;
		
		if (forClient != null) {
			sql.append("\nwhere ref_customer = ?");
			
			whereClause = true;
		}
		
		if (useStaffCustomer) {
			// When both clauses are present they are joined with "or". For client 7 and HR user 12
			// the text reads "where ref_customer = ? or ref_customer in (...)" and the
			// placeholders take 7, then 12.
			sql.append('\n').append(whereClause ? "or" : "where").append(" ref_customer in (select ref_customer from staff_customer where ref_staff = ?)");
		}
		
		// union all returns two rows: the filtered max(mtime) and the expat deletion time. Either
		// can be SQL NULL when nothing matches.
		sql.append("\nunion all")
			.append("\nselect deleted from last_deleted where table_name = 'expat'");
		
		// Returned when both rows are null, or when the query fails before any row is read.
		long lastModified = 1569888000000L;
		try (final Connection conn = _activator.getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				// The index advances in the order the clauses were appended, so the customer id
				// always precedes the staff id.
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
							// Both rows are folded with Math.max, so a deletion newer than every
							// mtime still moves the marker forward.
							lastModified = Math.max(lastModified, DataAccess.msec(DataAccess.utc(ts)));
						}
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			// Logged only. The caller receives the floor, or whatever maximum was reached before
			// the failure.
			_activator.getLogger().error("Failed to get last-modified time", e);
		}
		
		return lastModified;
	}
	
	public List<IExpatriateLightDetail> getActiveExpatriates(IUpdatableUser forUser) throws FetchException {
		return getActiveExpatriates(forUser, true);
	}
	
	/**
	 * Keeps the caller's filtering choice and limits the list to ids present in active_expat.
	 */
	public List<IExpatriateLightDetail> getActiveExpatriates(IUpdatableUser forUser, boolean filterByProfile) throws FetchException {
		return getExpatriates(forUser, filterByProfile, true);
	}
	
	/**
	 * Builds light summaries ordered by id. returnOnlyActiveExpat inner-joins active_expat, so
	 * only ids listed there remain. filterByProfile narrows any staff user, SF included, to the
	 * ids get_staff_expats returns for that user; non-staff users are never narrowed here. Every
	 * housing-search flag is compared with 1 in SQL, so 0 or NULL reads back as false through
	 * getBoolean.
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
		
		// Inner join, so an id absent from active_expat drops out of the list entirely.
		if (returnOnlyActiveExpat) {
			sql.append("\njoin active_expat ae on ae.id = xp.id");
		}
		
		// This is the only where clause the query can get, so it can open with "where" whatever
		// join precedes it.
		if (filterByProfile && forUser instanceof IStaffUser) {
			sql.append("\n").append(" where xp.id in (select expat_id from get_staff_expats(?))");
		}
		
		sql.append("\norder by xp.id");
		
		final List<IExpatriateLightDetail> expatriates = new ArrayList<>();
		
		try (final Connection conn = getDataSource().getConnection()) {
			try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql, false)) {
				// Same condition as the clause above, so the single placeholder is bound exactly
				// when it exists.
				if (filterByProfile && forUser instanceof IStaffUser) {
					DataAccess.setKey(stmt, 1, forUser);
				}
				
				try (ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						// Arguments follow the ExpatriateSummary constructor's order. Each label
						// must match an alias of the select; JDBC looks labels up without regard
						// to case.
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
			// SQL and runtime failures alike reach the caller as FetchException carrying the
			// cause's message.
			throw new FetchException(e.getMessage(), e);
		}

		return expatriates;
	}

	/**
	 * Borrows a connection only for the private overload, which returns null when the id is
	 * unknown or hidden from a non-SF staff user. Failures become ItemFetchException with no item
	 * key.
	 */
	public IExpatriateDetail getExpatriate(IUpdatableUser forUser, int id) throws ItemFetchException {
		try (final Connection conn = getDataSource().getConnection()) {
			return getExpatriate(forUser, id, conn);
		} catch (SQLException | RuntimeException e) {
			throw new ItemFetchException(null, e.getMessage(), e);
		}
	}


	/**
	 * Loads the detail of every expatriate, in id order. When filterByProfile is true and the user
	 * is staff, as in getExpatriates, only the expatriates in get_staff_expats for the bound staff
	 * key are listed.
	 */
	@Override
	public List<IExpatriateDetail> getExpatriatesDetail(IUpdatableUser forUser, final boolean filterByProfile)
			throws FetchException {
		
		// One row per expatriate: "distinct on (xp.id)" with "order by xp.id, rr.ctime desc" keeps
		// only the most recent report request when several match. Because every join is a left
		// join, an expatriate with no report request, no contact staff or no housing survey
		// response still yields a row.
		// Missing values come back as SQL NULL, and coalesce turns a missing survey response into
		// -1.
		StringBuilder expatDetailSQL = new StringBuilder(256)
				.append("select distinct on (xp.id)")
				.append("\nxp.id, xp.ctime, xp.mtime, xp.ref_customer, xp.ref_gender, xp.ref_expat_status,xp.locale, xp.sn, xp.gn, xp.begins, xp.ends,")
				.append("xp.dt_tour, xp.birth_date, xp.birth_place, xp.ref_country_birth, ")
				.append("\nxp.ref_country_start, xp.dt_arrival, xp.address_start, xp.address_temp, xp.address_final, xp.job_address, xp.job_city, ")
				.append("xp.job_postcode, ST_AsEWKT(xp.job_geotag) as job_geotag, xp.pro_email_adress, ")
				.append("\nxp.perso_email_adress, xp.ref_tel_zone, xp.tel_main, xp.ref_alt_tel_zone, xp.tel_secondary, xp.iban, xp.remarks, xp.socialsecurity_remarks,xp.socialsecurity_remarks_family,xp.ameli_auth,xp.ameli_auth_spouse, ")
				.append("\nxp.child1_foreign_number, xp.child2_foreign_number, xp.immig_id_child1, xp.immig_id_child2, xp.immig_pwd_child1, ")
				.append("xp.immig_pwd_child2, xp.immig_tel_child1, xp.immig_tel_child2, ")
				.append("\nxp.spouse_foreign_number, xp.immig_id_spouse, xp.immig_pwd_spouse, xp.immig_tel_spouse, xp.is_sensitive, immig_tel_expat, dt_end_res_permit_spouse, ")
				.append("\nxp.dt_end_visa_spouse, xp.dt_prefecture_family, xp.dt_consulate_family, xp.dt_end_temp, xp.dt_consulate,")
				.append("xp.dt_prefecture,xp.dt_end_res_permit,xp.dt_start_visa,xp.dt_end_visa,xp.gdpr_dt_cleared, ")
				.append("\nxp.prefecture, xp.foreign_number, xp.immig_pwd_expat, xp.immig_id_expat, xp.ref_paperless_immig, xp.ref_paperless_secu, ")
				.append("xp.immigration_status_expat, xp.immigration_status_spouse, xp.immigration_status_children, xp.ameli_email_expat, xp.ameli_email_spouse, ")
				.append("\nxp.ref_customer_contact, st.cn as customerContactName, xp.secu_dt_last_action, xp.secu_dt_tmpno_rx, xp.secu_dt_file_load, xp.commute_time, xp.ref_energy_class, ")
				.append("xp.ref_rent_guarantee, ")
				.append("\nxp.is_waiting4expat, xp.is_waiting4cpam, xp.sin_id, xp.spouse_sin, xp.has_trial_period, xp.skip_gdpr, xp.ref_relo_cause, ")
				.append("coalesce(sr.id,-1) as surveyResponse, ")
				.append("\narray(select ref_survey from survey_hidden where ref_expat = xp.id and is_hidden = 1) as hidden_surveys,")
				.append("\narray(select ref_survey from survey_locked where ref_expat = xp.id and is_locked = 1) as locked_surveys,")
				.append("\narray_to_json(array( select json_build_object('id', ef.id, 'ctime', to_char(ef.ctime, 'YYYY-MM-DD\"T\"HH24\":\"MI\":\"SS'), "
						+ "'mtime', to_char(ef.mtime, 'YYYY-MM-DD\"T\"HH24\":\"MI\":\"SS'), 'archived', ef.is_archived=1, 'expatFamilyRelationId', "
						+ "ef.ref_expat_family_relation, 'sn', ef.sn, 'gn', ef.gn, 'birthDate', to_char(ef.birth_date, 'YYYY-MM-DD'), 'secu_sin', "
						+ "ef.secu_sin, 'remarks', ef.remarks, 'workingInFrance', ef.work_in_france=1) from expat_family ef where ef.ref_expat = "
						+ "xp.id )) as family_members,")
				.append("\nhousingsearch_furnished=1 as housingsearch_furniture, housingsearch_unfurnished=1 as housingsearch_nofurniture, ")
				.append("\nhousingsearch_pariscenter=1 as housingsearch_paris_center, housingsearch_parisnorth=1 as housingsearch_paris_north, ")
				.append("housingsearch_parissouth=1 as housingsearch_paris_south, housingsearch_pariswest=1 as housingsearch_paris_west, ")
				.append("housingsearch_pariseast=1 as housingsearch_paris_east, housingsearch_suburbwest=1 as housingsearch_suburb_west,")
				.append("\nhousingsearch_neuillyboulogne=1 as housingsearch_neuilly_boulogne, housingsearch_suburbother=1 ")
				.append("as housingsearch_other_suburbs, on_foot_access = 1 as on_foot_access, bikepoint = 1 as bikePoint, PMRAccess = 1 as pmraccess, ")
				.append("\nrr.dt_request,rr.dt_processed ")
				.append("\nfrom expat xp")
				.append("\nleft join report_request rr on xp.id = rr.mountpoint_id")
				.append("\nleft join staff st on xp.ref_customer_contact = st.id ")
				.append("\nleft join (select * from survey_respondent s where s.ref_survey in (select id from survey where is_housing = 1)) sr on xp.id = sr.ref_respondent")
				
				.append(filterByProfile && forUser instanceof IStaffUser ? 
						"\nwhere xp.id in (select expat_id from get_staff_expats(?))" :
						"")
				.append("\norder by xp.id, rr.ctime desc");
				
		final List<IExpatriateDetail> expatriates = new ArrayList<>();
		try(final Connection conn = _activator.getDataSource().getConnection();
				final PreparedStatement stmt = DataAccess.prepareStatement(conn, expatDetailSQL, false); ){
			
			// Bound under the same condition that appended the get_staff_expats clause. Unlike
			// getExpatriate, SF staff are narrowed here too when filterByProfile is true.
			if(filterByProfile && forUser instanceof IStaffUser){
				DataAccess.setKey(stmt, 1, forUser);
			}
			
			try(final ResultSet rset = stmt.executeQuery();){
				// One pass per expatriate, as "distinct on" gives one row each.
				while(rset.next()){
					// The argument list must stay aligned with ExpatriateDetail's constructor,
					// since many neighbouring arguments share a type and a swap would compile.
					// Unquoted aliases such as bikePoint are folded to lower case by PostgreSQL
					// and are still found, because JDBC label lookup ignores case.
					expatriates.add(new ExpatriateDetail(this,
							rset.getInt("id"), rset.getTimestamp("ctime"), rset.getTimestamp("mtime"), rset.getInt("ref_customer"),
							rset.getInt("ref_gender"), rset.getInt("ref_expat_status") , rset.getInt("ref_relo_cause"),
							rset.getString("locale"), rset.getString("sn"), rset.getString("gn"), DataAccess.getLocalDate(rset, "begins"),
							DataAccess.getLocalDate(rset, "ends"), DataAccess.getLocalDate(rset, "dt_tour"), DataAccess.getLocalDate(rset, "birth_date"),
							rset.getString("birth_place"), rset.getInt("ref_country_birth"), rset.getInt("ref_country_start"),
							rset.getString("address_start"), rset.getString("address_temp"), rset.getString("address_final"), 
							DataAccess.getLocalDate(rset, "dt_arrival"),DataAccess.getLocalDate(rset, "dt_consulate"), 
							DataAccess.getLocalDate(rset, "dt_consulate_family"),DataAccess.getLocalDate(rset, "dt_prefecture"), 
							DataAccess.getLocalDate(rset, "dt_prefecture_family"),DataAccess.getLocalDate(rset, "dt_start_visa"), 
							DataAccess.getLocalDate(rset, "dt_end_visa"),DataAccess.getLocalDate(rset, "dt_end_visa_spouse"), 
							DataAccess.getLocalDate(rset, "dt_end_res_permit"), rset.getString("job_address"), 
							rset.getString("job_city"), rset.getInt("job_postcode"), rset.getString("job_geotag"),  rset.getString("perso_email_adress"),
							rset.getString("pro_email_adress"), rset.getInt("ref_tel_zone"), rset.getString("tel_main"),
							rset.getInt("ref_alt_tel_zone"), rset.getString("tel_secondary"), rset.getString("iban"), rset.getString("remarks"), 
							rset.getString("sin_id"), rset.getString("spouse_sin"), rset.getString("ameli_auth_spouse"),rset.getString("socialsecurity_remarks"),
							rset.getString("socialsecurity_remarks_family"), rset.getString("ameli_auth"), rset.getString("spouse_foreign_number"),
							rset.getString("child1_foreign_number"), rset.getString("child2_foreign_number"), rset.getString("immig_id_spouse"),
							rset.getString("immig_id_child1"), rset.getString("immig_id_child2"), rset.getString("immig_pwd_spouse"),
							rset.getString("immig_pwd_child1"), rset.getString("immig_pwd_child2"), rset.getString("immig_tel_spouse"),
							rset.getString("immig_tel_child1"), rset.getString("immig_tel_child2"), rset.getString("immig_tel_expat"), 
							DataAccess.getLocalDate(rset, "dt_end_res_permit_spouse"), DataAccess.getIntArray(rset, "hidden_surveys"),
							DataAccess.getIntArray(rset, "locked_surveys"),rset.getInt("ref_customer_contact"), rset.getString("customerContactName"),
							rset.getInt("is_sensitive"), rset.getInt("is_waiting4expat"),
							rset.getInt("is_waiting4cpam"), rset.getInt("has_trial_period"), rset.getInt("skip_gdpr"), 
							rset.getBoolean("housingsearch_furniture"), rset.getBoolean("housingsearch_nofurniture"), 
							rset.getBoolean("housingsearch_paris_center"), rset.getBoolean("housingsearch_paris_north"), 
							rset.getBoolean("housingsearch_paris_south"), rset.getBoolean("housingsearch_paris_west"), 
							rset.getBoolean("housingsearch_paris_east"), rset.getBoolean("housingsearch_suburb_west"), 
							rset.getBoolean("housingsearch_neuilly_boulogne"), rset.getBoolean("housingsearch_other_suburbs"),
							rset.getBoolean("on_foot_access"), rset.getBoolean("bikePoint"), rset.getBoolean("pmrAccess"), 
							rset.getInt("surveyResponse"), DataAccess.getLocalDate(rset, "dt_request"), DataAccess.getLocalDate(rset, "dt_processed"),
							DataAccess.getLocalDate(rset, "secu_dt_last_action"), DataAccess.getLocalDate(rset, "secu_dt_file_load"),
							DataAccess.getLocalDate(rset, "secu_dt_tmpno_rx"), DataAccess.getLocalDate(rset, "dt_end_temp"),
							DataAccess.getLocalDate(rset, "gdpr_dt_cleared"), rset.getString("prefecture"), rset.getString("immig_id_expat"), 
							rset.getString("immig_pwd_expat"), rset.getString("foreign_number"), rset.getString("ameli_email_expat"), 
							rset.getString("ameli_email_spouse"), rset.getInt("ref_energy_class"), rset.getInt("ref_rent_guarantee"),
							rset.getInt("ref_paperless_immig"), rset.getInt("ref_paperless_secu"), rset.getInt("immigration_status_expat"), 
							rset.getInt("immigration_status_spouse"), rset.getInt("immigration_status_children"), rset.getString("commute_time")
							));
				}
			}
			// Returned even when empty. The statement and the connection close on the way out.
			return expatriates;
			
		} catch (SQLException | RuntimeException exc) {
			throw new FetchException(exc.getMessage(), exc);
		}
	}

	/**
	 * Loads one expatriate detail on the caller's connection. Staff other than SF must also find
	 * the id among get_staff_expats for themselves, otherwise no row comes back. The left joins
	 * keep the row when there is no report request, contact staff or housing survey response. With
	 * several report requests, ordering by rr.ctime descending and limit 1 keeps a single row.
	 */
	private IExpatriateDetail getExpatriate(final IUpdatableUser forUser,
	 	final int id, final Connection conn)
	 throws SQLException {

		final boolean filterByStaffProfile = forUser instanceof IStaffUser
		 		&& IStaffUser.Profile.SF != ((IStaffUser) forUser).getProfile();
		final StringBuilder sql 	
			= new StringBuilder(256)
				.append("select")
				.append("\nxp.id, xp.ctime, xp.mtime, xp.ref_customer, xp.ref_gender, xp.ref_expat_status,")
				.append("xp.locale, xp.sn, xp.gn, xp.begins, xp.ends,")
				.append("xp.dt_tour, xp.birth_date, xp.birth_place, xp.ref_country_birth, ")
				.append("\nxp.ref_country_start, xp.dt_arrival, xp.address_start, xp.address_temp, xp.address_final, xp.job_address, xp.job_city, xp.job_postcode, ST_AsEWKT(xp.job_geotag) as job_geotag, xp.pro_email_adress, ")
				.append("\nxp.perso_email_adress, xp.ref_tel_zone, xp.tel_main, xp.ref_alt_tel_zone, xp.tel_secondary, xp.iban, xp.remarks, xp.socialsecurity_remarks,")
				.append("xp.socialsecurity_remarks_family,xp.ameli_auth,xp.ameli_auth_spouse, ")
				.append("\nxp.child1_foreign_number, xp.child2_foreign_number, xp.immig_id_child1, xp.immig_id_child2, xp.immig_pwd_child1, xp.immig_pwd_child2, xp.immig_tel_child1, xp.immig_tel_child2, ")
				.append("\nxp.spouse_foreign_number, xp.immig_id_spouse, xp.immig_pwd_spouse, xp.immig_tel_spouse, xp.is_sensitive, immig_tel_expat, dt_end_res_permit_spouse, ")
				.append("\nxp.dt_end_visa_spouse, xp.dt_prefecture_family, xp.dt_consulate_family, xp.dt_end_temp, xp.dt_consulate,")
				.append("xp.dt_prefecture,xp.dt_end_res_permit,xp.dt_start_visa,xp.dt_end_visa,xp.gdpr_dt_cleared, ")
				.append("\nxp.prefecture, xp.foreign_number, xp.immig_pwd_expat, xp.immig_id_expat, xp.ref_paperless_immig, xp.ref_paperless_secu, xp.immigration_status_expat, xp.immigration_status_spouse, xp.immigration_status_children, xp.ameli_email_expat, xp.ameli_email_spouse, ")
				.append("\nxp.ref_customer_contact, st.cn as customerContactName, xp.secu_dt_last_action, xp.secu_dt_tmpno_rx, xp.secu_dt_file_load, xp.commute_time, xp.ref_energy_class, xp.ref_rent_guarantee, ")
				.append("\nxp.is_waiting4expat, xp.is_waiting4cpam, xp.sin_id, xp.spouse_sin, xp.has_trial_period,xp.skip_gdpr, xp.ref_relo_cause, coalesce(sr.id,-1) as surveyResponse, ")
				.append("\narray(select ref_survey from survey_hidden where ref_expat = xp.id and is_hidden = 1) as hidden_surveys,")
				.append("\narray(select ref_survey from survey_locked where ref_expat = xp.id and is_locked = 1) as locked_surveys,")
				.append("\narray_to_json(array( select json_build_object('id', ef.id, 'ctime', to_char(ef.ctime, 'YYYY-MM-DD\"T\"HH24\":\"MI\":\"SS'), 'mtime', to_char(ef.mtime, 'YYYY-MM-DD\"T\"HH24\":\"MI\":\"SS'), 'archived', ef.is_archived=1, 'expatFamilyRelationId', ef.ref_expat_family_relation, 'sn', ef.sn, 'gn', ef.gn, 'birthDate', to_char(ef.birth_date, 'YYYY-MM-DD'), 'secu_sin', ef.secu_sin, 'remarks', ef.remarks, 'workingInFrance', ef.work_in_france=1) from expat_family ef where ef.ref_expat = xp.id )) as family_members,")
				.append("\nhousingsearch_furnished=1 as housingsearch_furniture, housingsearch_unfurnished=1 as housingsearch_nofurniture, ")
				.append("\nhousingsearch_pariscenter=1 as housingsearch_paris_center, housingsearch_parisnorth=1 as housingsearch_paris_north, housingsearch_parissouth=1 as housingsearch_paris_south, housingsearch_pariswest=1 as housingsearch_paris_west, housingsearch_pariseast=1 as housingsearch_paris_east, housingsearch_suburbwest=1 as housingsearch_suburb_west,")
				.append("\nhousingsearch_neuillyboulogne=1 as housingsearch_neuilly_boulogne, housingsearch_suburbother=1 as housingsearch_other_suburbs, on_foot_access = 1 as onFootAccess, bikepoint = 1 as bikePoint, PMRAccess = 1 as pmraccess, ")
				.append("\nrr.dt_request,rr.dt_processed ")
				.append("\nfrom expat xp")
				.append("\nleft join report_request rr on xp.id = rr.mountpoint_id")
				.append("\nleft join staff st on xp.ref_customer_contact = st.id")
				.append("\nleft join (select * from survey_respondent s where s.ref_survey in (select id from survey where is_housing = 1)) sr on xp.id = sr.ref_respondent" )
				.append(filterByStaffProfile? "\nwhere xp.id = ? and xp.id in (select expat_id from get_staff_expats(?))" : "\nwhere xp.id = ? ")
				.append("\norder by rr.ctime desc limit 1");
		
			
		try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql, false)) {
			
			// Placeholder order follows the where clause: the expatriate id first, then the staff
			// key when the visibility clause was appended.
			int p = 0;
			
			DataAccess.setKey(stmt, ++p, id);
			
			if(filterByStaffProfile) {
				DataAccess.setKey(stmt, ++p, forUser);
			}
			
			
			try (final ResultSet rset = stmt.executeQuery()) {
			  // No row means either an unknown id or an expatriate outside the caller's staff
			  // list; both end as null.
			  if(rset.next()) {
				  
				 // The detail is built from the scalar columns first. Family members are attached
				 // afterwards because they arrive as one JSON text column.
				 final var xp = new ExpatriateDetail(this, rset.getInt("id"), rset.getTimestamp("ctime"),
						 rset.getTimestamp("mtime"), rset.getInt("ref_customer"), rset.getInt("ref_gender"), 
						 rset.getInt("ref_expat_status"), rset.getInt("ref_relo_cause"),
						 rset.getString("locale"),  rset.getString("sn"), 
						 rset.getString("gn"), getLocalDate(rset, "begins"), 
						 getLocalDate(rset, "ends"), getLocalDate(rset, "dt_tour"), getLocalDate(rset, "birth_date"), 
						 rset.getString("birth_place"), rset.getInt("ref_country_birth"), 
						 rset.getInt("ref_country_start"), rset.getString("address_start"), 
						 rset.getString("address_temp"), rset.getString("address_final"), 
						 getLocalDate(rset, "dt_arrival"), getLocalDate(rset, "dt_consulate"), 
						 getLocalDate(rset, "dt_consulate_family"), getLocalDate(rset, "dt_prefecture"), 
						 getLocalDate(rset, "dt_prefecture_family"), getLocalDate(rset, "dt_start_visa"), 
						 getLocalDate(rset, "dt_end_visa"), getLocalDate(rset, "dt_end_visa_spouse"),	 
						 getLocalDate(rset, "dt_end_res_permit"), rset.getString("job_address"), 
						 rset.getString("job_city"), rset.getInt("job_postcode"),  
						 rset.getString("job_geotag"), rset.getString("perso_email_adress"),
						 rset.getString("pro_email_adress"), rset.getInt("ref_tel_zone"), 
						 rset.getString("tel_main"), rset.getInt("ref_alt_tel_zone"), 
						 rset.getString("tel_secondary"), rset.getString("iban"), 
						 rset.getString("remarks"), rset.getString("sin_id"),
						 rset.getString("spouse_sin"), rset.getString("ameli_auth_spouse"), 
						 rset.getString("socialsecurity_remarks"), 
						 rset.getString("socialsecurity_remarks_family"), rset.getString("ameli_auth"),
						 rset.getString("spouse_foreign_number"), 
						 rset.getString("child1_foreign_number"), rset.getString("child2_foreign_number"),
						 rset.getString("immig_id_spouse"), rset.getString("immig_id_child1"), rset.getString("immig_id_child2"), 
						 rset.getString("immig_pwd_spouse"), rset.getString("immig_pwd_child1"), rset.getString("immig_pwd_child2"),
						 rset.getString("immig_tel_spouse"), rset.getString("immig_tel_child1"), rset.getString("immig_tel_child2"), rset.getString("immig_tel_expat"), 
						 getLocalDate(rset, "dt_end_res_permit_spouse"), getIntArray(rset, "hidden_surveys"), getIntArray(rset, "locked_surveys"), 
						 rset.getInt("ref_customer_contact"), rset.getString("customerContactName"), rset.getInt("is_sensitive"), 
						 rset.getInt("is_waiting4expat"), rset.getInt("is_waiting4cpam"), rset.getInt("has_trial_period"),rset.getInt("skip_gdpr"),
						 rset.getBoolean("housingsearch_furniture"), rset.getBoolean("housingsearch_nofurniture"),
						 rset.getBoolean("housingsearch_paris_center"), rset.getBoolean("housingsearch_paris_north"),
						 rset.getBoolean("housingsearch_paris_south"), rset.getBoolean("housingsearch_paris_west"),
						 rset.getBoolean("housingsearch_paris_east"), rset.getBoolean("housingsearch_suburb_west"),
						 rset.getBoolean("housingsearch_neuilly_boulogne"), rset.getBoolean("housingsearch_other_suburbs"),
						 rset.getBoolean("onFootAccess"), rset.getBoolean("bikePoint"), rset.getBoolean("pmrAccess"), rset.getInt("surveyResponse"), getLocalDate(rset, "dt_request"),
						 getLocalDate(rset, "dt_processed"), getLocalDate(rset, "secu_dt_last_action"), getLocalDate(rset, "secu_dt_file_load"),
						 getLocalDate(rset, "secu_dt_tmpno_rx"), getLocalDate(rset, "dt_end_temp"), getLocalDate(rset, "gdpr_dt_cleared"),
						 rset.getString("prefecture"), rset.getString("immig_id_expat"), rset.getString("immig_pwd_expat"), rset.getString("foreign_number"),
						 rset.getString("ameli_email_expat"), rset.getString("ameli_email_spouse"), rset.getInt("ref_energy_class"), rset.getInt("ref_rent_guarantee"),
						 rset.getInt("ref_paperless_immig"), rset.getInt("ref_paperless_secu"),rset.getInt("immigration_status_expat"),rset.getInt("immigration_status_spouse"),rset.getInt("immigration_status_children"),rset.getString("commute_time"));
				 // family_members holds one json_build_object per expat_family row, with dates
				 // written by to_char, and '[]' when the expatriate has none. Renaming a key in
				 // the SQL changes what deserializeFamilyMembers receives.
				 xp.setFamilyMembers(ExpatriateDetail.deserializeFamilyMembers(xp, _activator.getSharedJsonMapper(), rset.getString("family_members")));
				 
				return xp;
			  }
			}
		}
		
		// Reached when the result set is empty.
		return null;
	}
	
	/**
	 * Lists the expat_service rows of one expatriate with the label and code of each linked
	 * service. The left join keeps a row whose ref_service matches no service, with null label and
	 * code. Staff other than SF must also have the expatriate among get_staff_expats; otherwise
	 * the result is an empty list, not an error.
	 */
	@Override
	public List<IExpatriateSfService> getSofimeServicesForExpat(final IUpdatableUser forUser,
	 int expatId) throws FetchException {
		 final List<IExpatriateSfService> sofimeServices = new ArrayList<>();
		 
		 final boolean filterByStaffProfile = forUser instanceof IStaffUser
			 		&& IStaffUser.Profile.SF != ((IStaffUser) forUser).getProfile();
		 final StringBuilder sql 	
			= new StringBuilder(256)
					.append("select")
					.append("\n es.id, es.ref_service, es.ref_staff, es.task_created, es.ctime, es.mtime, service.label, service.service_code")
					.append("\n from expat_service es" )
					.append("\n left join service on ref_service = service.id where ref_expat = ?")
					.append(filterByStaffProfile? "\nand ref_expat in (select expat_id from get_staff_expats(?))" : "\n");
					
			try (final Connection conn = _activator.getDataSource().getConnection()) {
					
					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql, false)) {
						int p = 0;
						// The expatriate id is bound first and the staff key second, in the order
						// the clauses appear.
						DataAccess.setKey(stmt, ++p, expatId);
						if(filterByStaffProfile) {
							DataAccess.setKey(stmt, ++p, forUser);
						}
						
						try(ResultSet rset = stmt.executeQuery();) {
							while (rset.next()) {
								// task_created is read with getInt, so SQL NULL arrives as 0.
								sofimeServices.add(new ExpatriateSfService(rset.getInt("id"), rset.getTimestamp("ctime"), rset.getTimestamp("mtime"), 
										rset.getInt("ref_staff"), rset.getInt("ref_service"), rset.getInt("task_created"), rset.getString("label"), rset.getString("service_code")));
							}		
						}
					}
					
				} catch (final SQLException | RuntimeException e) {
			 	 throw new FetchException(e.getMessage(), e);
			 }
		 
		 return sofimeServices;
	}
	
	/**
	 * Reads each customer row, with no ordering, into Customer objects. same_adress passes through
	 * as text and is_marketing as an int.
	 */
	@Override
	public List<ICustomer> getCustomers(final IStaffUser forUser)
	 throws FetchException {
		getLogger();
				
		final List<ICustomer> customers = new ArrayList<>();
		final boolean filterByStaffProfile = forUser instanceof IStaffUser
				 		&& IStaffUser.Profile.SF != forUser.getProfile();
				 final StringBuilder sql 	
					= new StringBuilder(256)
							.append("select")
							.append("\nid, label, remarks, postal_adress, invoice_adress, same_adress, tel, ")
							.append("\nis_marketing")
							.append("\nfrom customer");
							
					try (final Connection conn = _activator.getDataSource().getConnection()) {
							try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql, false)) {
								try(ResultSet rset = stmt.executeQuery();) {
									while (rset.next()) {
										customers.add(new Customer(rset.getInt("id"), rset.getString("label"), rset.getString("remarks"),
											rset.getString("postal_adress"), rset.getString("invoice_adress"), rset.getString("same_adress"), 
											rset.getString("tel"), rset.getInt("is_marketing")));
									}		
								}
							}
							
						} catch (final SQLException | RuntimeException e) {
					 	 throw new FetchException(e.getMessage(), e);
					 }		
		return customers;	
	}

	/**
	 * Pairs staff members with customer links through an inner join on staff_customer. A staff
	 * member with three links appears three times, each entry carrying the staff row's own
	 * ref_customer rather than the linked customer. The last three constructor arguments are the
	 * constant 1.
	 */
	@Override
	public List<ICustomerContact> getCustomerContacts(final IStaffUser forUser)
	 throws FetchException {
		getLogger();
				
		final List<ICustomerContact> customerContacts = new ArrayList<>();
		final boolean filterByStaffProfile = forUser instanceof IStaffUser
				 		&& IStaffUser.Profile.SF != forUser.getProfile();
				 final StringBuilder sql 	
					= new StringBuilder(256)
							.append("select")
							.append("\n s.id, s.cn, s.ref_customer ")
							.append("\nfrom staff s join staff_customer sc on sc.ref_staff=s.id");
							
					try (final Connection conn = _activator.getDataSource().getConnection()) {
							try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql, false)) {
								try(ResultSet rset = stmt.executeQuery();) {
									while (rset.next()) {
										customerContacts.add(new CustomerContact(rset.getInt("id"), rset.getString("cn"), rset.getInt("ref_customer"), 1, 1, 1));
									}		
								}
							}
							
						} catch (final SQLException | RuntimeException e) {
					 	 throw new FetchException(e.getMessage(), e);
					 }		
		return customerContacts;	
	}	

	/*
	 * IExpatriateService
	 */

	@Override
	public IStaffUser getWelcomer(final IExpatriate expatriate) throws ItemFetchException {
		// Resolves the staff member assigned to the expatriate. ref_assignee is read on a
		// short-lived connection and looked up in the staff directory after that connection
		// closes. The result is null when the row is absent, the column is NULL or not positive
		// (getInt maps NULL to 0), or the activator has no staff directory.
		Objects.requireNonNull(expatriate, "expatriate");

		int staffId = -1;

		try (Connection conn = _activator.getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, "select ref_assignee from expat where id = ? limit 1")) {
				stmt.setInt(1, expatriate.getId());
				try (ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						staffId = rset.getInt(1);
					}
				}
			}
		}
		catch (SQLException | RuntimeException e) {
			throw new ItemFetchException(null, e.getMessage(), e);
		}

		final IStaffDirectory staffDirectory = _activator.getStaffDirectory();
		return staffId > 0 && staffDirectory != null ? staffDirectory.getUser(staffId) : null;
	}

	/**
	 * Sets the specified {@code parameterIndex} of the given {@code stmt} with the {@code value}. If {@code value} is {@code null} or
	 * is empty once trimmed, the parameter is set to <em>null</em>; otherwise it is set to the trimmed value.
	 *
	 * @param stmt
	 *            the {@linkplain PreparedStatement} (cannot be {@code null})
	 * @param parameterIndex
	 *            the index in statement
	 * @param value
	 *            the text value (can be {@code null})
	 * @throws SQLException
	 *             if an error occurs
	 */
	private void setOptionalText(final PreparedStatement stmt, final int parameterIndex, final String value) throws SQLException {
		final String v;
		// v is assigned inside the condition after the null test, so it is definitely assigned
		// wherever it is read. " x " binds "x", while null, "" and "  " bind SQL NULL.
		stmt.setString(parameterIndex, value == null || (v = value.trim()).isEmpty() ? null : v);
	}

	/**
	 * Lists the visits of one expatriate, optionally of one type, each filled with its places. The
	 * argument must be an ExpatriateSummary because each visit keeps it as its parent; anything
	 * else throws IllegalArgumentException before a connection opens, so that exception is not
	 * wrapped. Visits come from one query and places from a second query covering all visit ids at
	 * once.
	 */
	@Override
	public List<IExpatriateVisit> getVisits(final IExpatriate forExpatriate, final IVisitType ofType) throws FetchException {
		if( !(forExpatriate instanceof ExpatriateSummary) ) {
			throw new IllegalArgumentException("expatriate: " + forExpatriate);
		}

		final List<IExpatriateVisit> visits = new ArrayList<>(8);

		try (Connection conn = _activator.getDataSource().getConnection()) {
			final StringBuilder sql = new StringBuilder(1024)
					.append("select")
					.append("\nid, ctime, mtime, subject, remarks, address, city, postcode, ST_AsEWKT(geotag) as geotag, ref_type, ref_supplier, visit_date, visit_time, is_cancelled=1 as cancelled, ")
					.append("\nis_completed=1 as completed, contact_tel, ref_transportation")
					.append("\nfrom expat_visit")
					.append("\nwhere ref_expat = ?");
			// A null type keeps visits of every type. Otherwise the type id takes the second
			// placeholder.
			if( ofType != null ) {
				sql.append("\nand ref_type = ?");
			}
			sql.append("\norder by id");
			// Indexes the visits by id, so each place row from the second query finds its parent
			// without another query.
			final TIntObjectMap<ExpatriateVisit> map = new TIntObjectHashMap<>(8);
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				int p = 0;
				stmt.setInt(++p, forExpatriate.getId());
				if( ofType != null ) {
					stmt.setInt(++p, ofType.getId());
				}
				try (ResultSet rset = stmt.executeQuery()) {
					while( rset.next() ) {
						final int id = rset.getInt("id");
						final ExpatriateVisit xv = new ExpatriateVisit(
								(ExpatriateSummary) forExpatriate,
								id,
								rset.getTimestamp("ctime"),
								rset.getTimestamp("mtime"),
								rset.getString("subject"),
								rset.getString("remarks"),
								rset.getString("address"),
								rset.getString("city"),
								rset.getString("postcode"),
								GisPoint.parseEwkt(rset.getString("geotag")),
								rset.getInt("ref_type"),
								rset.getInt("ref_supplier"),
								DataAccess.getLocalDate(rset, "visit_date"),
								DataAccess.getLocalTime(rset, "visit_time"),
								rset.getBoolean("cancelled"),
								rset.getBoolean("completed"),
								rset.getString("contact_tel"),
								rset.getInt("ref_transportation"));
						map.put(id, xv);
						visits.add(xv);
					}
				}
			}

			// Skipped when there are no visits, which also avoids emitting an empty "in ()" list,
			// which PostgreSQL rejects.
			if( !map.isEmpty() ) {
				sql.setLength(0);
				sql.append("select")
						.append("\nid, ctime, mtime, is_archived=1 as archived, ref_expat_visit, ref_supplier, place_date, place_time, ST_AsEWKT(geotag) as geotag, sumary, remarks, real_estate_agent, adress, city, ")
						.append("\npostcode, url_ad, surface, price, stair, has_elevator=1 as elevator, off_market = 1 as offMarket, choice_1=1 as choice1, choice_2=1 as choice2, choice_3=1 as choice3, is_selected=1 as selected, contact_tel")
						.append("\nfrom expat_visit_place")
						.append("\nwhere ref_expat_visit in (");
				// The list is built from int keys only, which is why a plain Statement is used.
				// For visits 5 and 9 it reads "in (5,9)"; the map's iteration order does not
				// matter inside an in list.
				for( TIntIterator it = map.keySet().iterator(); it.hasNext(); ) {
					sql.append(it.next());
					if( it.hasNext() ) {
						sql.append(',');
					}
				}
				// Ordering by place id attaches the places to each visit in id order.
				sql.append(')').append("\norder by id");
				try (Statement stmt = DataAccess.createStatement(conn)) {
					try (ResultSet rset = stmt.executeQuery(sql.toString())) {
						while( rset.next() ) {
							final int id = rset.getInt("id");
							final int fk = rset.getInt("ref_expat_visit");

							// Every ref_expat_visit returned is one of the map's keys, because the
							// in list was built from them.
							final ExpatriateVisit xv = map.get(fk);
							final ExpatriateVisitPlace xvp = new ExpatriateVisitPlace(
									xv,
									id,
									rset.getTimestamp("ctime"),
									rset.getTimestamp("mtime"),
									rset.getBoolean("archived"),
									rset.getInt("ref_supplier"),
									DataAccess.getLocalDate(rset, "place_date"),
									DataAccess.getLocalTime(rset, "place_time"),
									GisPoint.parseEwkt(rset.getString("geotag")),
									rset.getString("sumary"),
									rset.getString("remarks"),
									rset.getString("real_estate_agent"),
									rset.getString("adress"),
									rset.getString("city"),
									rset.getString("postcode"),
									rset.getString("url_ad"),
									rset.getBigDecimal("surface"),
									rset.getBigDecimal("price"),
									rset.getString("stair"),
									rset.getBoolean("elevator"),
									rset.getBoolean("offMarket"),
									rset.getBoolean("choice1"),
									rset.getBoolean("choice2"),
									rset.getBoolean("choice3"),
									rset.getBoolean("selected"),
									rset.getString("contact_tel"));
							xv.addPlace(xvp);
						}
					}
				}
			}
		}
		catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}

		// An empty result becomes the shared immutable empty list, so callers must not add to it.
		// A non-empty result is the mutable list built above.
		return !visits.isEmpty() ? visits : Collections.<IExpatriateVisit> emptyList();
	}

	/**
	 * Lists the dated visits of one expatriate as summaries. The expatriate is reloaded from the
	 * database as an ExpatriateSummary to parent each summary, so the argument only supplies the
	 * id. Visits without a date are left out. The rest are ordered by date, then by time with
	 * untimed visits first, then by subject ignoring case.
	 */
	@Override
	public List<IExpatriateVisitSummary> getPlannedVisitSummaries(final IExpatriate forExpatriate) throws FetchException {
		Objects.requireNonNull(forExpatriate, "expatriate");

		final List<IExpatriateVisitSummary> list = new ArrayList<>(8);

		try (Connection conn = _activator.getDataSource().getConnection()) {
			// Stays null when the id matches no row. The check below turns that into
			// IllegalStateException, and the catch rethrows it as ItemFetchException.
			ExpatriateSummary expatriate = null;

			try (PreparedStatement stmt = DataAccess.prepareStatement(
					conn,
					"select\n" +
					"xp.id, xp.ctime, xp.mtime, xp.ref_customer, xp.ref_expat_status, xp.ref_gender, xp.sn, xp.gn, xp.begins, xp.ends, xp.dt_arrival, xp.dt_tour,\n" +
					"array(select ref_survey from survey_hidden where ref_expat = xp.id and is_hidden = 1) as hidden_surveys,\n" +
					"array(select ref_survey from survey_locked where ref_expat = xp.id and is_locked = 1) as locked_surveys,\n" +
					"housingsearch_furnished=1 as housingsearch_furniture, housingsearch_unfurnished=1 as housingsearch_nofurniture,\n" +
					"housingsearch_pariscenter=1 as housingsearch_paris_center, housingsearch_parisnorth=1 as housingsearch_paris_north, housingsearch_parissouth=1 as housingsearch_paris_south, housingsearch_pariswest=1 as housingsearch_paris_west, " +
					"housingsearch_pariseast=1 as housingsearch_paris_east, housingsearch_suburbwest=1 as housingsearch_suburb_west,\n" +
					"housingsearch_neuillyboulogne=1 as housingsearch_neuilly_boulogne, housingsearch_suburbother=1 as housingsearch_other_suburbs \n" +
					"from expat xp\n" +
					"where xp.id = ?")) {
				stmt.setInt(1, forExpatriate.getId());

				try (ResultSet rset = stmt.executeQuery()) {
					if( rset.next() ) {
						expatriate = new ExpatriateSummary(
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
								rset.getBoolean("housingsearch_other_suburbs"));
					}
				}
			}
			if( expatriate == null ) {
				throw new IllegalStateException("expatriate type conversion failed");
			}

			try (PreparedStatement stmt = DataAccess.prepareStatement(
					conn,
					"select\n" +
					"id, ctime, mtime, subject, remarks, address, city, postcode, ST_AsEWKT(geotag) as geotag, ref_type, visit_date, visit_time\n" +
					"from expat_visit\n" +
					"where ref_expat = ? and visit_date is not null\n" +
					"order by visit_date asc, visit_time asc nulls first, lower(subject)")) {
				stmt.setInt(1, forExpatriate.getId());
				try (ResultSet rset = stmt.executeQuery()) {
					while( rset.next() ) {
						list.add(new ExpatriateVisitSummary(
								expatriate,
								rset.getInt("id"),
								rset.getTimestamp("ctime"),
								rset.getTimestamp("mtime"),
								rset.getString("subject"),
								rset.getString("remarks"),
								rset.getString("address"),
								rset.getString("city"),
								rset.getString("postcode"),
								GisPoint.parseEwkt(rset.getString("geotag")),
								rset.getInt("ref_type"),
								DataAccess.getLocalDate(rset, "visit_date"),
								DataAccess.getLocalTime(rset, "visit_time")));
					}
				}
			}
		}
		catch (SQLException | RuntimeException e) {
			throw new ItemFetchException(null, e.getMessage(), e);
		}

		// As in getVisits, an empty result returns the shared immutable list.
		return list.isEmpty() ? Collections.<IExpatriateVisitSummary> emptyList() : list;
	}

	/**
	 * Each *LastModified method from here on reports the value kept by the matching cache; none
	 * opens a connection itself.
	 */
	@Override
	public long getFamilyRelationsLastModified() {
		return _familyRelationCache.getLastModified();
	}

	@Override
	public long getGendersLastModified() {
		return _genderCache.getLastModified();
	}

	@Override
	public long getServicesLastModified() {
		return _relocationServiceCache.getLastModified();
	}

	@Override
	public long getTasksLastModified() {
		return _relocationTaskCache.getLastModified();
	}

	@Override
	public long getLeaseTypesLastModified() {
		return _leaseTypeCache.getLastModified();
	}

	@Override
	public long getRentTerminationSendersLastModified() {
		return _rentTerminationSenderCache.getLastModified();
	}

	@Override
	public long getVisitTypesLastModified() {
		return _visitTypeCache.getLastModified();
	}

	/**
	 * Hands the cache a null predicate; how list treats it is decided by the cache.
	 */
	@Override
	public List<IFamilyRelation> listFamilyRelations() {
		return _familyRelationCache.list(null);
	}

	@Override
	public IFamilyRelation getFamilyRelation(final int id) {
		return _familyRelationCache.get(id);
	}

	@Override
	public List<IGender> listGenders() {
		return _genderCache.list(null);
	}

	@Override
	public IGender getGender(final int id) {
		return _genderCache.get(id);
	}

	/**
	 * Unlike the cached tables, energy classes are read from the database on every call, in
	 * whatever order it returns them. SQLException is rethrown unchecked as RuntimeException.
	 */
	@Override
	public List<IHousingEnergyClass> listHousingEnergyClasses() {
		final List<IHousingEnergyClass> housingEnergyClasses = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
        sql.append("\n select id,label from energy_class");
        try(Connection conn = getDataSource().getConnection()) {
            try( PreparedStatement stmt = DataAccess.prepareStatement(conn, sql) ) {
                try( ResultSet row = stmt.executeQuery() ){
                    while( row.next() ) {
                    	IHousingEnergyClass housingEnergyOne =
                    			new HousingEnergyClass(
                    					row.getInt("id"),
                    					row.getString("label"));
                    	housingEnergyClasses.add(housingEnergyOne);
                    }

                }
            }
    } catch (SQLException e) {
        throw new RuntimeException(e);
    }
		return housingEnergyClasses;
	}

	/**
	 * Same pattern as listHousingEnergyClasses: a fresh, unordered read per call, with
	 * SQLException wrapped in RuntimeException.
	 */
	@Override
	public List<IRentGuarantee> listRentGuarantees() {
		final List<IRentGuarantee> rentGuarantee = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
        sql.append("\n select id,label from rent_guarantee");
        try(Connection conn = getDataSource().getConnection()) {
            try( PreparedStatement stmt = DataAccess.prepareStatement(conn, sql) ) {
                try( ResultSet row = stmt.executeQuery() ){
                    while( row.next() ) {
                    	IRentGuarantee rentGuaranteeOne =
                    			new RentGuarantee(
                    					row.getInt("id"),
                    					row.getString("label"));
                    	rentGuarantee.add(rentGuaranteeOne);
                    }

                }
            }
    } catch (SQLException e) {
        throw new RuntimeException(e);
    }
		return rentGuarantee;
	}

	/**
	 * The statement and result set share one try and the return happens inside it. Both close
	 * after the list is complete and before the connection does.
	 */
	@Override
	public List<IPaperlessStatus> listPaperLessStatus() {
		List<IPaperlessStatus> paperlessStatuses = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("\n select id,label from paperless_status");
		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql);
					ResultSet row = stmt.executeQuery()) {
				while (row.next()) {
					paperlessStatuses.add(
							new PaperlessStatus(row.getInt("id"), row.getString("label")));
				}
				return paperlessStatuses;
			}
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Same structure as listPaperLessStatus, applied to immigration_status.
	 */
	@Override
	public List<IImmigrationStatus> listImmigrationStatus() {
		List<IImmigrationStatus> immigrationStatuses = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("\n select id,label from immigration_status");
		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql);
					ResultSet row = stmt.executeQuery()) {
				while (row.next()) {
					immigrationStatuses.add(
							new ImmigrationStatus(row.getInt("id"), row.getString("label")));
				}
				return immigrationStatuses;
			}
		} catch (SQLException exc) {
			throw new RuntimeException(exc);
		}
	}

	/**
	 * Lookups and lists from here on are served by the caches built in the constructor. get takes
	 * a row id; list and find take a predicate.
	 */
	@Override
	public IRelocationStatus getRelocationStatus(int id) {
		return _relocationStatusCache.get(id);
	}

	@Override
	public IRelocationService getService(int id) {
		return _relocationServiceCache.get(id);
	}

	@Override
	public List<IRelocationService> listServices(Predicate<IRelocationService> predicate) {
		return _relocationServiceCache.list(predicate);
	}

	@Override
	public IRelocationTask getTask(int id) {
		return _relocationTaskCache.get(id);
	}

	@Override
	public List<IRelocationTask> listTasks(Predicate<IRelocationTask> predicate) {
		return _relocationTaskCache.list(predicate);
	}

	@Override
	public long getServiceCategoriesLastModified() {
		return _relocationServiceCategoryCache.getLastModified();
	}

	@Override
	public IRelocationServiceCategory getServiceCategory(int id) {
		return _relocationServiceCategoryCache.get(id);
	}

	@Override
	public List<IRelocationServiceCategory> listServiceCategories(Predicate<IRelocationServiceCategory> predicate) {
		return _relocationServiceCategoryCache.list(predicate);
	}

	@Override
	public long getReasonsLastModified() {
		return _relocationReasonCache.getLastModified();
	}

	@Override
	public long getAgencyPayersLastModified() {
		return _agencyPayerCache.getLastModified();
	}

	@Override
	public IRelocationReason getReason(int id) {
		return _relocationReasonCache.get(id);
	}

	@Override
	public List<IRelocationReason> listReasons(Predicate<IRelocationReason> predicate) {
		return _relocationReasonCache.list(predicate);
	}

	@Override
	public IAgencyPayer getAgencyPayer(int id) {
		return _agencyPayerCache.get(id);
	}

	@Override
	public List<IAgencyPayer> listAgencyPayers(Predicate<IAgencyPayer> predicate) {
		return _agencyPayerCache.list(predicate);
	}

	@Override
	public ILeaseType getLeaseType(int id) {
		return _leaseTypeCache.get(id);
	}

	@Override
	public ILeaseType findLeaseType(Predicate<ILeaseType> predicate) {
		return _leaseTypeCache.find(predicate);
	}

	@Override
	public List<ILeaseType> listLeaseTypes(Predicate<ILeaseType> predicate) {
		return _leaseTypeCache.list(predicate);
	}

	@Override
	public long getRentModesLastModified() {
		return _rentModeCache.getLastModified();
	}

	@Override
	public IRentMode getRentMode(int id) {
		return _rentModeCache.get(id);
	}

	@Override
	public IRentMode findRentMode(Predicate<IRentMode> predicate) {
		return _rentModeCache.find(predicate);
	}

	@Override
	public List<IRentMode> listRentModes(Predicate<IRentMode> predicate) {
		return _rentModeCache.list(predicate);
	}

	@Override
	public IRentTerminationSender getRentTerminationSender(int id) {
		return _rentTerminationSenderCache.get(id);
	}

	@Override
	public IRentTerminationSender findRentTerminationSender(Predicate<IRentTerminationSender> predicate) {
		return _rentTerminationSenderCache.find(predicate);
	}

	@Override
	public List<IRentTerminationSender> listRentTerminationSenders(
			Predicate<IRentTerminationSender> predicate) {
		return _rentTerminationSenderCache.list(predicate);
	}

	@Override
	public IVisitType getVisitType(int id) {
		return _visitTypeCache.get(id);
	}

	@Override
	public IVisitType findVisitType(Predicate<IVisitType> predicate) {
		return _visitTypeCache.find(predicate);
	}

	@Override
	public List<IVisitType> listVisitTypes(Predicate<IVisitType> predicate) {
		return _visitTypeCache.list(predicate);
	}

	@Override
	public List<IRelocationStatus> listRelocationStatus(Predicate<IRelocationStatus> predicate) {
		return _relocationStatusCache.list(predicate);
	}

	/**
	 * Replaces the remarks of one visit place after checking that the place belongs to visitId and
	 * the visit to expatId. A mismatch or unknown id throws StatusException.notFound(). The check
	 * and the update are separate statements, with no DataTransaction around them.
	 */
	@Override
	public void updateVisitPlaceRemarks(int expatId, int visitId, int placeId, String remarks) throws ItemStoreException, StatusException {
		try (Connection conn = _activator.getDataSource().getConnection()) {
			boolean found = false;
			// The joined select with limit 1 only tests that such a row exists.
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, "select\n" + "xvp.id\n" + "from expat_visit_place xvp\n"
					+ "join expat_visit xv on xvp.ref_expat_visit = xv.id\n" + "where xv.ref_expat = ? and xv.id = ? and xvp.id = ?\n" + "limit 1")) {
				stmt.setInt(1, expatId);
				stmt.setInt(2, visitId);
				stmt.setInt(3, placeId);
				try (ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						found = true;
					}
				}
			}
			if (!found) {
				throw StatusException.notFound();
			}

			// "is distinct from" treats two NULLs as equal, so resending the same remarks, or null
			// over null, updates no row.
			try (PreparedStatement stmt = conn.prepareStatement("update expat_visit_place set remarks = ? where remarks is distinct from ? and id = ?")) {
				stmt.setString(1, remarks);
				stmt.setString(2, remarks);
				stmt.setInt(3, placeId);
				stmt.executeUpdate();
			}
		} catch (SQLException | RuntimeException err) {
			// SQL and runtime failures are both rethrown as ItemStoreException.
			throw new ItemStoreException(null, err.getMessage(), err);
		}
	}

	/**
	 * Ranks a visit place among the expatriate's first three choices and returns the ids holding
	 * choice_1 to choice_3 afterwards, in rank order. choice 0 removes the place from the ranking
	 * and 1 to 3 moves it to that rank; anything else throws IllegalArgumentException before a
	 * connection opens. The place must belong to one of this expatriate's visits, otherwise
	 * StatusException.forbidden() is thrown. All steps share one REPEATABLE_READ transaction.
	 */
	@Override
	public TIntList updateVisitPlaceChoice(IExpatriate expatriate, int placeId, int choice) throws ItemStoreException, StatusException {
		if (choice < 0 || choice > 3) {
			throw new IllegalArgumentException("choice: " + choice);
		}

		// Reused for both the working order and the returned result.
		final TIntList choices = new TIntArrayList(4);
		try (final Connection conn = getDataSource().getConnection(); final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
			int visitId = -1;
			boolean allow = false;
			boolean isCurrentChoice = false;

			try (PreparedStatement stmt = conn.prepareStatement("select xvp.id as place_id, xv.id as visit_id, xvp.choice_1=1 as c1, xvp.choice_2=1 as c2, xvp.choice_3=1 as c3 \n"
					+ "from expat_visit_place xvp\n"
					+ "join expat_visit xv on xvp.ref_expat_visit = xv.id\n"
					+ "where xv.ref_expat = ? and xvp.id = ?")) {
				stmt.setInt(1, expatriate.getId());
				stmt.setInt(2, placeId);
				try (ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						// The query already filters on placeId, so allow is true whenever a row
						// exists; visitId stays -1 otherwise.
						allow = rset.getInt("place_id") == placeId;
						visitId = allow ? rset.getInt("visit_id") : -1;
						// != binds tighter than &&, so the third test reads choice == 3 && c3. A
						// place that already holds the requested rank skips every write and only
						// re-reads the current order.
						isCurrentChoice = allow && (choice == 1 && rset.getBoolean("c1") || choice == 2 && rset.getBoolean("c2") || choice == 3
								&& rset.getBoolean("c3") != false);
					}
				}
			}

			if (!allow || visitId <= 0) {
				throw StatusException.forbidden();
			}

			// "choice_1 desc" puts rank-1 places ahead of rank-2 and rank-3 ones, with ties broken
			// by id. The case expression reports a place flagged more than once at its highest
			// rank.
			final String selectOrderedChoices = "select\n" + "xvp.id, case when xvp.choice_1=1 then 1 " + "when xvp.choice_2=1 then 2 " + "when xvp.choice_3=1 then 3 "
					+ "end as choice\n" + "from expat_visit_place xvp\n"
					+ "join expat_visit xv on xvp.ref_expat_visit = xv.id\n"
					+ "where xv.ref_expat = ? and (xvp.choice_1=1 or xvp.choice_2=1 or xvp.choice_3=1)\n"
					+ "order by xvp.choice_1 desc, xvp.choice_2 desc, xvp.choice_3 desc, xvp.id";

			if (!isCurrentChoice) {
				choices.clear();

				try (PreparedStatement stmt = DataAccess.prepareStatement(conn, selectOrderedChoices)) {
					stmt.setInt(1, expatriate.getId());
					try (ResultSet rset = stmt.executeQuery()) {
						while (rset.next()) {
							choices.add(rset.getInt("id"));
						}
					}
				}

				// Move the place to the requested rank (0 removes it) and keep at most three choices
				choices.remove(placeId);
				// Example: order [10, 20, 30] with place 40 moved to rank 2. The removal is a
				// no-op, inserting at offset 1 gives [10, 40, 20, 30], and trimming leaves [10,
				// 40, 20], so 30 loses its flag. With only [10] and rank 3, the rank exceeds the
				// size, so 40 is appended and becomes choice_2.
				if (choice > 0) {
					if (choice > choices.size()) {
						choices.add(placeId);
					}
					else {
						choices.insert(choice - 1, placeId);
					}
				}

				// removeAt drops by offset, unlike the remove above, which drops the first element
				// equal to the value. The loop keeps offsets 0 to 2.
				while (choices.size() > 3) {
					choices.removeAt(3);
				}

				final StringBuilder sql = new StringBuilder(256);
				sql.append("update expat_visit_place");
				sql.append("\nset choice_1 = 0, choice_2 = 0, choice_3 = 0");
				// Clears the flags on every place of this expatriate's visits except those kept.
				// Only int ids are concatenated into the SQL, so no text input reaches it.
				sql.append("\nwhere ref_expat_visit in (select id from expat_visit where ref_expat = ").append(expatriate.getId()).append(')');
				// With an empty list, for instance after removing the only ranked place, every
				// place of the expatriate is cleared.
				if (!choices.isEmpty()) {
					sql.append(" and id not in (");
					for (TIntIterator it = choices.iterator(); it.hasNext();) {
						sql.append(it.next());
						if (it.hasNext()) {
							sql.append(',');
						}
					}
					sql.append(')');
				}
				try (Statement stmt = conn.createStatement()) {
					stmt.executeUpdate(sql.toString());
				}

				// Parameter 4 is set once and kept across addBatch. For each kept id at offset i
				// exactly one flag is 1: offset 0 gets (1,0,0) and offset 2 gets (0,0,1). The
				// ref_expat condition keeps the update within this expatriate's visits.
				try (PreparedStatement stmt = conn.prepareStatement("update expat_visit_place\n" + "set choice_1 = ?, choice_2 = ?, choice_3 = ?\n" + "where ref_expat_visit in (select id from expat_visit where ref_expat = ?) and id = ?")) {
					stmt.setInt(4, expatriate.getId());
					for (int i = 0; i < choices.size(); i++) {
						stmt.setInt(5, choices.get(i));
						stmt.setInt(1, i == 0 ? 1 : 0);
						stmt.setInt(2, i == 1 ? 1 : 0);
						stmt.setInt(3, i == 2 ? 1 : 0);
						stmt.addBatch();
					}
					stmt.executeBatch();
				}
			}

			// Re-read inside the transaction, so the returned ids are what the database holds at
			// commit, in rank order, whether or not anything was rewritten.
			choices.clear();
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, selectOrderedChoices)) {
				stmt.setInt(1, expatriate.getId());
				try (ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						choices.add(rset.getInt("id"));
					}
				}
			}

			// Reached only when no step threw. The path that leaves an unchanged rank alone
			// commits as well.
			tx.commit();
			return choices;
		} catch (SQLException exc) {
			// Only SQLException is converted into ItemStoreException here.
			throw new ItemStoreException(null, exc.getMessage(), exc);
		}
	}

    @Override
    public boolean isAcceptableMail(final String mail) {
        // Null and empty strings fail before the pattern runs. The pattern then requires exactly
        // one '@' with text on both sides.
        return mail != null && !mail.isEmpty() && ACCEPTABLE_MAIL.matcher(mail).matches();
    }

    /**
     * Returns the highest expat_document id of this expatriate whose type is the highest-id
     * document_type labelled 'PlanningReport', or -1 when there is none. max() over no rows still
     * yields one row holding NULL, which is why wasNull is checked rather than relying on
     * rs.next(). SQLException is rethrown as RuntimeException.
     */
    @Override
    public long getPlanningReport(final IUpdatableUser forUser, final IExpatriate expat) throws FetchException {
        final boolean filterByStaffProfile = forUser instanceof IStaffUser && IStaffUser.Profile.SF != ((IStaffUser) forUser).getProfile();

        // The inner max(id) makes the type subquery return a single value even if several document
        // types carry the label.
        final StringBuilder sb = new StringBuilder(128).append("select max(id) as id from expat_document ").append("\nwhere ref_expat = ? and ref_type = (select max(id) from document_type where techlabel = 'PlanningReport')");

        try (final Connection conn = this._activator.getDataSource().getConnection()) {
            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sb, false)) {
                stmt.setInt(1, expat.getId());
                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        final int id = rs.getInt("id");
                        if (!rs.wasNull()) {
                            return id;
                        }
                    }
                    return -1;
                }
            }
        } catch (final SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Counts this expatriate's visit places whose mtime is later than the newest
     * expat_visit_checked row for the expatriate, or a fixed fallback timestamp when none exists.
     * It also requires place_date to be today or later in UTC. A NULL place_date fails that
     * comparison and is not counted.
     */
    @Override
    public int getUncheckedVisitCount(final IExpatriate expat) throws FetchException {
        try (final Connection conn = this._activator.getDataSource().getConnection()) {
            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "select\n"
                    + "count(*)\n"
                    + "from expat_visit_place xpvp\n"
                    + "join expat_visit xpv on xpvp.ref_expat_visit = xpv.id\n"
                    + "where xpv.ref_expat = ?\n"
                    + "and xpvp.mtime > (select coalesce(max(ck.ctime),'2020-01-01'::timestamp) from expat_visit_checked ck where ck.ref_expat = xpv.ref_expat)\n"
                    + "and xpvp.place_date >= (now() at time zone 'utc')::date")) {
                // A null expat throws NullPointerException here. Only SQLException is converted to
                // FetchException.
                stmt.setInt(1, Objects.requireNonNull(expat, "expat").getId());
                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
                return 0;
            }
        } catch (final SQLException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }
    }

    /**
     * Same rule as getUncheckedVisitCount applied to the visits themselves: mtime after the latest
     * expat_appointment_checked row, and visit_date today or later in UTC.
     */
    @Override
    public int getUncheckedAppointmentCount(final IExpatriate expat) throws FetchException {
        try (final Connection conn = this._activator.getDataSource().getConnection()) {
            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, "select\n"
                    + "count(*)\n"
                    + "from expat_visit xpv\n"
                    + "where xpv.ref_expat = ?\n"
                    + "and xpv.mtime > (select coalesce(max(ck.ctime),'2020-01-01'::timestamp) from expat_appointment_checked ck where ck.ref_expat = xpv.ref_expat)\n"
                    + "and xpv.visit_date >= (now() at time zone 'utc')::date")) {
                stmt.setInt(1, Objects.requireNonNull(expat, "expat").getId());
                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
                return 0;
            }
        } catch (final SQLException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }
    }

    /**
     * Records a check by inserting a row that supplies only ref_expat. getUncheckedVisitCount
     * compares place mtimes with max(ctime) over these rows.
     */
    @Override
    public void visitsChecked(final IExpatriate expat) throws ItemStoreException {
        try (final Connection connection = this._activator.getDataSource().getConnection()) {
            try (final PreparedStatement ps = connection.prepareStatement("insert into expat_visit_checked (ref_expat) values (?)")) {
                ps.setInt(1, Objects.requireNonNull(expat, "expat").getId());
                ps.executeUpdate();
            }
        } catch (final SQLException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

    /**
     * Appointment counterpart of visitsChecked; its rows feed getUncheckedAppointmentCount.
     */
    @Override
    public void appointmentsChecked(final IExpatriate expat) throws ItemStoreException {
        try (final Connection connection = this._activator.getDataSource().getConnection()) {
            try (final PreparedStatement ps = connection.prepareStatement("insert into expat_appointment_checked (ref_expat) values (?)")) {
                ps.setInt(1, Objects.requireNonNull(expat, "expat").getId());
                ps.executeUpdate();
            }
        } catch (final SQLException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

    /**
     * Returns the expatriate's welcome-stage flags, each 1 read as true and 0 or NULL as false, or
     * null when no row exists. If several rows exist, only the first one returned is used.
     */
    @Override
    public IWelcomeStage getWelcomeStage(final IExpatriate expatriate) throws ItemFetchException {
        try (final Connection connection = getDataSource().getConnection()) {
            try (final PreparedStatement ps = connection.prepareStatement("select\n"
                    + "id, ctime, mtime, show_welcome=1 as welcome, show_profile=1 as profile, show_survey=1 as survey, show_document=1 as document, show_appointment=1 as appointment, show_thankyou=1 as thankyou\n"
                    + "from expat_welcome_stage\n"
                    + "where ref_expat = ?")) {
                ps.setInt(1, expatriate.getId());
                try (final ResultSet rset = ps.executeQuery()) {
                    if (rset.next()) {
                        return new WelcomeStage(rset.getInt("id"), rset.getTimestamp("ctime"), rset.getTimestamp("mtime"), rset.getBoolean("welcome"), rset.getBoolean("profile"),
                                rset.getBoolean("survey"), rset.getBoolean("document"), rset.getBoolean("appointment"), rset.getBoolean("thankyou"));
                    } else {
                        return null;
                    }
                }
            }
        } catch (SQLException | RuntimeException ex) {
            throw new ItemFetchException(null, ex.getMessage(), ex);
        }
    }

    /**
     * Marks one stage as done, inserting the expatriate's row when none exists. The column is
     * "show_" plus the enum constant's name, so each constant must name a column; PostgreSQL folds
     * the unquoted name to lower case. The update touches only rows not yet at 1, so marking a
     * done stage again updates zero rows. Everything runs in one REPEATABLE_READ transaction.
     */
    @Override
    public void markWelcomeStageDone(final IExpatriate expatriate, final IWelcomeStage.Stage stageDone) throws ItemStoreException {
        Objects.requireNonNull(expatriate, "expatriate");
        Objects.requireNonNull(stageDone, "stage");
        try (final Connection conn = getDataSource().getConnection()) {
            try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                int id = 0;
                try (final PreparedStatement stmt = DataAccess.prepareStatement(conn,
                        "select id from expat_welcome_stage where ref_expat=? limit 1")) {
                    stmt.setInt(1, expatriate.getId());
                    try (final ResultSet rset = stmt.executeQuery()) {
                        if (rset.next()) {
                            id = rset.getInt("id");
                        }
                    }
                }
                // each stage has its own show_<stage> column
                boolean insert = false;
                int updateCount;
                // id stays 0 when no row was found, which selects the insert branch.
                if (id > 0) {
                    try (final PreparedStatement updateStmt = DataAccess.prepareStatement(conn,
                            "update expat_welcome_stage set show_" + stageDone.name() + " = 1"
                            + " where show_" + stageDone.name() + " is distinct from 1 and ref_expat = ?")) {
                        updateStmt.setInt(1, expatriate.getId());
                        updateCount = updateStmt.executeUpdate();
                        if (updateCount > 1) {
                            insert = true;
                        }
                    }
                } else {
                    try (final PreparedStatement insertStmt = DataAccess.prepareStatement(conn,
                            "insert into expat_welcome_stage (ref_expat, show_" + stageDone.name() + ")"
                            + " values (?, 1)")) {
                        insertStmt.setInt(1, expatriate.getId());
                        updateCount = insertStmt.executeUpdate();
                        insert = true;
                    }
                }
                // Logs the expatriate's id and name, the stage, the branch flag and the row count.
                getLogger().info("[{}/{}] {} stage done; {} {}.", expatriate.getId(), expatriate.getCommonName(),
                        stageDone.name(), insert ? "inserted" : "updated", updateCount);
                tx.commit();
            }
        } catch (final SQLException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

    /**
     * Deletes every welcome-stage row of the expatriate and logs the count at warn level.
     * getWelcomeStage then returns null until a stage is marked again.
     */
    @Override
    public void resetWelcomeStages(final IExpatriate expatriate) throws ItemStoreException {
        try (final Connection conn = getDataSource().getConnection()) {
            try (final PreparedStatement stmt = conn.prepareStatement(
                    "delete\n"
                    + "from expat_welcome_stage\n"
                    + "where ref_expat = ?")) {
                stmt.setInt(1, expatriate.getId());
                final int deleted = stmt.executeUpdate();
                getLogger().warn("Deleted {} record(s) from expat_welcome_stage (ref_expat:={}).", deleted,
                        expatriate.getId());
            }
        } catch (final SQLException | RuntimeException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

    /**
     * Trims the address and matches it against expat.mail, ignoring case on both sides. Returns
     * the id of a matching row, or 0 when the input is null or blank or nothing matches. With
     * duplicates, limit 1 without ordering returns any one of them.
     */
    @Override
    public int getExpatMailId(String mail) throws FetchException {
        // The trimmed value replaces the parameter, so "  A@B " is looked up as "A@B".
        if (mail != null && !(mail = mail.trim()).isEmpty()) {
            try (final Connection conn = getDataSource().getConnection()) {
                try (final PreparedStatement stmt = conn.prepareStatement(
                        "select\n"
                        + "id from expat where lower(mail) = lower(?)\n"
                        + "limit 1")) {
                    stmt.setString(1, mail);
                    try (final ResultSet rset = stmt.executeQuery()) {
                        if (rset.next()) {
                            return rset.getInt(1);
                        }
                    }
                }
            } catch (final SQLException | RuntimeException ex) {
                throw new FetchException(ex.getMessage(), ex);
            }
        }
        return 0;
    }

    /**
     * Returns front_communication as transformed by a database function called with a null second
     * argument, or null when the id matches no row.
     */
    @Override
    public String getExpatCommunication(final IExpatriate expat) throws FetchException {
        try (final Connection conn = getDataSource().getConnection()) {
            try (final PreparedStatement stmt = conn.prepareStatement(
                    "select\n"
                    + "clean_text(front_communication, null) from expat where id = ?")) {
                stmt.setInt(1, expat.getId());
                try (final ResultSet rset = stmt.executeQuery()) {
                    if (rset.next()) {
                        return rset.getString(1);
                    }
                }
            }
        } catch (final SQLException | RuntimeException ex) {
            throw new FetchException(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Sets dt_arrival on the expatriate whose id is the user's id. "is distinct from" skips the
     * write when the stored date already equals the new one, NULL included, so the debug log fires
     * only when a row changed.
     */
    @Override
    public void updateArrivalDate(final IExpatUser user, final LocalDate arrivalDate) throws ItemStoreException {
        final Logger log = getLogger();
        try (final Connection conn = getDataSource().getConnection()) {
            try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {
                try (final PreparedStatement stmt = conn.prepareStatement(
                        "update expat\n"
                        + "set dt_arrival = ?\n"
                        + "where id = ? and dt_arrival is distinct from ?")) {
                    int p = 0;
                    DataAccess.setDate(stmt, ++p, arrivalDate);
                    stmt.setInt(++p, user.getId());
                    DataAccess.setDate(stmt, ++p, arrivalDate);
                    final int updateCount = stmt.executeUpdate();
                    if (updateCount > 0) {
                        log.debug("expat({}): updated {}.", user.getId(), updateCount);
                    }
                }
                tx.commit();
            }
        } catch (final SQLException | RuntimeException ex) {
            throw new ItemStoreException(null, ex.getMessage(), ex);
        }
    }

	/**
	 * Applies family-member changes for one expatriate on the caller's connection, so they share
	 * the caller's transaction and reach commit only with it. Deletions run first; then members
	 * with a positive id are updated and the rest inserted. The first member's type picks the last
	 * column for the whole list: secu_sin for an IFamilyMemberSocialSecurity, work_in_france
	 * otherwise. Null or empty collections are skipped.
	 */
	private void updateFamilyMember(int expatId, List<IFamilyMemberGeneric> familyMembers,
			TIntSet removedFamilyMemberIds, Logger log, Connection conn) throws SQLException {

		boolean isSocialSecurityUpdate = false;

		//Check if social security family member or
		//generic family member is updated.
		if (familyMembers != null && !familyMembers.isEmpty()) {
			// Only the first element is inspected; a mixed list still gets the column chosen here.
			isSocialSecurityUpdate = familyMembers.get(0) instanceof IFamilyMemberSocialSecurity;
		}

		//Delete removed family members.
		if (removedFamilyMemberIds != null && !removedFamilyMemberIds.isEmpty()) {
			// The ids are ints, so they are appended directly. The ref_expat condition limits the
			// delete to this expatriate's members; for ids {3, 8} the tail reads "and id in
			// (3,8)".
			final StringBuilder sql = new StringBuilder(128).append("delete from expat_family where ref_expat = ")
					.append(expatId).append("\n").append("and id in (");

			TIntIterator it = removedFamilyMemberIds.iterator();
			while (it.hasNext()) {
				sql.append(it.next());
				if (it.hasNext()) {
					sql.append(',');
				}
			}
			sql.append(')');

			try (Statement stmt = conn.createStatement()) {
				int deleteCount = stmt.executeUpdate(sql.toString());
				log.debug("expat({}): deleted {} family member(s).", expatId, deleteCount);
			}
		}

		//Separate create or update.
		if (familyMembers != null && !familyMembers.isEmpty()) {
			final List<IFamilyMemberGeneric> create = new ArrayList<IFamilyMemberGeneric>(familyMembers.size());
			final List<IFamilyMemberGeneric> update = new ArrayList<IFamilyMemberGeneric>(familyMembers.size());

			// An id of 0 or below marks a member that is not stored yet.
			for (IFamilyMemberGeneric fm : familyMembers) {
				if (fm.getId() > 0) {
					update.add(fm);
				} else {
					create.add(fm);
				}
			}

			if (!update.isEmpty()) {
				final StringBuilder sql = new StringBuilder("update expat_family set ")
						.append("\n ref_expat_family_relation=?, sn=?, ").append("gn=?, birth_date=?, remarks=?, ")
						.append(isSocialSecurityUpdate ? "\n secu_sin = ? " : "\n work_in_france= ? ")
						.append("\n where id = ? and ref_expat = ? ");

				try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
					// Parameter 8, ref_expat, is bound once and survives each addBatch, while the
					// loop rebinds 1 to 7. Parameter 6 takes the secu_sin or work_in_france value
					// and 7 the member id, which relies on exactly one instanceof branch binding.
					stmt.setInt(8, expatId);
					for (IFamilyMemberGeneric fm : update) {

						int p = 0;

						//Relationship
						stmt.setInt(++p, fm.getRelationship().getId());

						//Name
						stmt.setString(++p, fm.getSurName());

						//Name-2
						stmt.setString(++p, fm.getGivenName());

						//Birth date.
						DataAccess.setDate(stmt, ++p, fm.getBirthDate());

						//Remarks
						stmt.setString(++p, fm.getRemarks());

						//Social security number or working-in-France flag.
						if (fm instanceof IFamilyMemberSocialSecurity) {
							stmt.setString(++p, ((IFamilyMemberSocialSecurity) fm).getSocialSecurityNumber());
						}
						if (fm instanceof IFamilyMemberPrototype) {
							stmt.setInt(++p, ((IFamilyMemberPrototype) fm).isWorkingInFrance() ? 1 : 0);
						}

						//Identifier
						stmt.setInt(++p, fm.getId());

						//Add statement to batch.
						stmt.addBatch();
					}

					// DataAccess.sum adds up the per-statement counts returned by the batch.
					final long updated = DataAccess.sum(stmt.executeBatch());
					if (updated != 0) {
						log.debug("expat({}): updated {} family member(s).", expatId, updated);
					}
				}
			}

			if (!create.isEmpty()) {
				final StringBuilder sql = new StringBuilder("insert into expat_family ")
						.append("\n (ref_expat, ref_expat_family_relation, sn, gn, birth_date, remarks ")
						.append(isSocialSecurityUpdate ? "\n, secu_sin " : "\n, work_in_france ")
						.append("\n ) values (?,?,?,?,?,?,?)");

				try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
					// ref_expat takes parameter 1 once. p starts at 1, so the first ++p lands on 2
					// and the last value on 7.
					stmt.setInt(1, expatId);
					for (IFamilyMemberGeneric fm : create) {
						int p = 1;

						//Relationship
						stmt.setInt(++p, fm.getRelationship().getId());

						//Name
						stmt.setString(++p, fm.getSurName());

						//Name-2
						stmt.setString(++p, fm.getGivenName());

						//Birth date.
						DataAccess.setDate(stmt, ++p, fm.getBirthDate());

						stmt.setString(++p, fm.getRemarks());

						if (fm instanceof IFamilyMemberSocialSecurity) {
							stmt.setString(++p, ((IFamilyMemberSocialSecurity) fm).getSocialSecurityNumber());
						}
						if (fm instanceof IFamilyMemberPrototype) {
							stmt.setInt(++p, ((IFamilyMemberPrototype) fm).isWorkingInFrance() ? 1 : 0);
						}

						//Add statement to batch.
						stmt.addBatch();
					}

					final long added = DataAccess.sum(stmt.executeBatch());
					if (added != 0) {
						log.debug("expat({}): added {} family member(s).", expatId, added);
					}
				}
			}
		}
	}

	/**
	 * Updates the expatriate's own profile fields and family members in one REPEATABLE_READ
	 * transaction keyed on the user's id, then invalidates the expat directory. Any SQL or runtime
	 * failure becomes ItemStoreException and skips the invalidation.
	 */
	public void updateAccount(IExpatUser user, IGender gender, String sn, String gn, String homeMail, String workMail,
			ICallCode code1, String telephone1, ICallCode code2, String telephone2, String addressOld, String addressNew,
			LocalDate arrival, String addressWork, String cityWork, String postCodeWork, LocalDate birthDate,
			String birthPlace, ICountry birthCountry, List<IFamilyMemberGeneric> familyMembers,
			TIntSet removedFamilyMemberIds) throws ItemStoreException {

		Logger log = getLogger();

		try (Connection conn = getDataSource().getConnection()) {
			try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ);) {
				try (PreparedStatement stmt = conn.prepareStatement("update expat\n" + "set "
						+ "ref_gender = ?, sn = ?, gn = ?, perso_email_adress = ?, pro_email_adress = ?, "
						+ "ref_tel_zone = ?, tel_main = ?, ref_alt_tel_zone = ?, tel_secondary = ?, "
						+ "dt_arrival = ?, birth_date = ?, birth_place = ?, ref_country_birth = ?, "
						+ "address_start = ?, address_final = ?, job_address = ?, job_city = ?, "
						+ "job_postcode = ?\n" + "where id = ?")) {

					int p = 0;

					// setKey binds each reference argument, such as gender, call codes and
					// country, as its key. Binding follows the set list: addressOld goes to
					// address_start and addressNew to address_final.
					DataAccess.setKey(stmt, ++p, gender);

					stmt.setString(++p, sn);

					stmt.setString(++p, gn);

					//homeMail
					stmt.setString(++p, homeMail);

					//workMail
					stmt.setString(++p, workMail);

					//code1
					DataAccess.setKey(stmt, ++p, code1);

					//telephone1
					stmt.setString(++p, telephone1);

					//code2
					DataAccess.setKey(stmt, ++p, code2);

					//telephone2
					stmt.setString(++p, telephone2);

					//arrival
					DataAccess.setDate(stmt, ++p, arrival);

					//birthdate
					DataAccess.setDate(stmt, ++p, birthDate);

					//birthPlace
					stmt.setString(++p, birthPlace);

					//birthCountry
					DataAccess.setKey(stmt, ++p, birthCountry);

					//addressOld
					stmt.setString(++p, addressOld);

					//addressNew
					stmt.setString(++p, addressNew);

					//addressWork
					stmt.setString(++p, addressWork);

					//cityWork
					stmt.setString(++p, cityWork);

					//postCodeWork
					stmt.setString(++p, postCodeWork);

					//Identifier
					stmt.setInt(++p, user.getId());

					int updateCount = stmt.executeUpdate();
					log.debug("expat({}): updated {}.", user.getId(), updateCount);
				}

				// Runs on the same connection before commit, so profile and family changes are
				// committed together.
				this.updateFamilyMember(user.getId(), familyMembers, removedFamilyMemberIds, log, conn);

				tx.commit();
			}

		} catch (SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}

		{
			// Runs after the connection has closed and only when nothing was thrown, so the
			// directory is invalidated only after a successful commit.
			IExpatDirectory directory = getActivator().getExpatDirectory();
			if (directory != null) {
				log.debug("Invalidating expat directory cache.");
				directory.invalidate();
			}
		}
	}

	/**
	 * Updates an expatriate on behalf of staff. An SF user rewrites the full profile, including
	 * locale, IBAN, addresses and remarks, and applies family changes in the same transaction. Any
	 * other profile can change only personal mail, the two phones with their call codes, and the
	 * IBAN; the family arguments are ignored. Both paths invalidate the expat directory after a
	 * successful commit.
	 */
	public void updateExpat(IStaffUser user, int id, String textLocale, IGender gender, String sn, String gn,
			String homeMail, String professionalMail, ICallCode code1, String telephone1, ICallCode code2,
			String telephone2, LocalDate dateOfBirth, String placeOfBirth, ICountry countryOfBirth, String iban,
			String homeAddress, String companyAddress, String companyCity, String companyPostcode,
			String temporaryAddress, String remarks, List<IFamilyMemberGeneric> familyMembers,
			TIntSet removedFamilyMemberIds) throws ItemStoreException {

		Logger log = this.getLogger();

		//Update full information.
		if (user.getProfile() == IStaffUser.Profile.SF) {

			try (Connection conn = getDataSource().getConnection()) {
				try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

					final StringBuilder sql = new StringBuilder(256).append("update expat").append("\n")
							.append("set locale = ?, ref_gender = ?, sn = ?, gn = ?, perso_email_adress = ?, ")
							.append("pro_email_adress = ?, ref_tel_zone = ?, tel_main = ?, ref_alt_tel_zone = ?, ")
							.append("tel_secondary = ?, birth_date = ?, ").append("\n")
							.append("birth_place = ?, ref_country_birth = ?, iban = ?, address_start = ?, ")
							.append("job_address = ?, job_city = ?, job_postcode = ?, address_temp = ?, remarks = ?")
							.append("\n").append("where id = ?");

					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

						// Twenty set placeholders plus the id make 21, and the binding order must
						// follow the column order above: locale first, remarks twentieth, id last.
						int p = 0;

						//Locale
						stmt.setString(++p, textLocale);

						//Gender
						DataAccess.setKey(stmt, ++p, gender);

						//SN
						stmt.setString(++p, sn);

						//GN
						stmt.setString(++p, gn);

						//Home Mail
						stmt.setString(++p, homeMail);

						//Professional Mail
						stmt.setString(++p, professionalMail);

						//Telephone Code 1
						DataAccess.setKey(stmt, ++p, code1);

						//Telephone 1
						stmt.setString(++p, telephone1);

						//Telephone Code 2
						DataAccess.setKey(stmt, ++p, code2);

						//Telephone 2
						stmt.setString(++p, telephone2);

						//Birth Date
						DataAccess.setDate(stmt, ++p, dateOfBirth);

						//Birth Place
						stmt.setString(++p, placeOfBirth);

						//Birth Country
						DataAccess.setKey(stmt, ++p, countryOfBirth);

						//IBAN
						stmt.setString(++p, iban);

						//Home Address
						stmt.setString(++p, homeAddress);

						//Professional Address
						stmt.setString(++p, companyAddress);

						//Professional City
						stmt.setString(++p, companyCity);

						//Professional postCode
						stmt.setString(++p, companyPostcode);

						//Temporary Address
						stmt.setString(++p, temporaryAddress);

						//Remarks
						stmt.setString(++p, remarks);

						//Identifier
						stmt.setInt(++p, id);

						int updateCount = stmt.executeUpdate();
						log.debug("expat({}): updated {}.", user.getId(), updateCount);
					}

					// Family changes are keyed on the expatriate id, not on the staff user's id.
					this.updateFamilyMember(id, familyMembers, removedFamilyMemberIds, log, conn);

					tx.commit();
				}
			} catch (SQLException | RuntimeException e) {
				throw new ItemStoreException(null, e.getMessage(), e);
			}
		}
		//Update limited information.
		else {
			try (Connection conn = getDataSource().getConnection()) {
				try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ);) {

					final StringBuilder sql = new StringBuilder(256).append("update expat").append("\n")
							.append("set perso_email_adress = ?, ref_tel_zone = ?, ")
							.append("tel_main = ?, ref_alt_tel_zone = ?, tel_secondary = ?, iban = ?").append("\n")
							.append("where id = ?");

					try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {

						// Six set placeholders, then the id as the seventh.
						int p = 0;

						stmt.setString(++p, homeMail);

						DataAccess.setKey(stmt, ++p, code1);

						stmt.setString(++p, telephone1);

						DataAccess.setKey(stmt, ++p, code2);

						stmt.setString(++p, telephone2);

						stmt.setString(++p, iban);

						//Identifier
						stmt.setInt(++p, id);

						int updateCount = stmt.executeUpdate();
						log.debug("expat({}): updated {}.", id, updateCount);
					}

					tx.commit();
				}
			} catch (SQLException | RuntimeException e) {
				throw new ItemStoreException(null, e.getMessage(), e);
			}

		}

		{
			IExpatDirectory directory = getActivator().getExpatDirectory();
			if (directory != null) {
				log.debug("Invalidating expat directory cache.");
				directory.invalidate();
			}
		}
	}

	/**
	 * Rewrites the social-security fields of one expatriate and its family members in one
	 * REPEATABLE_READ transaction. Booleans are stored as 1 or 0, and paperlessStatus as an
	 * INTEGER that becomes SQL NULL when null.
	 */
	@Override
	public void updateExpatSocialSecurity(IStaffUser user, int expatId, String sn, String gn, LocalDate birthDate,
			LocalDate expatFileLoadDate, LocalDate temporaryNumberReceptionDate, LocalDate lastActionDate,
			LocalDate spouseBirthDate, String addressFinal, String iban, String SSN, String ameliAuth,
			String expatAmeliMail, String spouseAmeliMail, String spouseSSN, String ameliAuthSpouse,
			String socialSecurityRemarks, String socialSecurityRemarksFamily, boolean isSensitive,
			boolean isWaitingForExpat, boolean isWaitingForCpam, boolean spouseExists, String spouseSn, String spouseGn,
			Integer paperlessStatus, List<IFamilyMemberGeneric> familyMembers, TIntSet removedFamilyMemberIds)
					throws ItemStoreException {
		Logger log = getLogger();

		try (Connection conn = getDataSource().getConnection();
				
				DataTransaction tx = new DataTransaction(conn, java.sql.Connection.TRANSACTION_REPEATABLE_READ);) {

			final StringBuilder sub = new StringBuilder(256).append("update expat").append(
					"\nset sn = ?, gn = ?, birth_date = ?, secu_dt_file_load = ?, secu_dt_tmpno_rx = ?, secu_dt_last_action = ?, ")
					.append("\naddress_final = ?, iban = ?, sin_id = ?, ameli_auth = ?, spouse_sin = ?, ameli_auth_spouse = ?, socialsecurity_remarks = ?, socialsecurity_remarks_family = ?, ")
					.append("\nis_sensitive = ?, is_waiting4expat = ?, is_waiting4cpam = ?, ameli_email_expat = ?, ameli_email_spouse = ? ")
					.append("\n, ref_paperless_secu = ? ").append("\nwhere id = ?");
			try (PreparedStatement ps = DataAccess.prepareStatement(conn, sub);) {
				// The statement has 21 placeholders, 20 set columns and then the id. Each ++p runs
				// before its bind, so the index follows the column order.
				int p = 0;
				++p;
				ps.setString(p, sn);
				++p;
				ps.setString(p, gn);

				++p;
				DataAccess.setDate(ps, p, birthDate);

				++p;
				DataAccess.setDate(ps, p, expatFileLoadDate);
				++p;
				DataAccess.setDate(ps, p, temporaryNumberReceptionDate);
				++p;
				DataAccess.setDate(ps, p, lastActionDate);

				++p;
				ps.setString(p, addressFinal);
				++p;
				ps.setString(p, iban);
				++p;
				ps.setString(p, SSN);
				++p;
				ps.setString(p, ameliAuth);
				++p;
				ps.setString(p, spouseSSN);
				++p;
				ps.setString(p, ameliAuthSpouse);
				++p;
				ps.setString(p, socialSecurityRemarks);
				++p;
				ps.setString(p, socialSecurityRemarksFamily);
				++p;
				ps.setInt(p, (isSensitive ? 1 : 0));

				++p;
				ps.setInt(p, (isWaitingForExpat ? 1 : 0));
				++p;
				ps.setInt(p, (isWaitingForCpam ? 1 : 0));
				++p;
				ps.setString(p, expatAmeliMail);
				++p;
				ps.setString(p, spouseAmeliMail);

				++p;

				// setObject with Types.INTEGER lets a null Integer bind SQL NULL, which setInt
				// cannot.
				ps.setObject(p, paperlessStatus, java.sql.Types.INTEGER);

				++p;
				ps.setInt(p, expatId);

				int n = ps.executeUpdate();
				log.debug("expat({}): updated {}.", user.getId(), n);
			}

			// Runs on the same connection before commit, so family changes land with the expat
			// update.
			updateFamilyMember(expatId, familyMembers, removedFamilyMemberIds, log, conn);

			tx.commit();
		} catch (SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}
	}

	/**
	 * Rewrites the immigration fields of one expatriate, reassigns the staff of its existing
	 * services, and keeps one dated visit per tracked immigration date, all in one REPEATABLE_READ
	 * transaction. serviceFamilyActive is unboxed, so null throws NullPointerException before a
	 * connection opens. When it is false, spouse and children columns are left untouched and their
	 * dates do not drive any visit.
	 */
	@Override
	public void updateExpatImmigration(IStaffUser user, int expatId, LocalDate dateStartVisa, LocalDate dateEndVisa,
			LocalDate dateEndResPermit, LocalDate dateConsulate, LocalDate datePrefecture, String prefecture,
			String expatForeignNumber, String immigId, String anefPass, String immigTelExpat,
			String spouseForeignNumber, String spouseAnefPass, String spouseImmigId, String spouseTel,
			LocalDate dateEndResPermitSpouse, Integer paperlessStatus, Integer immigrationStatusExpat,
			Integer immigrationStatusSpouse, Integer immigrationStatusChildren, String child1ForeignNumber,
			String child1AnefPass, String child1ImmigId, String child1Tel, String child2ForeignNumber,
			String child2AnefPass, String child2ImmigId, String child2Tel,
			List<IExpatriateSfServicePrototype> sofimeServices, Boolean serviceFamilyActive, Boolean DCEMActive,
			LocalDate dateEndVisaSpouse, LocalDate datePrefectureFamily, LocalDate dateConsulateFamily)
			throws ItemStoreException {
		Logger log = getLogger();
		// id visite
		int id = 0;
		// Flag columns of visit_type, each selecting the visit type that tracks one date. Entry i
		// here pairs with entry i of dates.
		ArrayList<String> expatVisitColumnsId = new ArrayList<String>();
		expatVisitColumnsId.add("overrides_dt_prefecture");
		expatVisitColumnsId.add("overrides_dt_consulate");
		expatVisitColumnsId.add("overrides_dt_visa");
		expatVisitColumnsId.add("overrides_dt_end_res_permit");
		if (serviceFamilyActive) {

			expatVisitColumnsId.add("overrides_dt_end_visa_spouse");
			expatVisitColumnsId.add("overrides_dt_end_res_permit_spouse");
			expatVisitColumnsId.add("overrides_dt_prefecture_family");
			expatVisitColumnsId.add("overrides_dt_consulate_family");
		}

		// Filled in the same order as expatVisitColumnsId: prefecture, consulate, end of visa and
		// end of residence permit, then the four family dates.
		ArrayList<LocalDate> dates = new ArrayList<LocalDate>();
		dates.add(datePrefecture);
		dates.add(dateConsulate);
		dates.add(dateEndVisa);
		dates.add(dateEndResPermit);
		if (serviceFamilyActive) {

			dates.add(dateEndVisaSpouse);
			dates.add(dateEndResPermitSpouse);
			dates.add(datePrefectureFamily);
			dates.add(dateConsulateFamily);
		}

		// Without the family block the statement has 12 set placeholders plus the id, 13 in all.
		// The family block adds 8 spouse and family placeholders, 8 for the children and 2
		// statuses, 31 in all.
		final StringBuilder sqlExpat = new StringBuilder(256).append("update expat set ").append(
				"\ndt_end_res_permit = ?, dt_start_visa = ?, dt_end_visa = ?, dt_consulate = ?, dt_prefecture = ?, prefecture = ?, foreign_number = ?, immig_id_expat = ?, immig_pwd_expat = ?, immig_tel_expat = ?,ref_paperless_immig = ?,immigration_status_expat = ?")
				.append(serviceFamilyActive
						? "\n,spouse_foreign_number = ?, immig_id_spouse = ?, immig_pwd_spouse = ?, immig_tel_spouse = ?, dt_end_res_permit_spouse = ? "
						: "")
				.append(serviceFamilyActive ? "\n,dt_end_visa_spouse = ?, dt_prefecture_family = ?, dt_consulate_family = ? "
						: "")
				.append(serviceFamilyActive
						? "\n,child1_foreign_number = ?, immig_id_child1 = ?, immig_pwd_child1 = ?, immig_tel_child1 = ? "
						: "")
				.append(serviceFamilyActive
						? "\n,child2_foreign_number = ?, immig_id_child2 = ?, immig_pwd_child2 = ?, immig_tel_child2 = ? "
						: "")
				.append(serviceFamilyActive
						? "\n,immigration_status_spouse = ?, immigration_status_children = ? "
						: "")
				
				.append("\nwhere id = ?");

		final StringBuilder sqlExpatService = new StringBuilder(256).append("update expat_service set ")
				.append("\n ref_staff = ? where id = ?");

		final StringBuilder sqlUpdate = new StringBuilder(256).append("update expat_visit ").append("\nset visit_date = ? ")
				
				.append("\nwhere id = ? ");
		try (Connection conn = getDataSource().getConnection();
				
				DataTransaction tx = new DataTransaction(conn, java.sql.Connection.TRANSACTION_REPEATABLE_READ);) {

			try (PreparedStatement ps = DataAccess.prepareStatement(conn, sqlExpat);) {

				{
					// Binding walks the column list in order; spouse and child values go foreign
					// number, id, password, telephone.
					int p = 0;

					++p;
					DataAccess.setDate(ps, p, dateEndResPermit);
					++p;
					DataAccess.setDate(ps, p, dateStartVisa);
					++p;
					DataAccess.setDate(ps, p, dateEndVisa);
					++p;
					DataAccess.setDate(ps, p, dateConsulate);
					++p;
					DataAccess.setDate(ps, p, datePrefecture);
					++p;
					ps.setString(p, prefecture);
					++p;
					ps.setString(p, expatForeignNumber);
					++p;
					ps.setString(p, immigId);
					++p;
					ps.setString(p, anefPass);
					++p;
					ps.setString(p, immigTelExpat);
					++p;
					// A null Integer status binds SQL NULL, so passing null clears the stored
					// value rather than keeping it.
					ps.setObject(p, paperlessStatus, java.sql.Types.INTEGER);
					++p;
					// immigration status
					ps.setObject(p, immigrationStatusExpat, java.sql.Types.INTEGER);
					if (serviceFamilyActive) {
						++p;
						ps.setString(p, spouseForeignNumber);
						++p;
						ps.setString(p, spouseImmigId);
						++p;
						ps.setString(p, spouseAnefPass);
						++p;
						ps.setString(p, spouseTel);
						++p;
						DataAccess.setDate(ps, p, dateEndResPermitSpouse);
						++p;
						DataAccess.setDate(ps, p, dateEndVisaSpouse);
						++p;
						DataAccess.setDate(ps, p, datePrefectureFamily);
						++p;
						DataAccess.setDate(ps, p, dateConsulateFamily);
					}
					if (serviceFamilyActive) {
						++p;
						ps.setString(p, child1ForeignNumber);
						++p;
						ps.setString(p, child1ImmigId);
						++p;
						ps.setString(p, child1AnefPass);
						++p;
						ps.setString(p, child1Tel);
						++p;
						ps.setString(p, child2ForeignNumber);
						++p;
						ps.setString(p, child2ImmigId);
						++p;
						ps.setString(p, child2AnefPass);
						++p;
						ps.setString(p, child2Tel);
						++p;
						// immigration status
						ps.setObject(p, immigrationStatusSpouse, java.sql.Types.INTEGER);
						// immigration status
						++p;
						ps.setObject(p, immigrationStatusChildren, java.sql.Types.INTEGER);
					}
					++p;
					ps.setInt(p, expatId);
				}
				ps.executeUpdate();
				log.debug("expat({}): updated {}.", user.getId());
			}

			try (PreparedStatement ps = DataAccess.prepareStatement(conn, sqlExpatService);) {
				
				// count keeps executeBatch from running when no service qualifies.
				int count = 0;

				for (IExpatriateSfServicePrototype sofimeService : sofimeServices) {
					// Only services neither removed nor created get ref_staff rewritten. The
					// non-short-circuit & evaluates both calls, but the result equals &&.
					boolean act = (!sofimeService.isRemoved() & (!sofimeService.isCreated()));

					if (act) {
						++count;
						int p = 0;
						++p;
						ps.setInt(p, sofimeService.getRefStaff());
						++p;
						ps.setInt(p, sofimeService.getId());
						ps.addBatch();
					}
				}

				if (count > 0) {
					ps.executeBatch();
				}
			}
			// index advances in step with the for-each, so dates.get(index) is the date tracked by
			// sqlColumnId.
			int index = -1;

			for (String sqlColumnId : expatVisitColumnsId) {

				++index;

				// if one of dates is null
				if (dates.get(index) == null) {
					// delete row from expat visit
					final StringBuilder sqlDelete = new StringBuilder(256)
							.append("delete from expat_visit where ref_expat = ?")
							.append("\n and ref_type in (select id from visit_type where ").append(sqlColumnId)
							.append("\n = 1)");
					// A cleared date deletes every visit of the expatriate whose type carries this
					// flag. The column name comes from the fixed list above.
					try (PreparedStatement ps = DataAccess.prepareStatement(conn, sqlDelete);) {
						int p = 0;
						++p;
						ps.setInt(p, expatId);

						ps.executeUpdate();
					}

				} else {
					// if date in not null
					// get expat visit row with refexpat
					final StringBuilder sqlSelect = new StringBuilder(256).append("select ").append("\nid from expat_visit where ref_expat = ? and ref_type in (select id from visit_type where ")
							.append(sqlColumnId).append("\n = 1)");
					
						// The select has no ordering, so when several visits of that type exist
						// only the first one returned gets the new date.
						try (PreparedStatement ps = DataAccess.prepareStatement(conn, sqlSelect);) {
							
								ps.setInt(1, expatId);
								
								try (ResultSet rset = ps.executeQuery();) {
									if (rset.next()) {
										// id is a method-level variable reused across iterations
										// and read only right after being set.
										id = rset.getInt("id");
										// update
										try (PreparedStatement psUpdate = DataAccess.prepareStatement(conn, sqlUpdate);) {
											int p = 0;
											++p;
											DataAccess.setDate(psUpdate, p, dates.get(index));
											++p;
											psUpdate.setInt(p, id);

											psUpdate.executeUpdate();
										}
									} else {
										
										// INSERT INTO
										final StringBuilder sqlInsert = new StringBuilder(256)
												.append("insert into expat_visit ")
												.append("\n(visit_date,ref_expat,ref_type,subject) ")
												.append("\nvalues (?,?,(select id from visit_type where ")
												.append(sqlColumnId)
												.append("\n = 1),(select label from visit_type where ")
												.append(sqlColumnId).append("\n = 1))");
										// The insert takes the type id and the subject from the
										// visit_type row carrying the flag. Each scalar subquery
										// must find at most one row, otherwise the statement fails
										// and the call ends as ItemStoreException.
										try (PreparedStatement ps2 = DataAccess.prepareStatement(conn, sqlInsert);) {
												
												int p = 0;
												++p;
												DataAccess.setDate(ps2, p, dates.get(index));
												++p;
												ps2.setInt(p, expatId);
												ps2.executeUpdate();
											}
									}
								}
							}
						
					}
			}

			tx.commit();
		} catch (SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public List<IValidatedService> getValidatedServices(IExpatriate expat) throws FetchException {

		// Lists the validated services of one expatriate: expat_service rows whose task is created
		// and whose service is not internal, with a NULL internal flag counting as not internal.
		// ctime and mtime take the later value of the two rows through greatest. An empty result
		// returns the shared immutable empty list.
		final List<IValidatedService> list = new ArrayList<>(8);
		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = conn.prepareStatement(//
					"select" //
					+ "\nxps.id, greatest(sv.ctime, xps.ctime) as ctime, greatest(sv.mtime, xps.mtime) as mtime," //
					+ " xps.ref_service, xps.ref_supplier, xps.ref_staff" //
					+ "\nfrom expat_service xps" //
					+ "\njoin service sv on xps.ref_service = sv.id" //
					+ "\nwhere xps.ref_expat = ? and xps.task_created = 1 and sv.internal is distinct from 1" //
			)) {
				stmt.setInt(1, expat.getId());

				try (final ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						list.add(new ValidatedService(this, rset.getInt("id"), rset.getTimestamp("ctime"), rset.getTimestamp("mtime"), rset
								.getInt("ref_staff"), rset.getInt("ref_service"), rset.getInt("ref_supplier")));
					}
				}
			}

		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}

		return list.isEmpty() ? Collections.<IValidatedService>emptyList() : list;
	}

	/**
	 * Lists the named service packs of the user's client and of the customers delegated to the
	 * user. The user must carry a client reference; otherwise FetchException naming the principal
	 * is thrown before a connection opens. Packs with a null or empty name are skipped in SQL, and
	 * packs with no linked service are dropped afterwards.
	 */
	@Override
	public List<IServicePack> getServicePacks(IStaffUser user) throws FetchException {

		final IClient client = Objects.requireNonNull(user, "user").hasClientReference() ? user.getClient() : null;
		if (client == null) {
			throw new FetchException("cannot identify customer: " + user.getPrincipal());
		}

		final List<IServicePack> list = new ArrayList<>(8);
		try (Connection conn = getDataSource().getConnection()) {

			// Runs the same query shape for pack 1, then pack 2, so pack-1 entries precede pack-2
			// entries in the result.
			for (int i = 1; i <= 2; i++) {

				// The pack number picks both the name column and the link table, and only the loop
				// counter is concatenated. For i = 2 they are c.service_pack_2 and
				// customer_service_pack_2.
				final String nameColumn = "c.service_pack_" + i;
				final StringBuilder sql = new StringBuilder(256).append("select")//
						.append("\nc.id as client_id, ").append(nameColumn).append(" as name,")//
						.append("\narray(select ref_service from customer_service_pack_")
						.append(i).append(" where ref_customer = c.id) as service_ids,")//
						.append("\n").append(i).append("::integer as pack_number")//
						.append("\nfrom customer c")//
						.append("\nwhere (c.id = ? or c.id in (select ref_customer from staff_customer where ref_staff = ?))")//
						.append(" and ").append(nameColumn).append(" is not null and length(").append(nameColumn).append(") > 0");

				try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
					// The client id fills the first placeholder and the user id the delegation
					// subquery.
					stmt.setInt(1, client.getId());
					stmt.setInt(2, user.getId());

					try (final ResultSet rset = stmt.executeQuery()) {
						while (rset.next()) {
							final ServicePack servicePack = new ServicePack(rset.getInt("pack_number"), rset.getInt("client_id"),
									rset.getString("name"), DataAccess.getIntArray(rset, "service_ids"));
							if (!servicePack.getServiceIds().isEmpty()) {
								list.add(servicePack);
							}
						}
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}
		return list;
	}

	/**
	 * Creates a relocation for an HR user and returns the new expatriate id. mail is trimmed and
	 * lower-cased, blank becomes null, and it must then pass isAcceptableMail. A temporary
	 * duration or child count below 1 becomes null. The selected services, which must not be
	 * empty, are completed with the auto-add-at-start services. Acting for a client other than the
	 * user's own requires a staff_customer link, and all writes share one REPEATABLE_READ
	 * transaction.
	 */
	@Override
	public int createRelocationHR(//
			IStaffUser user, IClient client, List<IRelocationService> services, //
			IGender gender, String sn, String gn, String mail, //
			ICallCode telZone1, String tel1, IRelocationReason reason, //
			boolean hasTrialPeriod, BigDecimal hsYearlyIncome, ILeaseType hsLeaseType, //
			BigDecimal hsBudget, BigDecimal hsCompanyBudget, BigDecimal hsGrant, IAgencyPayer hsAgencyPayer, //
			BigDecimal hsTempBudget, Integer hsTempDuration, LocalDate dtStartTemp, LocalDate dtEndTemp, //
			LocalDate dtRentInventory, IRentTerminationSender rentTerminationSender, String leavingDt, //
			Integer intlSchoolNumberOfChildren, BigDecimal intlSchoolAnnualPerChildBudget, String remarks //
	) throws AuthzException, ItemStoreException {

		// HR user only
		if (Objects.requireNonNull(user, "user").getProfile() != IStaffUser.Profile.HR) {
			// Thrown before any database work for every profile other than HR.
			throw new AuthzException(user, "forbidden, required profile: " + IStaffUser.Profile.HR);
		}

		if (mail != null) {
			mail = mail.trim().toLowerCase();
			if (mail.isEmpty()) {
				mail = null;
			}
		}
		if ((mail != null) && !isAcceptableMail(mail)) {
			// The rejection message carries the normalised address.
			throw new ItemStoreException(null, "mail rejected: " + mail);
		}

		if ((services == null) || services.isEmpty()) {
			throw new ItemStoreException(null, "no services selected");
		}

		if ((hsTempDuration != null) && (hsTempDuration.intValue() < 1)) {
			hsTempDuration = null;
		}
		if ((intlSchoolNumberOfChildren != null) && (intlSchoolNumberOfChildren.intValue() < 1)) {
			intlSchoolNumberOfChildren = null;
		}

		// always add services that are to be added at start
		{
			// Cache lookup; the predicate keeps the services that answer true to isAutoAddAtStart.
			List<IRelocationService> autoAddAtStart = listServices(t -> t.isAutoAddAtStart());
			if (!autoAddAtStart.isEmpty()) {
				// Both lists are copied before any change, so neither the caller's list nor the
				// cache's list is modified.
				services = new ArrayList<>(services);
				autoAddAtStart = new ArrayList<>(autoAddAtStart);
				for (Iterator<IRelocationService> it = autoAddAtStart.iterator(); it.hasNext();) {
					final IRelocationService svc = it.next();
					// contains relies on equals of the service objects, so an auto-add service
					// already chosen is not linked twice. Selected [A] with auto-add [A, B] gives
					// [A, B].
					if (services.contains(svc)) {
						it.remove();
					}
				}
				if (!autoAddAtStart.isEmpty()) {
					services.addAll(autoAddAtStart);
				}
			}
		}

		// Compared with equals. A null client throws NullPointerException here, before the
		// transaction starts.
		final boolean doCheckClient = !Objects.requireNonNull(client, "client").equals(user.getClient());

		try (Connection conn = getDataSource().getConnection()) {

			try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				if (doCheckClient) {
					boolean isDelegateClient = false;
					// exists always yields one boolean row. false means no delegation and leads to
					// AuthzException inside the transaction, before any insert.
					final String sqlCheckClient = "select exists(select 1 from staff_customer where ref_staff = ? and ref_customer = ?)";
					try (PreparedStatement stmt = conn.prepareStatement(sqlCheckClient)) {
						stmt.setInt(1, user.getId());
						stmt.setInt(2, client.getId());
						try (ResultSet rset = stmt.executeQuery()) {
							if (rset.next()) {
								isDelegateClient = rset.getBoolean(1);
							}
						}
					}
					if (!isDelegateClient) {
						throw new AuthzException(user, "forbidden, cannot act for client: " + client.getId());
					}
				}

				// Set when at least one service in the final list, auto-added ones included,
				// answers true to the check in the loop. It is stored below as 1 or 0.
				boolean hasMobilipass = false;
				for (IRelocationService s : services) {
					if (s.isMobilipass()) {
						hasMobilipass = true;
						break;
					}
				}

				final int newId;

				// begins is today's UTC date, taken by the database. ref_assignee comes from a
				// subquery: the default welcomer among 'SF' and 'CT' staff, 'SF' first because
				// profile sorts descending, then the lowest id; it is NULL when none qualifies.
				// The normalised mail fills mail, pro_email_adress and uid.
				String sql = "insert into expat" //
						+ "\n(begins, ref_customer, ref_gender, sn, gn, mail, pro_email_adress, uid," //
						+ " ref_tel_zone, tel_main, ref_relo_cause, has_trial_period, has_mobilipass," //
						+ " ref_lease_type, ref_agency_paid_by, ref_assignee," //
						+ " housingsearch_yearlyincome, housingsearch_grant, housingsearch_budget, housingsearch_company_budget," //
						+ " housingsearch_temp_budget, housingsearch_temp_duration, dt_start_temp, dt_end_temp," //
						+ " dt_edl, ref_rent_termination_sender, leaving_dt_estimate, nb_school_children, school_budget, remarks, ref_customer_contact)" //
						+ "\nvalues" //
						+ "\n((now() at time zone 'utc')::date,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
						+ "(select id from staff where is_default_wecomer = 1 and profile in ('SF','CT') order by profile desc, id limit 1),"
						+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

				try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

					// There are 29 placeholders, 14 before the assignee subquery and 15 after. The
					// last binds the HR user as ref_customer_contact.
					int p = 0;
					DataAccess.setKey(stmt, ++p, client);
					DataAccess.setKey(stmt, ++p, gender);
					stmt.setString(++p, sn);
					stmt.setString(++p, gn);
					stmt.setString(++p, mail);
					stmt.setString(++p, mail);
					stmt.setString(++p, mail);
					DataAccess.setKey(stmt, ++p, telZone1);
					stmt.setString(++p, tel1);
					DataAccess.setKey(stmt, ++p, reason);
					stmt.setInt(++p, hasTrialPeriod ? 1 : 0);
					stmt.setInt(++p, hasMobilipass ? 1 : 0);
					DataAccess.setKey(stmt, ++p, hsLeaseType);
					DataAccess.setKey(stmt, ++p, hsAgencyPayer);

					stmt.setBigDecimal(++p, hsYearlyIncome);
					stmt.setBigDecimal(++p, hsGrant);
					stmt.setBigDecimal(++p, hsBudget);
					stmt.setBigDecimal(++p, hsCompanyBudget);
					stmt.setBigDecimal(++p, hsTempBudget);
					// Receives the nullable Integer, which was set to null above for values below
					// 1.
					DataAccess.setInt(stmt, ++p, hsTempDuration);

					DataAccess.setDate(stmt, ++p, dtStartTemp);
					DataAccess.setDate(stmt, ++p, dtEndTemp);
					DataAccess.setDate(stmt, ++p, dtRentInventory);
					DataAccess.setKey(stmt, ++p, rentTerminationSender);
					stmt.setString(++p, leavingDt);
					DataAccess.setInt(stmt, ++p, intlSchoolNumberOfChildren);

					stmt.setBigDecimal(++p, intlSchoolAnnualPerChildBudget);
					// Blank remarks are stored as NULL, and other remarks are trimmed.
					setOptionalText(stmt, ++p, remarks);

					stmt.setInt(++p, user.getId());

					stmt.executeUpdate();
					newId = DataAccess.getGeneratedId(stmt);
				}

				// One expat_service row per service; ref_expat is bound once and reused across the
				// batch.
				if (services.size() > 0) {
					sql = "insert into expat_service (ref_expat, ref_service) values (?,?)";
					try (PreparedStatement stmt = conn.prepareStatement(sql)) {
						stmt.setInt(1, newId);

						for (IRelocationService s : services) {
							stmt.setInt(2, s.getId());
							stmt.addBatch();
						}

						stmt.executeBatch();
					}
				}

				tx.commit();

				return newId;
			}
		} catch (final SQLException e) {
			// Only SQLException is converted into ItemStoreException.
			throw new ItemStoreException(null, e.getMessage(), e);
		}
	}

	/**
	 * For an SF user, finds an expatriate whose mail equals workMail exactly, with no trimming or
	 * case folding. Returns its id, 0 when none matches, or any one id when several do. Other
	 * profiles get AuthzException; SQLException is rethrown as RuntimeException.
	 */
	@Override
	public int checkRelocation(IStaffUser user, String workMail) throws AuthzException {
		if (Objects.requireNonNull(user, "user").getProfile() != IStaffUser.Profile.SF) {
			throw new AuthzException(user, "denied: " + user.getProfile());
		}
		int relocationId = 0;

		try (Connection conn = getDataSource().getConnection()) {
			String sql = "select id from expat where mail = ?";
			try (PreparedStatement stmtQuery = conn.prepareStatement(sql)) {
				stmtQuery.setString(1, workMail);
				try (ResultSet rset = stmtQuery.executeQuery()) {
					if (rset.next()) {
						relocationId = rset.getInt("id");
					}
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

		return relocationId;
	}

	/**
	 * Creates a relocation for an SF user in one REPEATABLE_READ transaction. First comes the
	 * expatriate row, with the user as assignee and workMail in pro_email_adress, mail and uid.
	 * Then come the service links. Returns the generated id.
	 */
	public int createRelocationSF(IStaffUser user, int genderId, int clientId, int contactRHId, String sn, String gn, String workMail)
			throws AuthzException, ItemStoreException {

		if (Objects.requireNonNull(user, "user").getProfile() != IStaffUser.Profile.SF) {
			throw new AuthzException(user, "denied: " + user.getProfile());
		}

		int newRelocationId = 0;

		String sql = "insert into expat" //
				+ "\n(ref_assignee, ref_gender, ref_customer, ref_customer_contact, sn, gn, pro_email_adress, mail, uid) "
				+ "\nvalues(?,?,?,?,?,?,?,?,?)";

		// One service row is linked per service flagged auto_add_at_start, and the calling user
		// is recorded as ref_staff.
		StringBuilder sqlService = new StringBuilder().append("insert into expat_service")
				.append("\n(ref_expat,ref_staff,ref_service) ").append("\nselect ?,?,id from service where auto_add_at_start = 1 ");
		try (Connection conn = getDataSource().getConnection()) {

			try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				try (PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

					int p = 0;

					stmt.setInt(++p, user.getId());
					stmt.setInt(++p, genderId);
					stmt.setInt(++p, clientId);
					stmt.setInt(++p, contactRHId);
					stmt.setString(++p, sn);

					stmt.setString(++p, gn);
					stmt.setString(++p, workMail);
					stmt.setString(++p, workMail);
					stmt.setString(++p, workMail);

					stmt.executeUpdate();

					// The generated id feeds the service insert that follows on the same
					// connection.
					newRelocationId = DataAccess.getGeneratedId(stmt);

					// p is reset so the service statement binds from index 1: the new expatriate
					// id, then the user as ref_staff.
					p = 0;
					try (PreparedStatement stmtService = DataAccess.prepareStatement(conn, sqlService)) {
						stmtService.setInt(++p, newRelocationId);
						stmtService.setInt(++p, user.getId());
						stmtService.executeUpdate();
					}
				}

				tx.commit();
			}
		} catch (SQLException e) {
			// SQLException becomes RuntimeException here, not ItemStoreException.
			throw new RuntimeException(e);
		}

		return newRelocationId;
	}

	@Override
	public List<IExpatriateSummaryHR> getCurrentRelocationsHR(IStaffUser forUser) throws FetchException {
		// "Current" means neither a finished nor an abandoned status.
		return getRelocationsHR(forUser, true /* selectCurrent */);
	}

	/**
	 * Lists the relocations visible to an HR user with a client reference: non-archived
	 * expatriates of the user's client or of customers delegated to the user. Each summary carries
	 * two service id arrays, both limited to services whose task is created. Any other user gets
	 * AuthzException before a connection opens.
	 */
	private List<IExpatriateSummaryHR> getRelocationsHR(IStaffUser forUser, boolean selectCurrent) throws FetchException {
		if (Objects.requireNonNull(forUser, "user").getProfile() != IStaffUser.Profile.HR || !forUser.hasClientReference()) {
			throw new AuthzException(forUser, "denied: " + forUser.getProfile());
		}
		List<IExpatriateSummaryHR> list = new ArrayList<>();
		/**
		 * For HR, only the services whose task has been created are listed
		 * ! no status is retrieved !
		 */
		StringBuilder sql = new StringBuilder(256).append("select")

				.append("\nxp.id, xp.ctime, xp.mtime, xp.ref_customer, xp.sn, xp.gn, xp.begins, xp.ends, xp.dt_arrival, xp.dt_tour, xp.dt_prefecture, xp.dt_consulate,")
				.append("\narray(select xs.ref_service from expat_service xs join service s on xs.ref_service = s.id where xs.ref_expat = xp.id and xs.task_created = 1 and s.internal is distinct from 1) as task_created_services, ")
				.append("\narray(select xs.ref_service from expat_service xs join service s on xs.ref_service = s.id where xs.ref_expat = xp.id and xs.task_created = 1 and s.show_prestation = 1) as taskShownInMyRelocation")

				.append("\nfrom expat xp").append("\njoin expat_status st on xp.ref_expat_status = st.id").append("\nwhere xp.is_archived is distinct from 1");

		// Current requires neither the finished nor the abandoned flag; done requires the finished
		// flag. A NULL flag counts as not set.
		if (selectCurrent) {
			sql.append("\n and st.is_finished_status is distinct from 1 and st.is_abandonned_status is distinct from 1");
		} else {
			sql.append("\n and st.is_finished_status = 1");
		}

		// The client fills the first placeholder and the user the second, the order in which they
		// are bound below.
		sql.append("\nand (xp.ref_customer = ? or xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))");

		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				DataAccess.setKey(stmt, 1, forUser.getClient());
				DataAccess.setKey(stmt, 2, forUser);

				try (ResultSet row = stmt.executeQuery()) {
					while (row.next()) {
						list.add(new ExpatriateSummaryHR(this, row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"), row.getInt("ref_customer"), row.getString("sn"),
								row.getString("gn"), DataAccess.getLocalDate(row, "begins"), DataAccess.getLocalDate(row, "ends"), DataAccess.getLocalDate(row, "dt_arrival"), DataAccess.getLocalDate(row, "dt_tour"),
								DataAccess.getLocalDate(row, "dt_prefecture"), DataAccess.getLocalDate(row, "dt_consulate"),
								DataAccess.getIntArray(row , "task_created_services"), DataAccess.getIntArray(row , "taskShownInMyRelocation")));
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}
		// An empty result returns the shared immutable empty list.
		return list.isEmpty() ? Collections.emptyList() : list;
	}

	@Override
	public List<IExpatriateSummaryHR> getDoneRelocationsHR(IStaffUser forUser) throws FetchException {
		return getRelocationsHR(forUser, false /* selectCurrent */);
	}

	/**
	 * Lists dated visits of active, non-archived relocations of the HR user's client or delegated
	 * customers. asOfToday keeps visits from today on and beforeToday those before today, both
	 * measured against the UTC date. With both flags true no date bound is added; with both false
	 * an empty list returns without a query. Optional visit-type and expatriate filters each add
	 * one placeholder.
	 */
	@Override
	public List<IExpatriateVisitHR> getExpatVisitsHR(IStaffUser forUser, boolean asOfToday, boolean beforeToday, IVisitType optionalVisitTypeFilter, int optionalExpatIdFilter)
			throws FetchException {
		if (Objects.requireNonNull(forUser, "user").getProfile() != IStaffUser.Profile.HR || !forUser.hasClientReference()) {
			throw new AuthzException(forUser, "denied: " + forUser.getProfile());
		}
		if (!(asOfToday || beforeToday)) {
			return Collections.emptyList();
		}

		List<IExpatriateVisitHR> list = new ArrayList<>();
		StringBuilder sql = new StringBuilder(256).append("select")
				.append("\nxpv.id, xpv.ctime, xpv.mtime, xpv.visit_date, xpv.visit_time, xpv.ref_type, xpv.is_cancelled=1 as cancelled, xpv.is_completed=1 as completed, xpv.subject,")
				.append("\nxp.ref_customer as client_id, xp.id as expat_id").append("\nfrom expat_visit xpv").append("\njoin expat xp on xpv.ref_expat = xp.id")
				.append("\njoin expat_status st on xp.ref_expat_status = st.id").append("\nwhere xp.is_archived is distinct from 1")
				.append("\nand st.is_finished_status is distinct from 1 and st.is_abandonned_status is distinct from 1")
				.append("\nand (xp.ref_customer = ? or xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))").append("\nand xpv.visit_date is not null");

		// asOfToday alone adds "visit_date >= today", beforeToday alone adds "visit_date < today",
		// and both together add neither clause.
		if (!beforeToday) {
			sql.append("\nand xpv.visit_date >= (now() at time zone 'utc')::date");
		} else if (!asOfToday) {
			sql.append("\nand xpv.visit_date < (now() at time zone 'utc')::date");
		}
		if (optionalVisitTypeFilter != null) {
			sql.append("\nand xpv.ref_type = ?");
		}
		if (optionalExpatIdFilter > 0) {
			sql.append("\nand xpv.ref_expat = ?");
		}

		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				// Binding order is client, user, the type key if given, then the expatriate id if
				// positive, matching the order the clauses were appended.
				int paramIndex = 0;
				DataAccess.setKey(stmt, ++paramIndex, forUser.getClient());
				DataAccess.setKey(stmt, ++paramIndex, forUser);
				if (optionalVisitTypeFilter != null) {
					DataAccess.setKey(stmt, ++paramIndex, optionalVisitTypeFilter);
				}
				if (optionalExpatIdFilter > 0) {
					stmt.setInt(++paramIndex, optionalExpatIdFilter);
				}
				try (ResultSet row = stmt.executeQuery()) {
					while (row.next()) {
						list.add(new ExpatriateVisitHR(row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"), row.getInt("expat_id"), row.getInt("client_id"),
								row.getInt("ref_type"), row.getString("subject"), DataAccess.getLocalDate(row, "visit_date"), DataAccess.getLocalTime(row, "visit_time"), row.getBoolean("cancelled"), row.getBoolean("completed")));
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}
		return list.isEmpty() ? Collections.emptyList() : list;
	}

	/**
	 * Counts expat_service rows per service over all expatriates, or over those of the user's
	 * client and delegated customers when the user has a client. For HR users internal services
	 * are excluded, with a NULL internal flag counting as not internal. An empty result returns
	 * the static DataAccess.EMPTY_INT_INT_MAP instance.
	 */
	@Override
	public TIntIntMap getStatsServicesTotalUsage(IStaffUser user) throws FetchException {
		IClient client = Objects.requireNonNull(user, "user").getClient();
		IStaffUser.Profile profile = user.getProfile();

		TIntIntMap map = new TIntIntHashMap();
		StringBuilder sql = new StringBuilder(512).append("with cte as (select")
				.append("\nextract(year from xp.begins)::integer as y, xs.ref_service").append("\nfrom expat xp")
				.append("\njoin expat_service xs on xs.ref_expat = xp.id")
				.append("\njoin service sv on xs.ref_service = sv.id");

		if (profile == IStaffUser.Profile.HR) {
			// Appended straight after the join line, so it extends the on condition: "on
			// xs.ref_service = sv.id and sv.internal is distinct from 1".
			sql.append(" and sv.internal is distinct from 1");
		}
		if (client != null) {
			sql.append("\nwhere (xp.ref_customer = ? or xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))");
		}

		sql.append(')').append("\nselect ref_service, count(*) as total_usages")
		.append("\nfrom cte group by ref_service");

		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				int paramIndex = 0;
				// The placeholders exist only when the client clause was appended.
				if (client != null) {
					stmt.setInt(++paramIndex, client.getId());
					stmt.setInt(++paramIndex, user.getId());
				}
				try (ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						map.put(rset.getInt("ref_service"), rset.getInt("total_usages"));
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}
		return map.isEmpty() ? DataAccess.EMPTY_INT_INT_MAP : map;
	}

	/**
	 * Counts non-abandoned relocations per year of begins, over all expatriates or over the
	 * client's and delegated customers' when the user has a client. The current UTC year is always
	 * present, and a query row for that year replaces its 0. Expatriates with no begins date group
	 * under a NULL year, which getInt reads as key 0.
	 */
	@Override
	public TIntIntMap getStatsRelocationsByYear(IStaffUser user) throws FetchException {
		IClient client = Objects.requireNonNull(user, "user").getClient();

		TIntIntMap map = new TIntIntHashMap();
		map.put(LocalDate.now(ZoneOffset.UTC).getYear(), 0); // initialise for current year
		StringBuilder sql = new StringBuilder(512).append("with cte as (select")
				.append("\nextract(year from xp.begins)::integer as y, xp.id").append("\nfrom expat xp")
				.append("\njoin expat_status st on xp.ref_expat_status = st.id and st.is_abandonned_status is distinct from 1");

		if (client != null) {
			sql.append("\nwhere (xp.ref_customer = ? or xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))");
		}

		sql.append(')').append("\nselect y, count(*) as relocations")
		.append("\nfrom cte group by y");

		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				int paramIndex = 0;
				if (client != null) {
					stmt.setInt(++paramIndex, client.getId());
					stmt.setInt(++paramIndex, user.getId());
				}
				try (ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						map.put(rset.getInt("y"), rset.getInt("relocations"));
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}
		return map;
	}

	/**
	 * Averages the satisfaction of chosen survey options per year of the respondent expatriate's
	 * begins date. Options without a satisfaction and abandoned relocations are skipped. The
	 * numeric(10,2) cast rounds, so values 3 and 4 give 3.50. Client scoping follows the other
	 * statistics, and the current year starts at BigDecimal.ZERO until the query returns it.
	 */
	@Override
	public TIntObjectMap<BigDecimal> getStatsSatisfactionByYear(IStaffUser user) throws FetchException {
		IClient client = Objects.requireNonNull(user, "user").getClient();

		TIntObjectMap<BigDecimal> map = new TIntObjectHashMap<>();
		map.put(LocalDate.now(ZoneOffset.UTC).getYear(), BigDecimal.ZERO); // initialise for current year
		// The join chain runs from choice to answer to respondent to expatriate, matching
		// survey_respondent.ref_respondent to the expatriate id.
		StringBuilder sql = new StringBuilder(512).append("with cte as (select")
				.append("\nextract(year from xp.begins)::integer as y, qo.satisfaction")
				.append("\nfrom survey_choice sx")
				.append("\njoin survey_answer sa on sx.ref_answer = sa.id")
				.append("\njoin survey_respondent sr on sa.ref_respondent = sr.id")
				.append("\njoin expat xp on sr.ref_respondent = xp.id")
				.append("\njoin question_option qo on sx.ref_option = qo.id and qo.satisfaction is not null")
				.append("\njoin expat_status st on xp.ref_expat_status = st.id and st.is_abandonned_status is distinct from 1");

		if (client != null) {
			sql.append("\nwhere (xp.ref_customer = ? or xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))");
		}

		sql.append(')').append("\nselect y, avg(satisfaction)::numeric(10,2) as avg_satisfaction")
				.append("\nfrom cte group by y");

		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				int paramIndex = 0;
				if (client != null) {
					stmt.setInt(++paramIndex, client.getId());
					stmt.setInt(++paramIndex, user.getId());
				}
				try (ResultSet rset = stmt.executeQuery()) {
					while (rset.next()) {
						map.put(rset.getInt("y"), rset.getBigDecimal("avg_satisfaction"));
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}
		return map;
	}

	/**
	 * True when the expatriate still has an expat_task with done NULL whose task has
	 * validates_appointment = 1. exists returns one row, so false is kept only for an empty result
	 * set. Failures become FetchException.
	 */
	@Override
	public boolean isCallToActionCalendlyRequired(IExpatriate expat) throws FetchException {
		boolean required = false;
		final String sql = "select exists(\n select et.id\n from expat_task et\n join task t on et.ref_task = t.id and t.validates_appointment = 1\n where ref_expat = ? and done is null\n)";
		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				DataAccess.setKey(stmt, 1, expat);
				try (ResultSet rset = stmt.executeQuery()) {
					if (rset.next()) {
						required = rset.getBoolean(1);
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}
		return required;
	}

	/**
	 * Writes one family-member row in its own REPEATABLE_READ transaction. With exists true, it
	 * sets the names and birth date of expat_family row refExpatFamily. Otherwise it inserts a
	 * member for refExpat with relation id 1. SQLException is rethrown as RuntimeException.
	 */
	public void updateSpouseForSocialSecurity(IStaffUser user, int refExpatFamily, String sn, String gn,
			LocalDate birthDate, boolean exists, int refExpat) {
		Logger log = getLogger();
		DataSource ds = getDataSource();
		try (Connection db = ds.getConnection(); DataTransaction tx = new DataTransaction(db, Connection.TRANSACTION_REPEATABLE_READ)) {
			if (exists) {
				StringBuilder sb = new StringBuilder(256);
				sb.append("update expat_family ");
				sb.append("\nset sn = ?, gn = ?, birth_date = ? ");
				sb.append("\nwhere id = ?");
				try (PreparedStatement stmt = DataAccess.prepareStatement(db, sb)) {
					int pi = 0;
					stmt.setString(++pi, sn);
					stmt.setString(++pi, gn);
					DataAccess.setDate(stmt, ++pi, birthDate);
					DataAccess.setKey(stmt, ++pi, refExpatFamily);
					int updated = stmt.executeUpdate();
					log.debug("expat({}): updated {}.", user.getId(), updated);
				}
			} else {
				StringBuilder sb = new StringBuilder(256);
				sb.append("insert into expat_family (");
				sb.append("\nref_expat, ref_expat_family_relation, sn, gn, birth_date) ");
				sb.append("\nvalues (?,1,?,?,?)");
				try (PreparedStatement stmt = DataAccess.prepareStatement(db, sb)) {
					int pi = 0;
					DataAccess.setKey(stmt, ++pi, refExpat);
					stmt.setString(++pi, sn);
					stmt.setString(++pi, gn);
					DataAccess.setDate(stmt, ++pi, birthDate);
					int updated = stmt.executeUpdate();
					log.debug("expat({}): updated {}.", user.getId(), updated);
				}
			}
			tx.commit();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** Update the data relative to the relocation information. */
	public void updateRelocation(IStaffUser user, int expatId, int sfAssignerId, int customerId, int customerContactId,
			int relocationReason,
			Integer immigrationStatusExpat, Integer immigrationStatusSpouse, Integer immigrationStatusChildren,
			LocalDate arrivalDate,
			boolean trialPeriod,
			boolean skipGdpr,
			List<IExpatriateSfServicePrototype> services) {
		// Unspecified optional values leave their columns unchanged, because their set clauses are
		// not appended at all. These are a reason of 0 or below and a null immigration status.
		// Service changes follow the expat update in the same REPEATABLE_READ transaction.
		Logger log = getLogger();
		DataSource ds = getDataSource();
		final boolean isRelocationReasonSpecified = relocationReason > 0;
		final boolean isImmigrationStatusExpatSpecified = immigrationStatusExpat != null;
		final boolean isImmigrationStatusSpouseSpecified = immigrationStatusSpouse != null;
		final boolean isImmigrationStatusChildrenSpecified = immigrationStatusChildren != null;
		// Only SF users pass; the check runs before a connection opens.
		if (user.getProfile() != IStaffUser.Profile.SF) {
			throw new IllegalStateException("Operation only allowed to Sofime users");
		}
		try (Connection db = ds.getConnection(); DataTransaction tx = new DataTransaction(db, Connection.TRANSACTION_REPEATABLE_READ)) {
			{
				StringBuilder sb = new StringBuilder(256);
				sb.append("update expat");
				sb.append("\nset ref_assignee = ?, ref_customer = ?, ref_customer_contact = ?,dt_arrival = ?, has_trial_period = ?, skip_gdpr = ?");
				sb.append(isImmigrationStatusExpatSpecified ? "\n,immigration_status_expat = ?" : "");
				sb.append(isImmigrationStatusSpouseSpecified ? "\n,immigration_status_spouse = ?" : "");
				sb.append(isImmigrationStatusChildrenSpecified ? "\n,immigration_status_children = ?" : "");
				// The reason clause is the last optional one. With only a spouse status and reason
				// 4, placeholders 1 to 6 are fixed, 7 is the spouse status, 8 the reason and 9 the
				// id.
				sb.append(isRelocationReasonSpecified ? "\n, ref_relo_cause = ?" : "\n");
				sb.append("\n where id = ?");
				try (PreparedStatement stmt = DataAccess.prepareStatement(db, sb)) {
					int pi = 0;
					stmt.setInt(++pi, sfAssignerId);
					stmt.setInt(++pi, customerId);
					stmt.setInt(++pi, customerContactId);
					DataAccess.setDate(stmt, ++pi, arrivalDate);
					stmt.setInt(++pi, trialPeriod ? 1 : 0);
					stmt.setInt(++pi, skipGdpr ? 1 : 0);
					if (isImmigrationStatusExpatSpecified) {
						stmt.setObject(++pi, immigrationStatusExpat, Types.INTEGER);
					}
					if (isImmigrationStatusSpouseSpecified) {
						stmt.setObject(++pi, immigrationStatusSpouse, Types.INTEGER);
					}
					if (isImmigrationStatusChildrenSpecified) {
						stmt.setObject(++pi, immigrationStatusChildren, Types.INTEGER);
					}
					if (isRelocationReasonSpecified) {
						stmt.setInt(++pi, relocationReason);
					}
					stmt.setInt(++pi, expatId);
					int updated = stmt.executeUpdate();
					log.debug("expat({}): updated {}.", user.getId(), updated);
				}
				// delete removed
				int deleteCount = 0;
				{
					StringBuilder sqldelete = new StringBuilder(100);
					sqldelete.append("delete from expat_service");
					sqldelete.append("\n where id = ?");
					try (PreparedStatement stmtdelete = DataAccess.prepareStatement(db, sqldelete)) {
						// Removed entries are deleted by expat_service id. deleteCount keeps
						// executeBatch from running with nothing queued.
						for (IExpatriateSfServicePrototype service : services) {
							if (service.isRemoved()) {
								++deleteCount;
								int pi = 0;
								stmtdelete.setInt(++pi, service.getId());
								stmtdelete.addBatch();
							}
						}
						if (deleteCount > 0) {
							stmtdelete.executeBatch();
						}
					}
				}
				// save modified and save new
				{
					// update modified
					StringBuilder sqlupdate = new StringBuilder(100);
					sqlupdate.append("update expat_service");
					sqlupdate.append("\n set ref_staff = ?, task_created = ? where id = ?");
					try (PreparedStatement stmtupdate = DataAccess.prepareStatement(db, sqlupdate)) {
						int updateCount = 0;
						for (IExpatriateSfServicePrototype service : services) {
							// Entries neither removed nor created get their staff and validation
							// flag rewritten, with isValidated stored as task_created 1 or 0.
							if (!service.isRemoved() & !service.isCreated()) {
								++updateCount;
								int pi = 0;
								stmtupdate.setInt(++pi, service.getRefStaff());
								stmtupdate.setInt(++pi, service.isValidated() ? 1 : 0);
								stmtupdate.setInt(++pi, service.getId());
								stmtupdate.addBatch();
							}
						}
						if (updateCount > 0) {
							stmtupdate.executeBatch();
						}
					}
				}
				{
					// save new
					StringBuilder sqlcreate = new StringBuilder(100);
					sqlcreate.append("insert into expat_service");
					sqlcreate.append("\n (ref_staff, ref_expat, ref_service, task_created) values (?,?,?,?)");
					try (PreparedStatement stmtcreate = DataAccess.prepareStatement(db, sqlcreate)) {
						int createCount = 0;
						for (IExpatriateSfServicePrototype service : services) {
							if (service.isCreated()) {
								++createCount;
								int pi = 0;
								// A staff id below 1 is stored as NULL instead of a reference.
								if (service.getRefStaff() < 1) {
									stmtcreate.setNull(++pi, Types.INTEGER);
								} else {
									stmtcreate.setInt(++pi, service.getRefStaff());
								}
								stmtcreate.setInt(++pi, expatId);
								stmtcreate.setInt(++pi, service.getRefService());
								stmtcreate.setInt(++pi, service.isValidated() ? 1 : 0);
								stmtcreate.addBatch();
							}
						}
						if (createCount > 0) {
							stmtcreate.executeBatch();
						}
					}
				}
			}
			tx.commit();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the status of one expatriate, for an SF user only, to the expat_status row flagged
	 * abandoned. The subquery must return at most one row, otherwise the update fails. If no
	 * status carries the flag, the column becomes NULL.
	 */
	public void cancelRelocation(IStaffUser user, int expatId) throws AuthzException {
		Logger log = getLogger();
		DataSource ds = getDataSource();
		if (user.getProfile() != IStaffUser.Profile.SF) {
			throw new IllegalStateException("Operation only allowed to Sofime users");
		}
		try (Connection db = ds.getConnection(); DataTransaction tx = new DataTransaction(db, Connection.TRANSACTION_REPEATABLE_READ)) {
			{
				StringBuilder sb = new StringBuilder();
				sb.append("update expat set ");
				sb.append("\n ref_expat_status = (select id from expat_status where is_abandonned_status = 1) where id = ?");
				try (PreparedStatement stmt = DataAccess.prepareStatement(db, sb)) {
					int pi = 0;
					stmt.setInt(++pi, expatId);
					int updated = stmt.executeUpdate();
					log.debug("expat({}): updated {}.", user.getId(), updated);
				}
			}
			tx.commit();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as cancelRelocation, using the expat_status row flagged finished instead of abandoned.
	 */
	public void terminateRelocation(IStaffUser user, int expatId) throws AuthzException {
		Logger log = getLogger();
		DataSource ds = getDataSource();
		if (user.getProfile() != IStaffUser.Profile.SF) {
			throw new IllegalStateException("Operation only allowed to Sofime users");
		}
		try (Connection db = ds.getConnection(); DataTransaction tx = new DataTransaction(db, Connection.TRANSACTION_REPEATABLE_READ)) {
			{
				StringBuilder sb = new StringBuilder();
				sb.append("update expat set ");
				sb.append("\n ref_expat_status = (select id from expat_status where is_finished_status = 1) where id = ?");
				try (PreparedStatement stmt = DataAccess.prepareStatement(db, sb)) {
					int pi = 0;
					stmt.setInt(++pi, expatId);
					int updated = stmt.executeUpdate();
					log.debug("expat({}): updated {}.", user.getId(), updated);
				}
			}
			tx.commit();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Duplicates a relocation for an SF user and returns the new expatriate id. The old row gets a
     * year-month mark appended to its names and mail. A new row then copies most of its fields
     * with the unmarked names and mail, begins set to now() and a starting status. Documents
     * holding file data, family members and one auto-add service are attached to the new id, all
     * in one REPEATABLE_READ transaction. Other profiles get IllegalStateException.
     */
    @Override
    public int duplicateRelocation(final IStaffUser user, final int id) throws AuthzException {

        final Logger log = this.getLogger();
        String sn = null, cn = null, gn = null, mail = null;
        int newId = 0;
        LocalDate dtArrival = null;

        if (user.getProfile() == IStaffUser.Profile.SF) {

            try (final Connection conn = this.getDataSource().getConnection()) {

                // open transaction
                try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

                    // SELECT
                    final StringBuilder selectExpat = new StringBuilder()
                            .append("select ")
                            .append("\n sn, gn, cn, mail, uid, pro_email_adress, begins")
                            .append("\n from expat where id = ?");

                    try (final PreparedStatement stmtSelectExpat = DataAccess.prepareStatement(conn, selectExpat)) {

                        int index = 0;
                        stmtSelectExpat.setInt(++index, id);

                        try (final ResultSet rset = stmtSelectExpat.executeQuery()) {

                            if (rset.next()) {
                                sn = rset.getString("sn");
                                gn = rset.getString("gn");
                                cn = rset.getString("cn");
                                mail = rset.getString("mail");
                                dtArrival = DataAccess.getLocalDate(rset, "begins");

                                // Mail and begins must be present; this RuntimeException stops the
                                // duplication before any write.
                                if (mail == null || dtArrival == null) {
                                    throw new RuntimeException("mail et date d'arrivée obligatoires");
                                }
                            }
                        }

                    } catch (SQLException exception) {
                        // An SQLException from the read is rethrown as RuntimeException, which
                        // leaves the transaction without a commit.
                        throw new RuntimeException(exception);
                    }

                    //MODIF ANCIEN EXPAT
                    //chaine d'append à l'email pr la relo
                    String oldRelocationMark = "_" + dtArrival.getYear();

                    //traitement mois 01 au lieu de 1 etc
                    String mois = dtArrival.getMonth().getValue() < 10
                            ? "0" + dtArrival.getMonth().getValue()
                            : dtArrival.getMonth().getValue() + "";
                    // The mark is "_" plus the year of begins plus a two-digit month. Month 4 of
                    // year YYYY gives "_YYYY04" and month 11 gives "_YYYY11".
                    oldRelocationMark += mois;

                    //composition de 'appendage' ds l'email
                    String markMail = "@";
                    // The mark goes before the first '@', so "a@b" becomes "a_YYYY04@b". A mail
                    // without '@' makes indexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException.
                    int indexMarkMail = mail.indexOf(markMail);
                    String oldMail = mail.substring(0, indexMarkMail) + oldRelocationMark + mail.substring(indexMarkMail);

                    //UPDATE sn, cn, mail, uid, pro_email_adress of the existing expat
                    final StringBuilder updateExpat = new StringBuilder()
                            .append("update expat")
                            .append("\n set sn = ?, cn = ?, mail = ?, uid = ?, pro_email_adress = ? ")
                            .append("\n where id = ? ");

                    // The old row is renamed before the copy is inserted, so the two rows never
                    // hold the same mail, uid and names at the same time.
                    try (final PreparedStatement stmtUpdateExpat = DataAccess.prepareStatement(conn, updateExpat)) {

                        int index = 0;
                        // Names get the mark appended at the end. Mail, uid and professional mail
                        // all receive the marked mail.
                        stmtUpdateExpat.setString(++index, sn + oldRelocationMark);
                        stmtUpdateExpat.setString(++index, cn + oldRelocationMark);
                        stmtUpdateExpat.setString(++index, oldMail);
                        stmtUpdateExpat.setString(++index, oldMail);
                        stmtUpdateExpat.setString(++index, oldMail);
                        stmtUpdateExpat.setInt(++index, id);
                        stmtUpdateExpat.executeUpdate();

                    }

                    // insert new expat
                    final StringBuilder insertExpat = new StringBuilder()
                            .append("insert into expat ")
                            .append("\n (sn, gn, cn, mail, uid, pro_email_adress, ref_customer, ref_assignee, credentials, credentials_notified, begins, birth_date, birth_place, address_start, address_temp, remarks, job_address, ")
                            .append("\n locale, ref_gender, perso_email_adress, ref_expat_status, tel_main, tel_secondary, sin_id, iban, resident_id, ref_tel_zone, ref_alt_tel_zone, ref_country_birth, job_postcode, ")
                            .append("\n job_city, ref_relo_cause, foreign_number, spouse_foreign_number, immig_tel_expat, immig_tel_spouse, immig_id_expat, immig_id_spouse, immig_pwd_expat, immig_pwd_spouse, ameli_auth) ")
                            .append("\n (select ?, ?, ?, ?, ?, ?, ref_customer, ref_assignee, credentials, credentials_notified, now(), birth_date, birth_place, ")
                            .append("\n address_start, address_final, remarks, job_address, locale, ref_gender, perso_email_adress, ")
                            .append("\n (select max(id) from expat_status where is_starting_status=1), tel_main, tel_secondary, sin_id, iban, resident_id, ref_tel_zone, ref_alt_tel_zone, ref_country_birth, ")
                            .append("\n job_postcode, job_city, ref_relo_cause, foreign_number, spouse_foreign_number, immig_tel_expat, immig_tel_spouse, immig_id_expat, immig_id_spouse, immig_pwd_expat, immig_pwd_spouse, ameli_auth ")
                            .append("\n from application.expat where id= ?) ");

                    // The copy reads the old row by id after the rename, but its names and mail
                    // come from the values read earlier, so the new row keeps the unmarked ones.
                    // address_temp takes the old address_final, and the status is the highest id
                    // flagged as a starting status.
                    try (final PreparedStatement stmtInsertExpat = conn.prepareStatement(insertExpat.toString(), PreparedStatement.RETURN_GENERATED_KEYS)) {

                        // execute SQL statement
                        int index = 0;
                        stmtInsertExpat.setString(++index, sn);
                        stmtInsertExpat.setString(++index, gn);
                        stmtInsertExpat.setString(++index, cn);
                        stmtInsertExpat.setString(++index, mail);
                        stmtInsertExpat.setString(++index, mail);
                        stmtInsertExpat.setString(++index, mail);
                        stmtInsertExpat.setInt(++index, id);
                        stmtInsertExpat.executeUpdate();

                        // The generated key is read by the label "id". newId stays 0 if no key
                        // comes back.
                        final ResultSet rset = stmtInsertExpat.getGeneratedKeys();
                        if (rset.next()) {
                            newId = rset.getInt("id");
                        }


                    }


                    // insert copies of the expat documents that hold file data
                    final StringBuilder insertExpatDocument = new StringBuilder()
                            .append("insert into expat_document (ref_expat, ref_type, file_data, file_hash, file_size, file_type, file_name, remarks, required) ")
                            .append("\n (select ?, ref_type, file_data, file_hash, file_size, file_type, file_name, remarks, required from expat_document where ref_expat= ? and file_data is not null) ");

                    // Only documents with non-null file_data are copied, each pointing to the new
                    // id.
                    try (final PreparedStatement stmtInsertExpatDocument = DataAccess.prepareStatement(conn, insertExpatDocument)) {

                        int index = 0;
                        stmtInsertExpatDocument.setInt(++index, newId);
                        stmtInsertExpatDocument.setInt(++index, id);
                        stmtInsertExpatDocument.executeUpdate();
                    }


                    // insert all new expat_family with copy data
                    final StringBuilder insertExpatFamily = new StringBuilder()
                            .append("insert into expat_family (ref_expat, ref_expat_family_relation, sn, gn, birth_date, work_in_france, remarks)")
                            .append("\n (select ?, ref_expat_family_relation, sn, gn, birth_date, work_in_france, remarks from expat_family where ref_expat= ?)");

                    // Members are copied with relation, names, birth date, working flag and
                    // remarks. secu_sin is not part of the column list.
                    try (final PreparedStatement stmtInsertExpatFamily = DataAccess.prepareStatement(conn, insertExpatFamily)) {


                        int index = 0;
                        stmtInsertExpatFamily.setInt(++index, newId);
                        stmtInsertExpatFamily.setInt(++index, id);
                        stmtInsertExpatFamily.executeUpdate();

                    }


                    //ADD SERVICE AUTO to new expat_service

                    final StringBuilder insertExpatService = new StringBuilder()
                            .append("insert into expat_service (ref_expat, ref_service) ")
                            .append("\n values (?,(select max(id) from service where auto_add_at_start = 1))");
                    // Links exactly one service: the highest id among those flagged
                    // auto_add_at_start, or a NULL ref_service when none is flagged.
                    try (final PreparedStatement stmtInsertExpatService = DataAccess.prepareStatement(conn, insertExpatService)) {
                        int index = 0;
                        stmtInsertExpatService.setInt(++index, newId);
                        stmtInsertExpatService.executeUpdate();
                    }

                    tx.commit();
                }


            } catch (SQLException sqle) {
                throw new RuntimeException(sqle);
            }


        } else {
            throw new IllegalStateException("Operation only allowed to Sofime users");
        }


        return newId;
    }

    /**
     * Inserts one expat_service link between serviceId and expatId in its own transaction; only
     * ref_service and ref_expat are supplied. The debug log records the acting user's id and the
     * row count. SQLException is rethrown as RuntimeException.
     */
    @Override
    public void addServiceToExpat(final IStaffUser user, final int expatId, final int serviceId) {

        final Logger log = this.getLogger();

        try (final Connection conn = this.getDataSource().getConnection()) {

            // open transaction
            try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

                // SQL query for insert
                StringBuilder sql = new StringBuilder(256)
                        .append("insert into expat_service")
                        .append("\n(ref_service, ref_expat) values (?,?)");

                // execute request
                try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

                    // apply new values
                    int index = 0;
                    stmt.setInt(++index, serviceId);
                    stmt.setInt(++index, expatId);

                    // execute SQL statement
                    int updateCount = stmt.executeUpdate();

                    // log
                    log.debug("expat({}): updated {}.", user.getId(), updateCount);
                }

                // commit
                tx.commit();
            }

        } catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }
    }

    @Override
    public List<ILocomotionType> getLocomotionTypeList() {

        // Reads the transportation table on every call, unordered, into locomotionType objects.
        // SQLException becomes RuntimeException.
        List<ILocomotionType> locomotionsType = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        sql
                .append("\n select id,label from transportation");

        try (final Connection conn = this.getDataSource().getConnection()) {

            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

                try (final ResultSet row = stmt.executeQuery()) {
                    while (row.next()) {
                        locomotionsType.add(new locomotionType(row.getInt("id"), row.getString("label")));
                    }

                }

            }

        } catch (SQLException exception) {
            throw new RuntimeException(exception);
        }

        // result
        return locomotionsType;
    }


    /**
     * Generates a new password for an expatriate, for an SF user only, and returns it in clear.
     * The expatriate's uid must exist and be non-empty. The encoded password is stored in
     * credentials and credentials_notified is set to 1. Returns null when the row is absent, the
     * uid is empty, or any SQL, runtime or assertion failure occurs; the failure is logged.
     */
    @Override
    public String changePassword(final IStaffUser user, final int id) {

        // trace
        final Logger log = this.getLogger();

        String pw = null;
        int changed = 0;

        if (user.getProfile() == IStaffUser.Profile.SF) {

            try (final Connection conn = this.getDataSource().getConnection()) {

                // SELECT
                String uid = null;
                try (final PreparedStatement uidStmt = conn.prepareStatement("select uid from expat where id = ? limit 1")) {

                    uidStmt.setInt(1, id);

                    try (final ResultSet rset = uidStmt.executeQuery()) {
                        if (rset.next()) {
                            uid = rset.getString(1);
                        }

                    }
                }

                // VERIF and UPDATE
                if (uid != null && uid.isEmpty() == false) {

                    pw = Password.createCompliantPassword();

                    // UPDATE
                    try (final PreparedStatement updateStmt = conn.prepareStatement("update expat set credentials = ?, credentials_notified = ? where id = ?")) {
                        // Only the output of Password.encode reaches the table; the plain value
                        // lives only in pw and in the return value.
                        updateStmt.setString(1, Password.encode(pw));
                        updateStmt.setInt(2, 1);
                        updateStmt.setInt(3, id);
                        changed = updateStmt.executeUpdate();

                        //trace
                        log.info(String.format(Locale.ROOT, "%s(%d): (%s) changed credentials; %d record(s) updated.", "expat", id, uid, changed));
                    }


                }

            } catch (SQLException | AssertionError | RuntimeException ex) {
                log.error("Failed to change expat password: " + id, ex);
                // A password generated before the failure is discarded, so the caller never
                // receives one that may not have been stored.
                pw = null;
            }
        } else {
            throw new IllegalStateException("Operation only allowed to Sofime users");
        }

        // result
        return pw;
    }

    /**
     * Flags an expatriate for data clearing, for an SF user only. gdpr_do_clear becomes 1 and
     * gdpr_dt_clear_request takes PostgreSQL's NOW(), the transaction's start time. No data is
     * removed here. SQLException becomes RuntimeException.
     */
    @Override
    public void requestGDPRClean(final IStaffUser user, final int id) {

        final Logger log = this.getLogger();

        if (user.getProfile() == IStaffUser.Profile.SF) {

            try (final Connection conn = this.getDataSource().getConnection()) {

                // open transaction
                try (final DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

                    // SQL query for update
                    String sql = "update expat set gdpr_do_clear = 1, gdpr_dt_clear_request = NOW() where id = ?";

                    // execute request
                    try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

                        // apply new values
                        int index = 0;
                        stmt.setInt(++index, id);

                        // execute SQL statement
                        int updateCount = stmt.executeUpdate();

                        // log
                        log.debug("expat({}): updated {}.", user.getId(), updateCount);
                    }

                    // make the changes effective on the repository
                    tx.commit();
                }

            } catch (SQLException sqle) {
                throw new RuntimeException(sqle);
            }
        } else {
            throw new IllegalStateException("Operation only allowed to Sofime users");
        }
    }
}
