package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfServicePrototype;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.viewshell.api.auth.AuthzException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.List;
import javax.sql.DataSource;

import org.slf4j.Logger;

public final class ExpatriateService implements IExpatriateService {
	/**
	 * When exists is true, the row refExpatFamily is overwritten and refExpat is ignored.
	 * Otherwise a new row is inserted under refExpat and refExpatFamily is ignored.
	 */
	public void updateSpouseForSocialSecurity(IStaffUser user, int refExpatFamily, String sn, String gn,
			LocalDate birthDate, boolean exists, int refExpat) {
		Logger log = getLogger();
		DataSource ds = getDataSource();
		try (Connection db = ds.getConnection(); DataTransaction tx = new DataTransaction(db, 4)) {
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
					// A missing id updates 0 rows and raises no error. The count is only logged.
					int updated = stmt.executeUpdate();
					log.debug("expat({}): updated {}.", user.getId(), updated);
				}
			} else {
				StringBuilder sb = new StringBuilder(256);
				sb.append("insert into expat_family (");
				sb.append("\nref_expat, ref_expat_family_relation, sn, gn, birth_date) ");
				// The relation column is fixed to 1 in the SQL text, so only four placeholders are
				// bound.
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
			// SQL failures reach callers as unchecked RuntimeException.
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
		Logger log = getLogger();
		DataSource ds = getDataSource();
		// A relocationReason of 0 or less leaves ref_relo_cause unchanged rather than clearing it.
		final boolean isRelocationReasonSpecified = relocationReason > 0;
		// A null immigration status leaves its column untouched, so null never clears a stored
		// value.
		final boolean isImmigrationStatusExpatSpecified = immigrationStatusExpat != null;
		final boolean isImmigrationStatusSpouseSpecified = immigrationStatusSpouse != null;
		final boolean isImmigrationStatusChildrenSpecified = immigrationStatusChildren != null;
		// Non-SF profiles are rejected with IllegalStateException before any connection is opened.
		if (user.getProfile() != IStaffUser.Profile.SF) {
			throw new IllegalStateException("Operation only allowed to Sofime users");
		}
		try (Connection db = ds.getConnection(); DataTransaction tx = new DataTransaction(db, 4)) {
			{
				StringBuilder sb = new StringBuilder(256);
				sb.append("update expat");
				sb.append("\nset ref_assignee = ?, ref_customer = ?, ref_customer_contact = ?,dt_arrival = ?, has_trial_period = ?, skip_gdpr = ?");
				// The optional fragments are appended in the same order their values are bound
				// below. For example, with all three statuses and a reason there are 6 fixed, 4
				// optional and 1 id placeholders, 11 in all. With none given there are 7.
				sb.append(isImmigrationStatusExpatSpecified ? "\n,immigration_status_expat = ?" : "");
				sb.append(isImmigrationStatusSpouseSpecified ? "\n,immigration_status_spouse = ?" : "");
				sb.append(isImmigrationStatusChildrenSpecified ? "\n,immigration_status_children = ?" : "");
				sb.append(isRelocationReasonSpecified ? "\n, ref_relo_cause = ?" : "\n");
				sb.append("\n where id = ?");
				try (PreparedStatement stmt = DataAccess.prepareStatement(db, sb)) {
					int pi = 0;
					// These bind order must match the SET list above exactly.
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
						// services must not be null. Only entries flagged removed are deleted, and
						// executeBatch is skipped when none are.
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
				tx.commit();
				{
					// update modified
					StringBuilder sqlupdate = new StringBuilder(100);
					sqlupdate.append("update expat_service");
					sqlupdate.append("\n set ref_staff = ?, task_created = ? where id = ?");
					try (PreparedStatement stmtupdate = DataAccess.prepareStatement(db, sqlupdate)) {
						int updateCount = 0;
						for (IExpatriateSfServicePrototype service : services) {
							// Rows that are neither removed nor created are updated. Both sides
							// are always evaluated, which makes no difference here.
							if (!service.isRemoved() & !service.isCreated()) {
								++updateCount;
								int pi = 0;
								stmtupdate.setInt(++pi, service.getRefStaff());
								// task_created is stored as 1 or 0 from isValidated.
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
				tx.commit();
				{
					// save new
					StringBuilder sqlcreate = new StringBuilder(100);
					sqlcreate.append("insert into expat_service");
					sqlcreate.append("\n (ref_staff, ref_expat, ref_service, task_created) values (?,?,?,?)");
					try (PreparedStatement stmtcreate = DataAccess.prepareStatement(db, sqlcreate)) {
						int createCount = 0;
						for (IExpatriateSfServicePrototype service : services) {
							// A created entry is inserted even if it is also flagged removed.
							if (service.isCreated()) {
								++createCount;
								int pi = 0;
								// A staff reference below 1 is stored as NULL, so an unassigned
								// service has no staff link.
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

	public void cancelRelocation(IStaffUser user, int expatId) throws AuthzException {
		Logger log = getLogger();
		DataSource ds = getDataSource();
		if (user.getProfile() != IStaffUser.Profile.SF) {
			throw new IllegalStateException("Operation only allowed to Sofime users");
		}
		try (Connection db = ds.getConnection(); DataTransaction tx = new DataTransaction(db, 4)) {
			{
				StringBuilder sb = new StringBuilder();
				sb.append("update expat set ");
				// The subquery has to return one row. If no status is flagged abandoned,
				// ref_expat_status becomes NULL, and if more than one is flagged the update fails.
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

	public void terminateRelocation(IStaffUser user, int expatId) throws AuthzException {
		Logger log = getLogger();
		DataSource ds = getDataSource();
		if (user.getProfile() != IStaffUser.Profile.SF) {
			throw new IllegalStateException("Operation only allowed to Sofime users");
		}
		try (Connection db = ds.getConnection(); DataTransaction tx = new DataTransaction(db, 4)) {
			{
				StringBuilder sb = new StringBuilder();
				sb.append("update expat set ");
				// The same single-row rule applies to the finished status flag.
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
}
