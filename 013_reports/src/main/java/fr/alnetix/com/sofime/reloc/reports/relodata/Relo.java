/*
 * Loads every piece of data the relocation report needs for one expat from the database, eagerly,
 * inside the constructor. fillExpatData runs first and reads the expat row plus the ids of linked
 * records. The constructor then builds ReloHousing, ReloStaff, ReloCustomer, ReloTourDay and
 * ReloService objects only for ids that are not -1, passing each the same connection, the
 * empty-field text and the expat's locale. Afterwards the getters only read fields, swapping null
 * or empty strings for EMPTYFIELD. A missing or duplicated expat row raises IllegalStateException,
 * and SQL failures surface as IOException.
 */
package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class Relo {

	//[Input data]
	private Connection _conn;
	private int _expatId;
	private Logger _log;
	private List<ReloService> _services;
	private ReloHousing _finalHousing;
	private ReloStaff _welcomer;
	private ReloCustomer _customer;
	private ReloTourDay _tourDay;

	//[Data to fill]
	private String _expatName, _expatTel, _expatMailPro, _expatMailPerso, _expatLocale, _expatGenderCode,_contractElectricity,_contractGas,_contractInsurance,_contractInternet,_accessCode1,_accessCode2,_homeComment,_homeMgr;
	private LocalDate _expatArrival, _EDLIn;
	/**
	 * -1 means no linked record. These ids stay -1 unless a query sets them, and the constructor
	 * then skips building the matching object.
	 */
	private int _selectedPlaceId = -1;
	private int _welcomerId = -1;
	private int _customerId = -1;
	private int _tourDayId = -1;
	private BigDecimal _deposit,_rent,_agencyFee;
	private List<Integer> _serviceIdList;
	

	/**
	 * Text returned in place of null or empty strings; it is passed down unchanged to every child
	 * object.
	 */
	public final String EMPTYFIELD;

	/**gets the details for the Relocation report
	 * @param conn
	 * @param expatId
	 * @throws IOException 
	 */
	public Relo(Connection conn, Logger log, int expatId, String emptyField) throws IOException {

		_conn = conn;

		_expatId = expatId;
		_log = log;
		EMPTYFIELD=emptyField;

		_services = new ArrayList<ReloService>();
		_serviceIdList = new ArrayList<Integer>();
		
		// Must run before the child objects are built, because it sets the linked ids and
		// _expatLocale that they depend on.
		fillExpatData();
		
		if (_selectedPlaceId != -1) {
			_finalHousing = new ReloHousing(conn, log, _selectedPlaceId, EMPTYFIELD);
		}
		
		if (_welcomerId != -1) {
			// Built from the expat's ref_assignee value; ReloStaff may in turn load its own
			// ReloCustomer.
			_welcomer = new ReloStaff(conn, log, _welcomerId, EMPTYFIELD, _expatLocale);
		}
		
		if (_customerId != -1) {
			_customer = new ReloCustomer(conn, log, _customerId, EMPTYFIELD);
		}		
		
		if (_tourDayId != -1) {
			_tourDay = new ReloTourDay(conn, log, _tourDayId, EMPTYFIELD, _expatLocale);
		}
		
		// for each service related to expat, add a service object in services list
		for(Integer serviceId : _serviceIdList) {
			// One ReloService per non-internal expat_service id, in the order the query returned
			// them. Each one runs its own query, so N services mean N more lookups.
			_services.add(new ReloService(conn, log, serviceId,  EMPTYFIELD, _expatLocale));
		}
	}


	/**fill Expat data (name, contact, contracts, etc)
	 * @throws IOException 
	 */
	private void fillExpatData() throws IOException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		// The coalesce calls turn NULL references into -1, because getInt would read SQL NULL as
		// 0, and the locale falls back to en_GB. agency_fee is a literal in the query rather than
		// a stored column, so it is the same for every expat.
		String query =  "select cn,    tz.zone_prefix,tel_main, " +
				" pro_email_adress,perso_email_adress, " +
				" dt_arrival,dt_moving, " +
				" electricity,gas_contract,insurance,internet, " +
				" digicode1, digicode2, " +
				" deposit,rent_price, " +
				" 42 as agency_fee, place_remarks, housing_mgr, " +
				" coalesce(ref_assignee,-1),coalesce(ref_customer,-1), "+
				" coalesce(locale,'en_GB'), g.label " +
				" from application.expat e left join application.tel_zone tz on e.ref_tel_zone=tz.id " +
				" left join application.gender g on e.ref_gender=g.id "+
				" where e.id=? ";
		try {

			stmt = _conn.prepareStatement(query);
			int count=0;
			stmt.setInt(1,_expatId);
			rset = stmt.executeQuery();
			// The loop is expected to see exactly one row; the checks below reject zero or several
			// rows.
			while (rset.next()) {
				count++;
				_expatName = rset.getString(1);
				_expatTel = buildTelString(rset.getString(2),rset.getString(3));
				_expatMailPro = rset.getString(4);
				_expatMailPerso = rset.getString(5);
				// Null dates become a fixed fallback date through toLocalDate, so the date getters
				// never return null.
				_expatArrival = toLocalDate(rset.getDate(6));
				_EDLIn = toLocalDate(rset.getDate(7));
				_contractElectricity = rset.getString(8);
				_contractGas = rset.getString(9);
				_contractInsurance = rset.getString(10);
				_contractInternet = rset.getString(11);
				_accessCode1 = rset.getString(12);
				_accessCode2 = rset.getString(13);
				_deposit= rset.getBigDecimal(14);
				_rent= rset.getBigDecimal(15);
				_agencyFee= rset.getBigDecimal(16);
				_homeComment = rset.getString(17);
				_homeMgr = rset.getString(18);
				_welcomerId= rset.getInt(19);
				_customerId = rset.getInt(20);
				_expatLocale = rset.getString(21);
				_expatGenderCode = rset.getString(22);

			}
			// IllegalStateException is unchecked and is not caught by the SQLException handler, so
			// it leaves the constructor as is.
			if ( count==0)
				throw new IllegalStateException("Relo/fillExpatData("+_expatId+") found no data with query : "+query+". Are you sure this expatId exists?");
			else if (count >1) // this should be unreachable
				throw new IllegalStateException("Relo/fillExpatData("+_expatId+") found "+count+" lines of data with query"+query);

			rset.close();stmt.close();
			// Nulling the handles after closing lets the next query reuse the variables, while the
			// finally block skips what is already closed.
			stmt=null;rset=null;
			//_*** ------------ EXPAT/SERVICE PART ****----------------------------------*/
			query = "select es.id from application.expat_service es join application.service s on es.ref_service=s.id where s.internal is distinct from 1 and es.ref_expat=?";
			stmt = _conn.prepareStatement(query); 
			stmt.setInt(1,_expatId);
			rset = stmt.executeQuery();
			while (rset.next()) 
				_serviceIdList.add(rset.getInt(1));
			rset.close();stmt.close();
			stmt=null;rset=null;
			//_*** ------------ EXPAT/SELECTED PLACE PART ****---------------------------*/
			query = "select coalesce(max(evp.id),-1) "+
					"from application.expat_visit ev "+
					"join application.expat_visit_place evp on evp.ref_expat_visit=ev.id "+
					"where evp.is_selected=1 and ev.ref_expat=?";
			// max() is an aggregate, so the query always returns one row. With no selected place
			// the value is NULL and coalesce gives -1. If places 12 and 15 are both selected, 15
			// is used.
			stmt = _conn.prepareStatement(query); 
			stmt.setInt(1,_expatId);
			rset = stmt.executeQuery();
			while (rset.next()) 
				_selectedPlaceId = rset.getInt(1);
			rset.close();stmt.close();
			stmt=null;rset=null;
			//_*** ------------ EXPAT/TOUR DAY PART ****---------------------------------*/
			query = "select coalesce(ev.id,-1) "+
					"from application.expat_visit ev "+
					"join application.visit_type vt on ev.ref_type=vt.id "+
					"where "+
					" use_places=1 and ev.ref_expat=?";
			stmt = _conn.prepareStatement(query); 
			stmt.setInt(1,_expatId);
			rset = stmt.executeQuery();
			// Several matching visits are possible. Each row overwrites _tourDayId, so the last
			// one read wins, and no row leaves it at -1.
			while (rset.next()) 
				_tourDayId = rset.getInt(1);
		} catch (SQLException e) {
			// Only the query text is logged; the SQLException is kept as the cause of the
			// IOException.
			_log.error("Relo/"+"fillExpatData"+" - SQL Malfunction on query:"+query);
			throw new IOException(e);
		} finally {
			// Closes whatever the try left open, which on normal exit is the last statement. A
			// close failure is only logged, not thrown.
			try{
				if (stmt != null) { if(!stmt.isClosed()) {	stmt.close();} }
				if (rset != null) { if(!rset.isClosed()) {	rset.close();} }
	
			} catch (SQLException e) {
				_log.error("Relo/"+"fillExpatData"+" - Error trying to close ressources");
			}
		}
	}


	/** returns a fused phone number String if indicative (tel_zone) is null or empty,
	 * the srt will contain just the tel_number.
	 * @param indicatif
	 * @param numero
	 * @return String
	 */
	private String buildTelString(String indicatif, String numero) {
		// Example: prefix "+44" and number "123" give "+44123". A null, empty or lone "+" prefix
		// returns the number alone, which may itself be null.
		if (indicatif == null || indicatif.isEmpty() || indicatif.length()==0 || (indicatif.equalsIgnoreCase("+")))
			return numero;
		else
			return indicatif+numero;
	}
	
	
	/**
	 * converts a SQL Date to a LocalDate
	 * @param dateToConvert
	 * @return LocalDate
	 */
	public LocalDate toLocalDate(Date dateToConvert) {
		// Returns a fixed fallback date for null instead of null.
		if (dateToConvert==null)
			return LocalDate.of(2000, 1, 1);
		else
			return dateToConvert.toLocalDate();
	}

	/** replaces null or empty string by a user's choice String
	 * @param str
	 * @return String 
	 * If str is null or empty, will return this Class's EMPTYFIELD
	 */
	private String replaceEmpty(String str) {
		// Only null and "" are replaced; a whitespace-only string is returned as is.
		if (str == null || str.isEmpty() || str.length()<=0)
			return EMPTYFIELD;
		else 
			return str;
	}
	
	
	public String getHomeMgr() {
		return replaceEmpty(_homeMgr);
	}

	public String getExpatName() {
		return replaceEmpty(_expatName);
	}

	public String getExpatTel() {
		return replaceEmpty(_expatTel);
	}

	public String getExpatMailPro() {
		return replaceEmpty(_expatMailPro);
	}

	public String getExpatMailPerso() {
		return replaceEmpty(_expatMailPerso);
	}

	public LocalDate getExpatArrival() {
		return _expatArrival;
	}
	
	public String getGenderCode() {
		// Null becomes "-" rather than EMPTYFIELD; an empty label is returned unchanged.
		if (_expatGenderCode==null) return "-";
		return _expatGenderCode;
	}

	public String getContractElectricity() {
		return replaceEmpty(_contractElectricity);
	}

	public String getContractGas() {
		return replaceEmpty(_contractGas);
	}

	public String getContractInsurance() {
		return replaceEmpty(_contractInsurance);
	}

	public String getContractInternet() {
		return replaceEmpty(_contractInternet);
	}

	public LocalDate getEDLIn() {
		return _EDLIn;
	}

	public String getAccessCode1() {
		return replaceEmpty(_accessCode1);
	}

	public String getAccessCode2() {
		return replaceEmpty(_accessCode2);
	}

	/**
	 * Unlike the string getters, amounts are returned as read and may be null.
	 */
	public BigDecimal getDeposit() {
		return _deposit;
	}

	public BigDecimal getRent() {
		return _rent;
	}

	public String getHomeComment() {
		return replaceEmpty(_homeComment);
	}

	public List<ReloService> getServices() {
		return _services;
	}

	public ReloHousing getFinalHousing() {
		return _finalHousing;
	}

	public ReloStaff getWelcomer() {
		return _welcomer;
	}

	public ReloCustomer getCustomer() {
		return _customer;
	}

	public ReloTourDay getTourDay() {
		return _tourDay;
	}


	/**
	 * return the housing String if not null or EMPTYFIELD
	 * @return String
	 */
	public String getFinalHousingAdress() {
		// Falls back to EMPTYFIELD when no place was selected; ReloHousing.getAdress handles empty
		// addresses itself.
		if (_finalHousing!=null)
			return _finalHousing.getAdress();
		else
			return EMPTYFIELD;
	}
	
	
	/**
	 * return the housing Surface if not null or null
	 * @return BigDecimal|null
	 */
	public BigDecimal getFinalHousingSurface() {
		// Returns null, not EMPTYFIELD, when there is no housing, so callers must check for it.
		if (_finalHousing!=null)
			return _finalHousing.getSurface();
		else
			return null;
	}
	
	
	/**
	 * return the housing Floor if not null or EMPTYFIELD
	 * @return String
	 */
	public String getFinalHousingFloor() {
		if (_finalHousing!=null)
			return _finalHousing.getFloor();
		else
			return EMPTYFIELD;
	}

	
	/**
	 * return the welcomer's Name if not null or EMPTYFIELD
	 * @return String
	 */
	public String getWelcomerName() {
		if (_welcomer!=null)
			return _welcomer.getName();
		else
			return EMPTYFIELD;
	}
	


	/**
	 * Not null after successful construction, because the query coalesces the locale to en_GB.
	 */
	public String getLocale() {
		return _expatLocale;
	}


	public String getFinalHousingSupplier() {
		// Both the housing and its supplier may be absent; either case yields EMPTYFIELD.
		if (_finalHousing!=null && _finalHousing.getSupplier()!=null)
			return _finalHousing.getSupplier().getLabel();
		else
			return EMPTYFIELD;
	}
	
}
