package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSummaryHR;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateVisitHR;
import fr.alnetix.com.sofime.reloc.api.expatriate.IVisitType;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * HR-facing reads of relocations, visits and statistics. Each call opens and closes its own
 * connection, and every failure reaches the caller as FetchException.
 */
public final class ExpatriateService implements IExpatriateService {

	@Override
	public List<IExpatriateSummaryHR> getCurrentRelocationsHR(IStaffUser forUser) throws FetchException {
		return getRelocationsHR(forUser, true /* selectCurrent */);
	}

	private List<IExpatriateSummaryHR> getRelocationsHR(IStaffUser forUser, boolean selectCurrent) throws FetchException {
		// Only HR staff tied to a client may list relocations; anyone else is refused before any
		// query is built. A null user fails with NullPointerException.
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

		// Current means neither finished nor abandoned, and done means finished only. An abandoned
		// relocation that is not also flagged finished appears in neither list.
		if (selectCurrent) {
			sql.append("\n and st.is_finished_status is distinct from 1 and st.is_abandonned_status is distinct from 1");
		} else {
			sql.append("\n and st.is_finished_status = 1");
		}

		// Scope is the user's own client plus every customer linked to this staff member in
		// staff_customer. Placeholder 1 takes the client key and placeholder 2 the user key, so
		// the binding below must keep that order.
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
			// Runtime failures from the row mapping and the DataAccess helpers are wrapped too, so
			// callers see only FetchException.
			throw new FetchException(e.getMessage(), e);
		}
		// An empty result comes back as the shared immutable empty list; a non-empty one comes
		// back as the ArrayList built here.
		return list.isEmpty() ? Collections.emptyList() : list;
	}

	@Override
	public List<IExpatriateSummaryHR> getDoneRelocationsHR(IStaffUser forUser) throws FetchException {
		return getRelocationsHR(forUser, false /* selectCurrent */);
	}

	@Override
	public List<IExpatriateVisitHR> getExpatVisitsHR(IStaffUser forUser, boolean asOfToday, boolean beforeToday, IVisitType optionalVisitTypeFilter, int optionalExpatIdFilter)
			throws FetchException {
		if (Objects.requireNonNull(forUser, "user").getProfile() != IStaffUser.Profile.HR || !forUser.hasClientReference()) {
			throw new AuthzException(forUser, "denied: " + forUser.getProfile());
		}
		// With neither flag set there is nothing to select, so no query runs.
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

		// With both flags set, no date bound applies. Today is the UTC date on the database side,
		// and a visit dated today counts as upcoming, not past.
		if (!beforeToday) {
			sql.append("\nand xpv.visit_date >= (now() at time zone 'utc')::date");
		} else if (!asOfToday) {
			sql.append("\nand xpv.visit_date < (now() at time zone 'utc')::date");
		}
		if (optionalVisitTypeFilter != null) {
			sql.append("\nand xpv.ref_type = ?");
		}
		// An id of zero or below means no expatriate filter.
		if (optionalExpatIdFilter > 0) {
			sql.append("\nand xpv.ref_expat = ?");
		}

		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				// Placeholders are bound in the order their clauses were appended: client, user,
				// then the optional type, then the optional expatriate id.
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

	@Override
	public TIntIntMap getStatsServicesTotalUsage(IStaffUser user) throws FetchException {
		IClient client = Objects.requireNonNull(user, "user").getClient();
		IStaffUser.Profile profile = user.getProfile();

		TIntIntMap map = new TIntIntHashMap();
		StringBuilder sql = new StringBuilder(512).append("with cte as (select")
				.append("\nextract(year from xp.begins)::integer as y, xs.ref_service").append("\nfrom expat xp")
				.append("\njoin expat_service xs on xs.ref_expat = xp.id")
				.append("\njoin service sv on xs.ref_service = sv.id");

		// This is appended to the join condition, not to a where clause, so internal services drop
		// out of the counts for HR only. Other profiles still see them.
		if (profile == IStaffUser.Profile.HR) {
			sql.append(" and sv.internal is distinct from 1");
		}
		// Without a client, no scope filter applies and the counts cover all customers.
		if (client != null) {
			sql.append("\nwhere (xp.ref_customer = ? or xp.ref_customer in (select ref_customer from staff_customer where ref_staff = ?))");
		}

		sql.append(')').append("\nselect ref_service, count(*) as total_usages")
		.append("\nfrom cte group by ref_service");

		try (Connection conn = getDataSource().getConnection()) {
			try (PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
				int paramIndex = 0;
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

	@Override
	public TIntIntMap getStatsRelocationsByYear(IStaffUser user) throws FetchException {
		IClient client = Objects.requireNonNull(user, "user").getClient();

		TIntIntMap map = new TIntIntHashMap();
		// Seeds the current UTC year with zero so it is present even before any relocation exists.
		// A row for that year from the query overwrites it.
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
						// A relocation with no begins date groups under a null year, which getInt
						// reads as year 0.
						map.put(rset.getInt("y"), rset.getInt("relocations"));
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}
		return map;
	}

	@Override
	public TIntObjectMap<BigDecimal> getStatsSatisfactionByYear(IStaffUser user) throws FetchException {
		IClient client = Objects.requireNonNull(user, "user").getClient();

		TIntObjectMap<BigDecimal> map = new TIntObjectHashMap<>();
		map.put(LocalDate.now(ZoneOffset.UTC).getYear(), BigDecimal.ZERO); // initialise for current year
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

		// Averages per year, rounded to two decimals; for example, satisfactions 3, 4 and 4 give
		// 3.67. Only options that carry a satisfaction value count, and only for relocations that
		// are not abandoned.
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

	@Override
	public boolean isCallToActionCalendlyRequired(IExpatriate expat) throws FetchException {
		boolean required = false;
		// exists() always yields exactly one row. It is true while this expatriate has an
		// appointment-validating task that is not yet done.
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

}
