package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfServicePrototype;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberGeneric;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.viewshell.api.data.ItemStoreException;
import gnu.trove.set.TIntSet;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Writes expatriate social-security and immigration data. Each public method runs in its own
 * REPEATABLE_READ transaction, and any SQL or runtime failure is rethrown as an ItemStoreException
 * carrying the cause's message.
 */
public final class ExpatriateService implements IExpatriateService {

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

			// The bind calls below follow this column order exactly: 20 set columns, then the id,
			// for 21 placeholders in all. A new column needs its bind call added at the same
			// position.
			final StringBuilder sub = new StringBuilder(256).append("update expat").append(
					"\nset sn = ?, gn = ?, birth_date = ?, secu_dt_file_load = ?, secu_dt_tmpno_rx = ?, secu_dt_last_action = ?, ")
					.append("\naddress_final = ?, iban = ?, sin_id = ?, ameli_auth = ?, spouse_sin = ?, ameli_auth_spouse = ?, socialsecurity_remarks = ?, socialsecurity_remarks_family = ?, ")
					.append("\nis_sensitive = ?, is_waiting4expat = ?, is_waiting4cpam = ?, ameli_email_expat = ?, ameli_email_spouse = ? ")
					.append("\n, ref_paperless_secu = ? ").append("\nwhere id = ?");
			try (PreparedStatement ps = DataAccess.prepareStatement(conn, sub);) {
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
				// Flags are stored as 1 or 0.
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

				// setObject with an explicit INTEGER type writes a null status as SQL NULL, which
				// setInt cannot do.
				ps.setObject(p, paperlessStatus, java.sql.Types.INTEGER);

				++p;
				ps.setInt(p, expatId);

				// An unknown expatId updates 0 rows and raises no error.
				int n = ps.executeUpdate();
				log.debug("expat({}): updated {}.", user.getId(), n);
			}

			// This runs on the same connection before the commit, so family changes are committed
			// together with the expat row.
			updateFamilyMember(expatId, familyMembers, removedFamilyMemberIds, log, conn);

			// The commit is reached only when every step above completed without throwing.
			tx.commit();
		} catch (SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}
	}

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
		// This list and the dates list below are paired by position, since the loop at the end
		// reads dates.get(i) for column i. Both must be built in the same order and under the same
		// flag.
		ArrayList<String> expatVisitColumnsId = new ArrayList<String>();
		expatVisitColumnsId.add("overrides_dt_prefecture");
		expatVisitColumnsId.add("overrides_dt_consulate");
		expatVisitColumnsId.add("overrides_dt_visa");
		expatVisitColumnsId.add("overrides_dt_end_res_permit");
		// A null serviceFamilyActive throws NullPointerException on unboxing here, before any
		// connection is opened, and it is not wrapped in ItemStoreException.
		if (serviceFamilyActive) {

			expatVisitColumnsId.add("overrides_dt_end_visa_spouse");
			expatVisitColumnsId.add("overrides_dt_end_res_permit_spouse");
			expatVisitColumnsId.add("overrides_dt_prefecture_family");
			expatVisitColumnsId.add("overrides_dt_consulate_family");
		}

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

		// Without the family flag this statement has 12 set columns plus the id, 13 placeholders.
		// With it there are 18 more, 31 in all. The bind block below must follow the same order
		// under the same flag.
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
					ps.setObject(p, paperlessStatus, java.sql.Types.INTEGER);
					++p;
					// immigration status
					ps.setObject(p, immigrationStatusExpat, java.sql.Types.INTEGER);
					// Uses the same flag and order as the spouse and family fragments of sqlExpat.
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
				
				int count = 0;

				for (IExpatriateSfServicePrototype sofimeService : sofimeServices) {
					// Only services that are neither removed nor newly created get their staff
					// reassigned.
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

				// Skipped when no service qualified, so an empty batch is never executed.
				if (count > 0) {
					ps.executeBatch();
				}
			}
			int index = -1;

			// Each column name is spliced into the SQL text rather than bound, so this list may
			// hold only visit_type column names. A value of 1 in that column marks the visit types
			// tied to the paired date.
			for (String sqlColumnId : expatVisitColumnsId) {

				// A null date deletes every visit of the matching types for this expat. A set date
				// updates an existing visit or inserts one.
				++index;

				// if one of dates is null
				if (dates.get(index) == null) {
					// delete row from expat visit
					final StringBuilder sqlDelete = new StringBuilder(256)
							.append("delete from expat_visit where ref_expat = ?")
							.append("\n and ref_type in (select id from visit_type where ").append(sqlColumnId)
							.append("\n = 1)");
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
					
						try (PreparedStatement ps = DataAccess.prepareStatement(conn, sqlSelect);) {
							
								ps.setInt(1, expatId);
								
								try (ResultSet rset = ps.executeQuery();) {
									// Only the first returned row is updated, so any further
									// visits of the same type keep their old dates.
									if (rset.next()) {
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
										// The type id and the subject both come from the
										// visit_type row flagged by this column, so a new visit
										// takes that type's label as its subject.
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

			// Visit changes, the expat update and the service reassignments are committed together
			// here.
			tx.commit();
		} catch (SQLException | RuntimeException e) {
			throw new ItemStoreException(null, e.getMessage(), e);
		}
	}

}
