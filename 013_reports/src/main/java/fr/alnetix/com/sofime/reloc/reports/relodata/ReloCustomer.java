/*
 * Loads one customer row by id in the constructor and exposes it through getters that replace null
 * or empty strings with EMPTYFIELD. Relo builds it for the expat's customer, and ReloStaff builds
 * it for a staff member's customer. The single query must match exactly one row: none or several
 * raise IllegalStateException, and SQL or close failures become IOException.
 */
package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

public class ReloCustomer extends ReloData {

	//[Input data]
	private Connection _conn;
	private int _customerId;
	private Logger _log;

	//[Data to fill]
	private String  EMPTYFIELD;
	private String _label;
	private String _adress;
	private String _tel;
	private String _mail;
	private boolean _usesCompanyLease;
	private boolean _usesPersoLease;
	private boolean _usesPersoLeaseWithAllow;
	
	
	/**gets the details of the input customerId from data base if it exists.
	 * @param conn
	 * @param log
	 * @param customerId
	 * @param emptyField
	 * @throws IOException
	 */
	public ReloCustomer(Connection conn, Logger log, int customerId, String emptyField) throws IOException {

		_conn = conn;
		_customerId = customerId;
		_log = log;
		EMPTYFIELD = emptyField;
		
		fillCustomerData();
		
		}

	
	/**fill customerId infos
	 * @throws IOException
	 */
	private void fillCustomerData() throws IOException {
	
		PreparedStatement stmt = null;
		ResultSet rset = null;
		// The address prefers invoice_adress and falls back to postal_adress when that is NULL.
		String query =  "select label,coalesce(invoice_adress,postal_adress),tel,email,company_lease,perso_lease,perso_lease_with_allow from application.customer where id=? ";

		try {
			stmt = _conn.prepareStatement(query);
			int count=0;
			stmt.setInt(1,_customerId);
			rset = stmt.executeQuery();
			while (rset.next()) {
				count++;
				_label = rset.getString(1);
				_adress = rset.getString(2);
				_tel = rset.getString(3);
				_mail = rset.getString(4);
				// A flag is true only for the value 1. NULL reads as 0 through getInt and so gives
				// false, as does any other number.
				_usesCompanyLease = rset.getInt(5)==1;
				_usesPersoLease = rset.getInt(6)==1;
				_usesPersoLeaseWithAllow = rset.getInt(7)==1;
				}
			// IllegalStateException is unchecked and passes straight through the SQLException
			// handler.
			if ( count==0)
				throw new IllegalStateException("ReloSupplier/"+"fillCustomerData"+"("+_customerId+") found no relodata with query"+query);
			else if (count >1) // this should be unreachable
				throw new IllegalStateException("ReloSupplier/"+"fillCustomerData"+"("+_customerId+") found "+count+" lines of relodata with query"+query);

		} catch (SQLException e) {
			_log.error("ReloSupplier/"+"fillCustomerData"+" - SQL Malfunction on query:"+query);
			throw new IOException("ReloSupplier/"+"fillCustomerData"+":"+e);
		} finally {
			// A close failure here is rethrown as IOException, which replaces any exception
			// already on its way out.
			try{
				if (stmt != null) { if(!stmt.isClosed()) {	stmt.close();} }
				if (rset != null) { if(!rset.isClosed()) {	rset.close();} }
	
			} catch (SQLException e) {
				throw new IOException("ReloSupplier/"+"fillCustomerData"+":"+e);}
		}
	}
	

	/** replaces null or empty string by Class's EMPTYFIELD string
	 * @param str
	 * @return String 
	 * If str is null or empty, will return this Class's EMPTYFIELD
	 */
	private String replaceEmpty(String str) {
		// Only null and "" map to EMPTYFIELD; blank strings pass through.
		if (str == null || str.isEmpty() || str.length()<=0)
			return EMPTYFIELD;
		else 
			return str;
	}
	
	public String getLabel() {
		return replaceEmpty(_label);
	}


	public String getAdress() {
		return replaceEmpty(_adress);
	}


	public String getTel() {
		return replaceEmpty(_tel);
	}


	public String getMail() {
		return replaceEmpty(_mail);
	}


	public boolean usesCompanyLease() {
		return _usesCompanyLease;
	}


	public boolean usesPersoLease() {
		return _usesPersoLease;
	}


	public boolean usesPersoLeaseWithAllow() {
		return _usesPersoLeaseWithAllow;
	}
	
	
	
	
}
