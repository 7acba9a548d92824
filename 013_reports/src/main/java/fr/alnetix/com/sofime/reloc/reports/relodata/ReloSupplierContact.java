/*
 * Loads one supplier contact by id into a name, phone, mail and main-contact flag, and substitutes
 * the caller's placeholder text wherever a value is missing. The constructor runs the single query
 * at once, so the getters only read fields that are already filled. If no row matches, the object
 * becomes a placeholder contact marked as main, which is how a supplier without contacts still
 * gets a printable main contact.
 */
package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

public class ReloSupplierContact extends ReloData {

	private Connection _conn;
	private int _contactId;
	private Logger _log;
	/**
	 * Static and therefore shared by all instances: each constructor overwrites it, so
	 * replaceEmpty in every contact returns the value passed most recently.
	 */
	private static String EMPTYFIELD;

	private String _name;
	private String _tel;
	private String _mail;
	private Boolean _isMainContact;

	public ReloSupplierContact (Connection conn, Logger log, Integer contactId, String emptyField) throws IOException {
		this._conn = conn;
		//contactId may be set to null as not a "supplier problem" (see ReloSupplier)
		this._contactId = ((contactId==null) ? -1 : contactId);	
		this._log = log;
		EMPTYFIELD = emptyField;

		fillContactData();
	}

	private void fillContactData() throws IOException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query = "select cn, tel, email, main_contact"
				+" from application.supplier_contact "
				+" where id=? ";
		try {
			stmt = _conn.prepareStatement(query);
			int count=0;
			// A null contactId was stored as -1, so unless a row has that id the lookup finds
			// nothing and takes the placeholder branch below.
			stmt.setInt(1, _contactId);
			rset = stmt.executeQuery();
			while(rset.next()) {
				count++;
				//there shall be one line
				this._name = rset.getString(1);
				this._tel = rset.getString(2);
				this._mail = rset.getString(3);
				// Only the value 1 marks a main contact; 0, any other number or a SQL NULL (which
				// getInt reads as 0) gives false.
				this._isMainContact = (rset.getInt(4)==1);
			}
			if (count == 0) {
				_name = EMPTYFIELD;
				_tel = EMPTYFIELD;
				_mail = EMPTYFIELD;
				// The placeholder is flagged as main, so ReloSupplier's isMainContact check
				// selects it.
				_isMainContact = true;
			}
			if (count > 1) {
				throw new IllegalStateException("ReloSupplierContact/fillContactData(" + _contactId + ") found "+count+" lines of data with query"+query);
			}
		} catch (SQLException e) {
			_log.error("ReloSupplierContact/fillContactData - SQL Malfunction on query:"+query);
			throw new IOException(this.getClass().getSimpleName()+":"+e);
		} finally {
			try {
				if (stmt!= null && !stmt.isClosed())stmt.close();
				if (rset !=null && !rset.isClosed()) rset.close();
			} catch (SQLException e) {
				throw new IOException(this.getClass().getSimpleName()+":"+e);
			}
		}//finally

	}//fillContactData

	/**
	 * Replace empty Strings by EMPTYFIELD
	 * @param str
	 * @return any sting, not empty and longer than 0
	 */
	private String replaceEmpty(String str) {
		if ((str == null) || (str.isEmpty()) || (str.length()<=0)) {
			return EMPTYFIELD;
		} else {
			return str;
		}
	}

	/**
	 * Set on every path through fillContactData, so it is never null once the constructor has
	 * returned.
	 */
	public Boolean isMainContact() {
		return _isMainContact;
	}
	public String getName() {
		return replaceEmpty(_name);
	}
	public String getTel() {
		return replaceEmpty(_tel);
	}
	public String getMail() {
		return replaceEmpty(_mail);
	}

	
}//ReloSupplierContact
