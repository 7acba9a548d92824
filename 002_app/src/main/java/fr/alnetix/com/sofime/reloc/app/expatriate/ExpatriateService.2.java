package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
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
 * Reads expatriate records straight from the database through JDBC. Every failure is reported as a
 * FetchException.
 */
public final class ExpatriateService implements IExpatriateService{
	
	/**
	 * Supplies the data source used to open the connection for each query.
	 */
	private final AppActivator _activator;

	/**
	 * Loads the detail of one expatriate. When filterByProfile is true, the query also requires
	 * the expatriate to appear in get_staff_expats for the bound staff key, so an expatriate
	 * outside that set gives an empty list rather than an error.
	 */
	@Override
	public List<IExpatriateDetail> getExpatriatesDetail(IUpdatableUser forUser, final boolean filterByProfile)
			throws FetchException {
		
		// At most one row comes back: "order by rr.ctime desc limit 1" keeps only the most recent
		// report request when several match. Because every join is a left join, an expatriate with
		// no report request, no contact staff or no housing survey response still yields a row.
		// Missing values come back as SQL NULL, and coalesce turns a missing survey response into
		// -1.
		StringBuilder expatDetailSQL = new StringBuilder(256)
				.append("select")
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
				
				.append(filterByProfile ? 
						"\nwhere xp.id = ? and xp.id in (select expat_id from get_staff_expats(?))" :
						"\nwhere xp.id = ?")
				.append("\norder by rr.ctime desc limit 1");
				
		// Stays empty when no expatriate matches, and the caller receives that empty list, not
		// null.
		final List<IExpatriateDetail> expatriates = new ArrayList<>();
		// Each call takes its own connection from the activator's data source and releases it on
		// exit, so no connection outlives the method.
		try(final Connection conn = _activator.getDataSource().getConnection();
				final PreparedStatement stmt = DataAccess.prepareStatement(conn, expatDetailSQL, false); ){
			
			if(filterByProfile && forUser instanceof IStaffUser){
				DataAccess.setKey(stmt, 1, forUser);
			}
			
			try(final ResultSet rset = stmt.executeQuery();){
				// Runs at most once because of the limit in the query.
				while(rset.next()){
					// The arguments are positional and must follow the ExpatriateDetail
					// constructor's parameter order exactly. Each column label must match a name
					// or alias in the select list. getInt turns SQL NULL into 0, so an absent
					// reference reads as 0. getBoolean reads the "=1" comparisons, where NULL
					// reads as false.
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
							rset.getString("sin_id"), rset.getString("spouse_sin"), rset.getString("spouse_sin"),rset.getString("socialsecurity_remarks"),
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
			return expatriates;
			
		} catch (SQLException | RuntimeException exc) {
			// SQL failures and runtime errors surface as a single FetchException that keeps the
			// cause. The try-with-resources has already closed the statement and connection before
			// this block runs.
			throw new FetchException(exc.getMessage(), exc);
		}
	}
	
}
