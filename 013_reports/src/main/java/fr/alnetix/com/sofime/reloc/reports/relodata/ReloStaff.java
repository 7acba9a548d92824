/*
 * Loads one staff member by id in the constructor and turns the stored profile code into a display
 * label for the given locale. When the staff row references a customer, it then builds a
 * ReloCustomer. Getters return the stored values with null or empty strings replaced by
 * EMPTYFIELD. Zero or several matching rows raise IllegalStateException, and SQL and close
 * failures become IOException.
 */
package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

public class ReloStaff extends ReloData {

	//[Input data]
	private final String _locale;
	private Connection _conn;
	private int _staffId;
	private Logger _log;

	//[Data to fill]
	private static String  EMPTYFIELD;
	private String _profile;
	private int _customerId=-1;
	private String _name;
	private String _mail;
	private String _tel;
	private String _adress;
	private ReloCustomer _customer;
	
	
	/**gets the details of the input staffId from data base if it exists.
	 * @param conn
	 * @param log
	 * @param staffId
	 * @param emptyField
	 * @param locale
	 * @throws IOException
	 */
	public ReloStaff(Connection conn, Logger log, int staffId, String emptyField, String locale)
			throws IOException {

		_conn = conn;
		_staffId = staffId;
		_log = log;
		EMPTYFIELD = emptyField;
		_locale = locale;
		
		fillStaffData();
		
		// The query's coalesce turns a missing customer into -1, because getInt would read NULL as
		// 0.
		if (_customerId != -1) {
			_customer = new ReloCustomer(conn, log, _customerId, EMPTYFIELD);
		}
	}

	
	/**fill staffId infos
	 * @throws IOException
	 */
	private void fillStaffData() throws IOException {
	
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query =  "select profile,cn,mail,adress,tel,coalesce(ref_customer,-1) from application.staff where id=? ";

		try {
			stmt = _conn.prepareStatement(query);
			int count=0;
			stmt.setInt(1,_staffId);

			rset = stmt.executeQuery();

			
			while (rset.next()) {
				count++;
				// profileName throws IllegalStateException for an unknown code, which aborts the
				// whole construction.
				_profile = profileName(rset.getString(1),_locale);
				_name = rset.getString(2);
				_mail = rset.getString(3);
				_adress = rset.getString(4);
				_tel = rset.getString(5);
				_customerId = rset.getInt(6);
				}
			if ( count==0)
				throw new IllegalStateException("Staff/"+"fillstaffData"+"("+_staffId+") found no data with query"+query);
			else if (count >1) // this should be unreachable
				throw new IllegalStateException("Staff/"+"fillStaffData"+"("+_staffId+") found "+count+" lines of data with query"+query);

		} catch (SQLException e) {
			_log.error("Staff/"+"fillStaffData"+" - SQL Malfunction on query:"+query);
			throw new IOException(getClass().getSimpleName()+":"+e);
		} finally {
			try{
				if (stmt != null) { if(!stmt.isClosed()) {	stmt.close();} }
				if (rset != null) { if(!rset.isClosed()) {	rset.close();} }
	
			} catch (SQLException e) {
				throw new IOException(getClass().getSimpleName()+":"+e);}
		}
	}
	

	private String profileName(String shortProfile, String locale) {
		// A null code makes the string switch throw NullPointerException; any code other than the
		// three below throws IllegalStateException.
		switch (shortProfile) {
		case "SF":
			return "Acme Relocation";
		case "HR":
			// Only the exact locale "fr_FR" gets the French label; every other locale, such as
			// en_GB, gets the English one.
			if (locale.equals("fr_FR"))
				return "Contact RH";
			else
				return "HR Contact";
		case "CT":
			return "Consultant";
		default:
			throw new IllegalStateException("Staff/"+"profileName"+"("+shortProfile+") is not interpreted");
		}
	}
	/** replaces null or empty string by a user's choice String
	 * @param str
	 * @return String 
	 * If str is null or empty, will return this Class's EMPTYFIELD
	 */
	private String replaceEmpty(String str) {
		// Only null and "" are replaced; blank strings are kept.
		if (str == null || str.isEmpty() || str.length()<=0)
			return EMPTYFIELD;
		else 
			return str;
	}
	
	public String getProfile() {
		return replaceEmpty(_profile);
	}
	public String getName() {
		return replaceEmpty(_name);
	}
	public String getMail() {
		return replaceEmpty(_mail);
	}
	public String getTel() {
		return replaceEmpty(_tel);
	}
	public String getAdress() {
		return replaceEmpty(_adress);
	}

	public ReloCustomer getCustomer() {
		return _customer;
	}
}
