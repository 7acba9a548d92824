package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberGeneric;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberPrototype;
import fr.alnetix.com.sofime.reloc.api.expatriate.IFamilyMemberSocialSecurity;
import fr.alnetix.com.sofime.reloc.api.expatriate.IGender;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public final class ExpatriateService implements IExpatriateService {

	private void updateFamilyMember(int expatId, List<IFamilyMemberGeneric> familyMembers,
			TIntSet removedFamilyMemberIds, Logger log, Connection conn) throws SQLException {

		boolean isSocialSecurityUpdate = false;

		//Check if social security family member or
		//generic family member is updated.
		if (familyMembers != null && !familyMembers.isEmpty()) {
			// The first element alone decides which extra column is written for every row, so the
			// list is expected to hold one kind of family member only.
			isSocialSecurityUpdate = familyMembers.get(0) instanceof IFamilyMemberSocialSecurity;
		}

		//Delete removed family members.
		if (removedFamilyMemberIds != null && !removedFamilyMemberIds.isEmpty()) {
			// Ids are written into the SQL text rather than bound; the ref_expat condition limits
			// the delete to this expat's rows. For ids {3, 7} this ends with "and id in (3,7)".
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
				// Deletes run before updates and inserts, so an id that is both removed and in the
				// list is deleted first.
				int deleteCount = stmt.executeUpdate(sql.toString());
				log.debug("expat({}): deleted {} family member(s).", expatId, deleteCount);
			}
		}

		//Separate create or update.
		if (familyMembers != null && !familyMembers.isEmpty()) {
			final List<IFamilyMemberGeneric> create = new ArrayList<IFamilyMemberGeneric>(familyMembers.size());
			final List<IFamilyMemberGeneric> update = new ArrayList<IFamilyMemberGeneric>(familyMembers.size());

			for (IFamilyMemberGeneric fm : familyMembers) {
				// A positive id marks an existing row; zero or a negative id marks a new one.
				if (fm.getId() > 0) {
					update.add(fm);
				} else {
					create.add(fm);
				}
			}

			if (!update.isEmpty()) {
				// Parameter positions: 1 relation, 2 sn, 3 gn, 4 birth_date, 5 remarks, 6 secu_sin
				// or work_in_france, 7 id, 8 ref_expat.
				final StringBuilder sql = new StringBuilder("update expat_family set ")
						.append("\n ref_expat_family_relation=?, sn=?, ").append("gn=?, birth_date=?, remarks=?, ")
						.append(isSocialSecurityUpdate ? "\n secu_sin = ? " : "\n work_in_france= ? ")
						.append("\n where id = ? and ref_expat = ? ");

				try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
					// Set once before the loop because a bound value stays in place for every
					// batched row until it is set again.
					stmt.setInt(8, expatId);
					for (IFamilyMemberGeneric fm : update) {

						// Starts at 0, so the loop fills positions 1 to 7 and leaves position 8 as
						// set above.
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
							// Stored as 1 or 0 rather than as a boolean.
							stmt.setInt(++p, ((IFamilyMemberPrototype) fm).isWorkingInFrance() ? 1 : 0);
						}

						//Identifier
						stmt.setInt(++p, fm.getId());

						//Add statement to batch.
						stmt.addBatch();
					}

					// Logs only when the summed counts are non-zero.
					final long updated = DataAccess.sum(stmt.executeBatch());
					if (updated != 0) {
						log.debug("expat({}): updated {} family member(s).", expatId, updated);
					}
				}
			}

			if (!create.isEmpty()) {
				// Seven placeholders: ref_expat, relation, sn, gn, birth_date, remarks, then
				// secu_sin or work_in_france.
				final StringBuilder sql = new StringBuilder("insert into expat_family ")
						.append("\n (ref_expat, ref_expat_family_relation, sn, gn, birth_date, remarks ")
						.append(isSocialSecurityUpdate ? "\n, secu_sin " : "\n, work_in_france ")
						.append("\n ) values (?,?,?,?,?,?,?)");

				try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
					// Position 1 is the same expat for every row, so it is bound once before the
					// loop.
					stmt.setInt(1, expatId);
					for (IFamilyMemberGeneric fm : create) {
						// Starts at 1 so the first ++p lands on position 2, after ref_expat.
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
	 * Updates the expat's own row and family members in one transaction. The directory cache is
	 * invalidated only after a commit, because any failure throws first.
	 */
	public void updateAccount(IExpatUser user, IGender gender, String sn, String gn, String homeMail, String workMail,
			ICallCode code1, String telephone1, ICallCode code2, String telephone2, String addressOld, String addressNew,
			LocalDate arrival, String addressWork, String cityWork, String postCodeWork, LocalDate birthDate,
			String birthPlace, ICountry birthCountry, List<IFamilyMemberGeneric> familyMembers,
			TIntSet removedFamilyMemberIds) throws ItemStoreException {

		Logger log = getLogger();

		// Family changes run on this same connection, so they commit or roll back together with
		// the expat row.
		try (Connection conn = getDataSource().getConnection()) {
			try (DataTransaction tx = new DataTransaction(conn, 4);) {
				// Nineteen placeholders, with the id last.
				try (PreparedStatement stmt = conn.prepareStatement("update expat\n" + "set "
						+ "ref_gender = ?, sn = ?, gn = ?, perso_email_adress = ?, pro_email_adress = ?, "
						+ "ref_tel_zone = ?, tel_main = ?, ref_alt_tel_zone = ?, tel_secondary = ?, "
						+ "dt_arrival = ?, birth_date = ?, birth_place = ?, ref_country_birth = ?, "
						+ "address_start = ?, address_final = ?, job_address = ?, job_city = ?, "
						+ "job_postcode = ?\n" + "where id = ?")) {

					// Values are bound in the SQL column order, not the argument order: the
					// addresses follow the birth country.
					int p = 0;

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

				// Runs before the commit, so a failure here also undoes the expat row update.
				this.updateFamilyMember(user.getId(), familyMembers, removedFamilyMemberIds, log, conn);

				tx.commit();
			}

		} catch (SQLException | RuntimeException e) {
			// SQL and runtime failures both surface as ItemStoreException, keeping the message and
			// cause.
			throw new ItemStoreException(null, e.getMessage(), e);
		}

		{
			// Outside the try, so this is reached only when the update committed.
			IExpatDirectory directory = getActivator().getExpatDirectory();
			if (directory != null) {
				log.debug("Invalidating expat directory cache.");
				directory.invalidate();
			}
		}
	}

	/**
	 * An SF profile updates every field and the family members. Any other profile updates only the
	 * contact fields and the IBAN, and the family member arguments are ignored.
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
				try (DataTransaction tx = new DataTransaction(conn, 4)) {

					final StringBuilder sql = new StringBuilder(256).append("update expat").append("\n")
							.append("set locale = ?, ref_gender = ?, sn = ?, gn = ?, perso_email_adress = ?, ")
							.append("pro_email_adress = ?, ref_tel_zone = ?, tel_main = ?, ref_alt_tel_zone = ?, ")
							.append("tel_secondary = ?, birth_date = ?, ").append("\n")
							.append("birth_place = ?, ref_country_birth = ?, iban = ?, address_start = ?, ")
							.append("job_address = ?, job_city = ?, job_postcode = ?, address_temp = ?, remarks = ?")
							.append("\n").append("where id = ?");

					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

						// Twenty-one placeholders: locale first, id last, in the order of the SQL
						// text.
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

					// Runs inside the same transaction as the expat row, before the commit.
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
				try (DataTransaction tx = new DataTransaction(conn, 4);) {

					// This branch leaves names, addresses, birth data and family members
					// unchanged.
					final StringBuilder sql = new StringBuilder(256).append("update expat").append("\n")
							.append("set perso_email_adress = ?, ref_tel_zone = ?, ")
							.append("tel_main = ?, ref_alt_tel_zone = ?, tel_secondary = ?, iban = ?").append("\n")
							.append("where id = ?");

					try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {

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
			// Reached only when the chosen branch committed; a failure in either branch throws
			// first.
			IExpatDirectory directory = getActivator().getExpatDirectory();
			if (directory != null) {
				log.debug("Invalidating expat directory cache.");
				directory.invalidate();
			}
		}
	}

}
