package fr.alnetix.com.sofime.reloc.app.expatriate;

import static fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess.getIntArray;
import static fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess.getLocalDate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.ICustomer;
import fr.alnetix.com.sofime.reloc.api.expatriate.ICustomerContact;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateSfService;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.identity.IUpdatableUser;
import fr.alnetix.com.sofime.reloc.app.AppActivator;
import fr.alnetix.viewshell.api.connector.FetchException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads expatriate records, their services, customers and customer contacts. Staff whose profile
 * is not SF only see the expatriates returned by get_staff_expats for them.
 */
public final class ExpatriateService implements IExpatriateService {

	private final AppActivator _activator;

	/**
	 * Uses the caller's connection and leaves it open. Returns null when no row matches, whether
	 * the id does not exist or the staff filter hides it; callers cannot tell the two apart.
	 */
	private IExpatriateDetail getExpatriate(final IUpdatableUser forUser,
	 	final int id, final Connection conn)
	 throws SQLException {

		// True only for staff users with a profile other than SF. SF staff and users who are not
		// staff are not filtered.
		final boolean filterByStaffProfile = forUser instanceof IStaffUser
		 		&& IStaffUser.Profile.SF != ((IStaffUser) forUser).getProfile();
		// The left joins to report_request and survey_respondent can yield several rows per
		// expatriate. The trailing order by and limit 1 keep only the row with the newest report
		// request, which supplies dt_request and dt_processed. coalesce gives -1 when there is no
		// housing survey response. The array subqueries give an empty array, not null, when
		// nothing is hidden or locked. Family timestamps are formatted as YYYY-MM-DDTHH:MI:SS with
		// no zone, and birth dates as YYYY-MM-DD. Columns compared with =1 become booleans, and a
		// null column reads as false through getBoolean.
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
			
			// Keys are bound in the order of the placeholders: the expatriate id first, then the
			// user for get_staff_expats when the filter is on.
			int p = 0;
			
			DataAccess.setKey(stmt, ++p, id);
			
			if(filterByStaffProfile) {
				DataAccess.setKey(stmt, ++p, forUser);
			}
			
			
			try (final ResultSet rset = stmt.executeQuery()) {
			  if(rset.next()) {
				  
				 // getInt returns 0 for SQL null, so a missing customer contact or postcode reads
				 // as 0. job_geotag holds the EWKT text from ST_AsEWKT, not a geometry object.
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
				 // Family members are attached after construction because deserialization takes
				 // the new detail as their owner. With no family rows, array_to_json yields an
				 // empty JSON array.
				 xp.setFamilyMembers(ExpatriateDetail.deserializeFamilyMembers(xp, _activator.getSharedJsonMapper(), rset.getString("family_members")));
				 
				return xp;
			  }
			}
		}
		
		return null;
	}
	
	/**
	 * Returns an empty list when the expatriate has no services or the staff filter hides them.
	 */
	@Override
	public List<IExpatriateSfService> getSofimeServicesForExpat(final IUpdatableUser forUser,
	 int expatId) throws FetchException {
		 final List<IExpatriateSfService> sofimeServices = new ArrayList<>();
		 
		 final boolean filterByStaffProfile = forUser instanceof IStaffUser
			 		&& IStaffUser.Profile.SF != ((IStaffUser) forUser).getProfile();
		 // The left join keeps services whose service row is missing, so label and service_code
		 // may be null. The trailing newline without a filter keeps the statement unchanged apart
		 // from whitespace.
		 final StringBuilder sql 	
			= new StringBuilder(256)
					.append("select")
					.append("\n es.id, es.ref_service, es.ref_staff, es.task_created, es.ctime, es.mtime, service.label, service.service_code")
					.append("\n from expat_service es" )
					.append("\n left join service on ref_service = service.id where ref_expat = ?")
					.append(filterByStaffProfile? "\nand ref_expat in (select expat_id from get_staff_expats(?))" : "\n");
					
			// SQL and runtime failures are both rethrown as FetchException, so callers never get a
			// partly filled list.
			try (final Connection conn = _activator.getDataSource().getConnection()) {
					
					try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql, false)) {
						int p = 0;
						DataAccess.setKey(stmt, ++p, expatId);
						if(filterByStaffProfile) {
							DataAccess.setKey(stmt, ++p, forUser);
						}
						
						try(ResultSet rset = stmt.executeQuery();) {
							while (rset.next()) {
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
	 * Returns every customer in no set order. The profile flag is computed but does not change the
	 * query.
	 */
	@Override
	public List<ICustomer> getCustomers(final IStaffUser forUser)
	 throws FetchException {
		getLogger();
				
		final List<ICustomer> customers = new ArrayList<>();
		final boolean filterByStaffProfile = forUser instanceof IStaffUser
				 		&& IStaffUser.Profile.SF != forUser.getProfile();
				 // No parameters are bound, so the statement text is the full query.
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
	 * Returns one entry per staff_customer link, so a staff member linked several times appears
	 * several times, and staff with no link are left out.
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
										// The last three constructor arguments are the same fixed
										// values for every contact.
										customerContacts.add(new CustomerContact(rset.getInt("id"), rset.getString("cn"), rset.getInt("ref_customer"), 1, 1, 1));
									}		
								}
							}
							
						} catch (final SQLException | RuntimeException e) {
					 	 throw new FetchException(e.getMessage(), e);
					 }		
		return customerContacts;	
	}	
	
}
