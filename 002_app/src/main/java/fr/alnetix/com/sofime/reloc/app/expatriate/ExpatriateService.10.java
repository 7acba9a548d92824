package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IAgencyPayer;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.expatriate.ILeaseType;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationReason;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRentTerminationSender;
import fr.alnetix.com.sofime.reloc.api.expatriate.IServicePack;
import fr.alnetix.com.sofime.reloc.api.expatriate.IValidatedService;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class ExpatriateService implements IExpatriateService {

	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public List<IValidatedService> getValidatedServices(IExpatriate expat) throws FetchException {

		final List<IValidatedService> list = new ArrayList<>(8);
		try (Connection conn = getDataSource().getConnection()) {
			// Keeps only links whose task was created, and drops internal services. "is distinct
			// from 1" also keeps services whose internal flag is null. Each timestamp is the later
			// of the service row and the link row.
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
						// JDBC getInt returns 0 for SQL NULL, so a link with no staff or supplier
						// gets 0 here.
						list.add(new ValidatedService(this, rset.getInt("id"), rset.getTimestamp("ctime"), rset.getTimestamp("mtime"), rset
								.getInt("ref_staff"), rset.getInt("ref_service"), rset.getInt("ref_supplier")));
					}
				}
			}

		} catch (SQLException | RuntimeException e) {
			throw new FetchException(e.getMessage(), e);
		}

		// An empty result comes back as the shared immutable empty list, so callers must not add
		// to it.
		return list.isEmpty() ? Collections.<IValidatedService>emptyList() : list;
	}

	@Override
	public List<IServicePack> getServicePacks(IStaffUser user) throws FetchException {

		// A null user fails here with a NullPointerException. A user with no client reference is
		// refused, because packs are looked up from that customer.
		final IClient client = Objects.requireNonNull(user, "user").hasClientReference() ? user.getClient() : null;
		if (client == null) {
			throw new FetchException("cannot identify customer: " + user.getPrincipal());
		}

		final List<IServicePack> list = new ArrayList<>(8);
		try (Connection conn = getDataSource().getConnection()) {

			// Pack slots 1 and 2 each have their own name column and link table (service_pack_1
			// with customer_service_pack_1, and so on). Both slots are queried for the user's own
			// customer and for every customer tied to the user in staff_customer.
			for (int i = 1; i <= 2; i++) {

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
					stmt.setInt(1, client.getId());
					stmt.setInt(2, user.getId());

					try (final ResultSet rset = stmt.executeQuery()) {
						while (rset.next()) {
							// Slots with a null or empty name are already filtered out in SQL. A
							// pack that has a name but no linked services is dropped below.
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
			throw new AuthzException(user, "forbidden, required profile: " + IStaffUser.Profile.HR);
		}

		if (mail != null) {
			mail = mail.trim().toLowerCase();
			if (mail.isEmpty()) {
				mail = null;
			}
		}
		if ((mail != null) && !isAcceptableMail(mail)) {
			throw new ItemStoreException(null, "mail rejected: " + mail);
		}

		if ((services == null) || services.isEmpty()) {
			throw new ItemStoreException(null, "no services selected");
		}

		// Counts below 1 are stored as null rather than as 0 or negative values.
		if ((hsTempDuration != null) && (hsTempDuration.intValue() < 1)) {
			hsTempDuration = null;
		}
		if ((intlSchoolNumberOfChildren != null) && (intlSchoolNumberOfChildren.intValue() < 1)) {
			intlSchoolNumberOfChildren = null;
		}

		// always add services that are to be added at start
		{
			// Auto-added services are appended unless already selected, e.g. selected [A, B] plus
			// auto [B, C] gives [A, B, C]. Both lists are copied first, so neither the caller's
			// list nor the listServices result is changed.
			List<IRelocationService> autoAddAtStart = listServices(t -> t.isAutoAddAtStart());
			if (!autoAddAtStart.isEmpty()) {
				services = new ArrayList<>(services);
				autoAddAtStart = new ArrayList<>(autoAddAtStart);
				for (Iterator<IRelocationService> it = autoAddAtStart.iterator(); it.hasNext();) {
					final IRelocationService svc = it.next();
					if (services.contains(svc)) {
						it.remove();
					}
				}
				if (!autoAddAtStart.isEmpty()) {
					services.addAll(autoAddAtStart);
				}
			}
		}

		// Acting for your own client needs no further check. Any other client must be linked to
		// the user in staff_customer, and that is checked inside the transaction.
		final boolean doCheckClient = !Objects.requireNonNull(client, "client").equals(user.getClient());

		try (Connection conn = getDataSource().getConnection()) {

			try (DataTransaction tx = new DataTransaction(conn, Connection.TRANSACTION_REPEATABLE_READ)) {

				if (doCheckClient) {
					boolean isDelegateClient = false;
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

				// The flag is set if any service needs it, including auto-added ones.
				boolean hasMobilipass = false;
				for (IRelocationService s : services) {
					if (s.isMobilipass()) {
						hasMobilipass = true;
						break;
					}
				}

				final int newId;

				// The start date is today's UTC date. The assignee is the default staff member
				// with profile SF or CT. SF sorts after CT, so "desc" picks SF first, then the
				// lowest id. If there is no such staff member, the value is null.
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

					// Bind order must follow the column list. The assignee is not a parameter; it
					// sits between the 14th and 15th placeholders. Mail fills mail,
					// pro_email_adress and uid. The last placeholder, ref_customer_contact, gets
					// the creating user.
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
					DataAccess.setInt(stmt, ++p, hsTempDuration);

					DataAccess.setDate(stmt, ++p, dtStartTemp);
					DataAccess.setDate(stmt, ++p, dtEndTemp);
					DataAccess.setDate(stmt, ++p, dtRentInventory);
					DataAccess.setKey(stmt, ++p, rentTerminationSender);
					stmt.setString(++p, leavingDt);
					DataAccess.setInt(stmt, ++p, intlSchoolNumberOfChildren);

					stmt.setBigDecimal(++p, intlSchoolAnnualPerChildBudget);
					setOptionalText(stmt, ++p, remarks);

					stmt.setInt(++p, user.getId());

					stmt.executeUpdate();
					newId = DataAccess.getGeneratedId(stmt);
				}

				// Services are never empty here because of the check above. All rows share the new
				// expat id.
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

				// Commit is reached only after the expat row and all its service rows have been
				// inserted.
				tx.commit();

				return newId;
			}
		} catch (final SQLException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}
	}

	@Override
	public int checkRelocation(IStaffUser user, String workMail) throws AuthzException {
		if (Objects.requireNonNull(user, "user").getProfile() != IStaffUser.Profile.SF) {
			throw new AuthzException(user, "denied: " + user.getProfile());
		}
		// Returns 0 when no expat has this mail. The lookup uses the mail exactly as given.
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
	 * SF-only creation. The calling user becomes the assignee. The work mail is stored unchanged
	 * in mail, pro_email_adress and uid.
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

		// The linked service comes from a subquery on auto_add_at_start, and the calling user is
		// recorded as ref_staff.
		StringBuilder sqlService = new StringBuilder().append("insert into expat_service")
				.append("\n(ref_expat,ref_staff,ref_service) ").append("\nvalues(?,?,(select id from service where auto_add_at_start = 1 )) ");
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

					newRelocationId = DataAccess.getGeneratedId(stmt);

					// The counter restarts because the service insert has its own placeholders.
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
			throw new RuntimeException(e);
		}

		return newRelocationId;
	}

}
