/*
 * Loads one customer row by id in the constructor and exposes its label, address, phone, e-mail
 * and three lease flags. The address is the invoice address, or the postal address when the
 * invoice address is NULL. Missing strings come back as the shared EMPTYFIELD placeholder. A
 * missing or duplicated row makes construction fail.
 */
package fr.alnetix.com.sofime.reloc.datacleaner.relodata;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

public class ReloCustomer extends ReloData{

    private java.sql.Connection _conn;

    private int _customerId;
    private org.slf4j.Logger _log;
    /**
     * Static, so every instance shares it and each constructor call overwrites it. As a result,
     * all ReloCustomer objects return the placeholder passed to the most recently built one.
     */
    private static String EMPTYFIELD;

    private String _label;
    private String _adress;
    private String _tel;
    private String _mail;
    /**
     * Each flag is true only when its column equals 1; a NULL column reads as 0 and so gives
     * false.
     */
    private boolean _usesCompanyLease;
    private boolean _usesPersoLease;
    private boolean _usesPersoLeaseWithAllow;

    public ReloCustomer(Connection conn,
                        org.slf4j.Logger log,
                        int customerId,
                        String emptyfield) throws IOException {
        this._conn = conn;
        this._customerId = customerId;
        this._log = log;
        EMPTYFIELD = emptyfield;
        // Queries at once. Any failure propagates out of the constructor, so no partly filled
        // object is returned.
        fillCustomerData();
    }
    private void fillCustomerData() throws IOException {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        String query = "select label,coalesce(invoice_adress,postal_adress),tel,email,company_lease,perso_lease,perso_lease_with_allow from application.customer where id=? ";
        try {
            stmt = _conn.prepareStatement(query);
            int _count = 0;
            stmt.setInt(1, _customerId);
            rset = stmt.executeQuery();
            while(rset.next()){
                _count++;
                this._label=rset.getString(1);
                this._adress=rset.getString(2);
                this._tel = rset.getString(3);
                this._mail = rset.getString(4);
                this._usesCompanyLease = (rset.getInt(5)==1)?true:false;
                this._usesPersoLease = (rset.getInt(6)==1)?true:false;
                this._usesPersoLeaseWithAllow = (rset.getInt(7)==1)?true:false;
            }
            // Zero or several rows raise IllegalStateException, which the SQLException handler
            // below does not catch.
            if (_count==0) {
                throw new IllegalStateException("ReloSupplier/fillCustomerData("+ this._customerId +") found no relodata with query" +query);
            }else if (_count!=1) {
                throw new IllegalStateException("ReloSupplier/fillCustomerData("+ this._customerId +") found " +_count+" lines of relodata with query" +query);
            }
        } catch (SQLException e) {
            _log.error("ReloSupplier/fillCustomerData - SQL Malfunction on query:" + query);
            // Only the text of the SQLException goes into the message; it is not chained as the
            // cause.
            throw new IOException("ReloSupplier/fillCustomerData:" + e);
        }finally {
            try {
                if (stmt != null && !stmt.isClosed()) {

                    stmt.close();
                }
                if (rset != null && !rset.isClosed()) {
                    rset.close();
                }


            } catch (SQLException e) {
                // A close failure is rethrown as IOException. Because this happens in finally, it
                // replaces any exception already propagating from the try block.
                throw new IOException("ReloSupplier/fillCustomerData:" + e);
            }
        }
    }



    /**
     * Whitespace-only values are returned as they are.
     */
    private String replaceEmpty(String str){
        if(str==null || str.isEmpty() || str.length()<=0){
            return EMPTYFIELD;
        }
        else{
            return str;
        }
    }

    //GETTERS
    public String getLabel() {
        return replaceEmpty(this._label);
    }

    public String getAdress() {
        return replaceEmpty(this._adress);
    }

    public String getTel() {
        return replaceEmpty(this._tel);
    }

    public String getMail() {
        return replaceEmpty(this._mail);
    }

    public boolean usesCompanyLease() {
        return this._usesCompanyLease;
    }

    public boolean usesPersoLease() {
        return this._usesPersoLease;
    }

    public boolean usesPersoLeaseWithAllow() {
        return this._usesPersoLeaseWithAllow;
    }
}
