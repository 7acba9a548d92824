package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * One expat_service row, with its label in the expat's locale and its manager, loaded at
 * construction time.
 */
public class ReloService extends ReloData {

	//[Input data]
	private final String _locale;
	private Connection _conn;
	private int _expatServiceId;
	private Logger _log;

	//[Data to fill]
	private static String  EMPTYFIELD;
	private String _label;
	private Boolean _isInternal;
	private int _managerId = -1;
	private ReloStaff _manager;

	
	/**
	 * gets the details of the input expatServiceId from data base if it exists.
	 * @param conn
	 * @param log
	 * @param expatServiceId
	 * @param emptyField
	 * @param locale
	 * @throws IOException
	 */
	public ReloService(Connection conn, Logger log, int expatServiceId, String emptyField, String locale) throws IOException {

		_conn = conn;

		_expatServiceId = expatServiceId;
		_log = log;
		EMPTYFIELD = emptyField;
		_locale=locale;
		
		fillReloServiceData();
		
		// With no linked staff the id is -1 and getManager returns null. Otherwise the manager,
		// and through it possibly a customer, are loaded with further queries.
		if (_managerId!=-1) {
			_manager = new ReloStaff(conn, log, _managerId, EMPTYFIELD, _locale);
		}

	}


	/**fill expatServiceId data (label, internal flag, manager)
	 * @throws IOException 
	 */
	private void fillReloServiceData() throws IOException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		// The inner join on service_text means a service with no text matching the locale yields
		// zero rows, which throws below. Several matching texts throw too.
		String query =  " select st.locale_text, s.internal,coalesce(f.id,-1) \n" + 
							"                from application.expat_service es \n" + 
							"                join application.service s on es.ref_service=s.id \n" + 
							"                left join application.staff f on es.ref_staff=f.id\n" + 
							"                join application.service_text st on st.ref_service=s.id\n" + 
							"       where st.locale_code like ?"+ 
							"            and es.id=? ";

		try {
			stmt = _conn.prepareStatement(query);
			int count=0;
			// The locale is used as a LIKE pattern, so "_" in a value such as en_GB matches any
			// single character.
			stmt.setString(1,_locale);
			stmt.setInt(2,_expatServiceId);

			rset = stmt.executeQuery();
			
			while (rset.next()) {
				count++;
				_label = rset.getString(1);
				// getInt returns 0 for SQL NULL, so a null internal flag reads as false.
				_isInternal = rset.getInt(2)==1;
				_managerId = rset.getInt(3);
				}
			if ( count==0)
				throw new IllegalStateException("ReloService/"+"fillReloServiceData"+"("+_expatServiceId+") found no data with query"+query);
			else if (count >1) // this should be unreachable
				throw new IllegalStateException("ReloService/"+"fillReloServiceData"+"("+_expatServiceId+") found "+count+" lines of data with query"+query);

		} catch (SQLException e) {
			_log.error("ReloService/"+"fillReloServiceData"+" - SQL Malfunction on query:"+query);
			throw new IOException(getClass().getSimpleName()+":"+e);
		} finally {
			try{
				if (stmt != null) { if(!stmt.isClosed()) {	stmt.close();} }
				if (rset != null) { if(!rset.isClosed()) {	rset.close();} }
	
			} catch (SQLException e) {
				throw new IOException(getClass().getSimpleName()+":"+e);}
		}
	}


	/** replaces null or empty string by a user's choice String
	 * @param str
	 * @return String 
	 * If str is null or empty, will return this Class's EMPTYFIELD
	 */
	private String replaceEmpty(String str) {
		if (str == null || str.isEmpty() || str.length()<=0)
			return EMPTYFIELD;
		else 
			return str;
	}
	

	public ReloStaff getManager() {
		return _manager;
	}

	public String getLabel() {
		return replaceEmpty(_label);
	}


	public Boolean isInternal() {
		return _isInternal;
	}


}
