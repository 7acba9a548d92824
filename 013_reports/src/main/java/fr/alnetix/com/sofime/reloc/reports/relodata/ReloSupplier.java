package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Loads one supplier row and its contact list at construction. Getters turn null or empty text
 * into EMPTYFIELD.
 */
public class ReloSupplier extends ReloData {

	private Connection _conn;
	private int _supplierId;
	private Logger _log;
	/**
	 * Static, so every constructor call overwrites it for all instances. Getters return the last
	 * value passed in.
	 */
	private static String EMPTYFIELD;

	private String _type;
	private String _label;
	private String _adress;
	private String _mail;
	private String _tel;

	private List<Integer> _contactIdList;
	private ReloSupplierContact _mainContact;
	private List<ReloSupplierContact> _contacts;

	public ReloSupplier(Connection conn, Logger log, int supplierId, String emptyField) throws IOException {
		this._conn = conn;
		this._supplierId = supplierId;
		this._log = log;
		EMPTYFIELD = emptyField;
		_contactIdList = new ArrayList<Integer>();
		_contacts = new ArrayList<ReloSupplierContact>();

		// Throws IllegalStateException unless exactly one supplier row exists. Fills
		// _contactIdList before the code below reads it.
		fillSupplierData();


		//some data might exist even if no contact...
		if (_contactIdList.isEmpty()) {
			//data access will get "empty automatically"
			_contacts.add(new ReloSupplierContact(conn, log, null, EMPTYFIELD));
		}

		//list of contacts
		for(Integer contactId : _contactIdList) {
			// Runs one query per contact id. With no ids, a single placeholder contact (null id)
			// is added, so _contacts is never empty.
			ReloSupplierContact contact = new ReloSupplierContact(conn, log, contactId, EMPTYFIELD);
			// If several contacts carry the main flag, the last one in query order wins.
			if (contact.isMainContact()) {
				_mainContact = contact;
			}
			_contacts.add(contact);
		}

		//in case the supplier did not make it to have the supplier contact declared as main contact, take the first one in the list.
		if ((_mainContact == null) && (!_contacts.isEmpty())) {
			// The contact query has no ORDER BY, so "first" is whatever order the database
			// returns. Because _contacts is never empty, _mainContact is never null after
			// construction.
			_mainContact = _contacts.get(0);
		}
		
	}
	/**
	 * fills the supplier data & look for the contacts
	 * @throws IOException
	 */
	private void fillSupplierData() throws IOException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		// Left join keeps suppliers with no type. The type is then null and is shown as
		// EMPTYFIELD.
		String query = "select st.label, s.label, s.addres, s.email, s.tel"
				+ " from application.supplier s"
				+ " left join application.supplier_type st on s.ref_type=st.id"
				+ " where s.id=? ";
		try {
			stmt = _conn.prepareStatement(query);
			int count=0;
			stmt.setInt(1, _supplierId);
			rset = stmt.executeQuery();
			while(rset.next()) {
				count++;
				//there shall be one line
				_type = rset.getString(1);
				_label= rset.getString(2);
				_adress = rset.getString(3);
				_mail = rset.getString(4);
				_tel = rset.getString(5);
			}
			if (count == 0) {
				//that supplier does not exist...
				throw new IllegalStateException("ReloSupplier/fillSupplierData(" + _supplierId + ") found no data with query"+query);
			}
			if (count > 1) {
				//this company exists (and is supplier) more than once........ ?!?
				throw new IllegalStateException("ReloSupplier/fillSupplierData(" + _supplierId + ") found "+count+" lines of data with query"+query);
			}

			//so we ave the supplier. Let's look for contacts
			rset.close();
			// Close the first statement before reusing the variables. Nulling them leaves the
			// finally block only the second query to close.
			stmt.close();
			stmt=null;
			rset=null;
			count=0;
			query="select sc.id"
					+" from application.supplier_contact sc"
					+" where sc.ref_supplier=?";
			stmt = _conn.prepareStatement(query);
			stmt.setInt(1, _supplierId);
			rset = stmt.executeQuery();
			while(rset.next()) {
				count++;
				_contactIdList.add(rset.getInt(1));
			}
			if (count==0) {
				_log.debug("Report - ReloSupplier - FillsupplierData("+_supplierId+") - no supplier contact found");
				//it happens -> not a problem.
			}
		}catch (SQLException e) {
            _log.error("ReloSupplier/fillSupplierData - SQL Malfunction on query:"+query);
            // Only SQLException is wrapped. The IllegalStateException from the row checks passes
            // through unchanged.
            throw new IOException(this.getClass().getSimpleName()+":"+e);
        } finally {
            try {
                if (stmt!= null && !stmt.isClosed())stmt.close();
                if (rset !=null && !rset.isClosed()) rset.close();
            } catch (SQLException e) {
                throw new IOException(this.getClass().getSimpleName()+":"+e);
            }
        }//finally	
	}//fillSupplierData
	
	/**
	 * Replace empty Strings by EMPTYFIELD
	 * @param str
	 * @return any sting, not empty and longer than 0
	 */
	private String replaceEmpty(String str) {
		// The three tests reduce to null or "". Whitespace-only text is returned as is.
		if ((str == null) || (str.isEmpty()) || (str.length()<=0)) {
			return EMPTYFIELD;
		} else {
			return str;
		}
	}
	//getters
	public String getTel() {
		return replaceEmpty(_tel);
	}
	public String getType() {
		return replaceEmpty(_type);
	}
	public String getLabel() {
		return replaceEmpty(_label);
	}
	public String getAdress() {
		return replaceEmpty(_adress);
	}
	public String getMail() {
		return replaceEmpty(_mail);
	}
	public ReloSupplierContact getMainContact() {
		return _mainContact;
	}
	
	
}//ReloSuplier
