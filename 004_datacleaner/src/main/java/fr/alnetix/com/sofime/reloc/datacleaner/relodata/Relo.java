/*
 * Loads everything about one expat eagerly in the constructor. It reads the expat row, the expat's
 * non-internal services, the selected visit place and the place-using visit. It then builds the
 * linked housing, staff, customer, tour-day and service objects from the ids found. Each id starts
 * at -1, and a linked object is built only when a query replaced that sentinel, so the matching
 * getter may return null. String getters return EMPTYFIELD for null or empty values, and the two
 * date fields never come back null because missing dates become 2000-01-01.
 */
package fr.alnetix.com.sofime.reloc.datacleaner.relodata;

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
    private Connection _conn;
    private int _expatId;
    private org.slf4j.Logger _log;

    /**
     * Placeholder returned by the string getters and the derived housing and welcomer getters when
     * no value exists. It is also passed to every linked Relo object built here.
     */
    public final String EMPTYFIELD;
    private String _expatName;
    private ReloHousing _finalHousing;
    private ReloStaff _welcomer;
    private ReloCustomer _customer;
    private ReloTourDay _tourDay;
    private String _expatTel;
    private String _expatMailPro;
    private String _expatMailPerso;
    private LocalDate _expatArrival;
    private String _expatLocale;
    private String _expatGenderCode;
    private String _contractElectricity;
    private String _contractGas;
    private String _contractInsurance;
    private String _contractInternet;
    private LocalDate _EDLIn;
    private String _accessCode1;
    private String _accessCode2;
    private BigDecimal _deposit;
    private BigDecimal _rent;
    private BigDecimal _agencyFee;
    private String _homeMgr;
    private String _homeComment;
    /**
     * Each id stays -1 unless fillExpatData sets it; -1 means the linked object is not built.
     */
    private int _selectedPlaceId;
    private int _welcomerId;
    private int _customerId;
    private int _tourDayId;
    /**
     * Ids of the expat_service rows found by fillExpatData, turned into ReloService objects in the
     * same order.
     */
    private List<Integer> _serviceIdList;

    private List<ReloService> _services;
    public Relo(Connection conn,
                org.slf4j.Logger log,
                int expatId,
                String emptyField) throws IOException {
        // The sentinels must be set before fillExpatData, because some of its queries can return
        // no row and then leave the id untouched.
        this._selectedPlaceId = -1;
        this._welcomerId = -1;
        this._customerId = -1;
        this._tourDayId = -1;
        this._conn = conn;
        this._expatId = expatId;
        this._log = log;
        this.EMPTYFIELD = emptyField;
        this._services = new ArrayList<ReloService>();
        this._serviceIdList = new ArrayList<Integer>();

        // le onstructeur doit aller chercher toutes les données qu'il va retourner ensuite
        fillExpatData();

        if(_selectedPlaceId!=-1) {
            this._finalHousing = new ReloHousing(conn, log, this._selectedPlaceId, EMPTYFIELD);
        }

        if(_welcomerId!=-1){
            this._welcomer = new ReloStaff(conn,log,this._welcomerId,EMPTYFIELD,this._expatLocale);
        }

        if(_customerId!=-1){
            this._customer = new ReloCustomer(conn,log,this._customerId,EMPTYFIELD);
        }

        if(_tourDayId!=-1){
            this._tourDay = new ReloTourDay(conn,log,this._tourDayId,EMPTYFIELD,this._expatLocale);
        }

        // Each service is loaded with the expat's locale, which the query defaults to en_GB.
        for(Integer serviceId:this._serviceIdList){
            this._services.add(new ReloService(conn,log,serviceId,EMPTYFIELD,_expatLocale));
        }

    }

    // données générales de l'expat
    private void fillExpatData() throws IOException {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        // Columns are read by position, so reordering this select list must be mirrored in the
        // getString and getInt indexes below. coalesce turns a missing assignee or customer into
        // -1 and a missing locale into en_GB. The left joins keep the expat row even when it has
        // no phone zone or gender.
        String query = "select cn,    tz.zone_prefix,tel_main,  pro_email_adress,perso_email_adress,  dt_arrival,dt_moving,  electricity,gas_contract,insurance,internet,  digicode1, digicode2,  deposit,rent_price,  42 as agency_fee, place_remarks, housing_mgr,  coalesce(ref_assignee,-1),coalesce(ref_customer,-1),  coalesce(locale,'en_GB'), g.label" +
                "  from application.expat e left join application.tel_zone tz on e.ref_tel_zone=tz.id " +
                " left join application.gender g on e.ref_gender=g.id " +
                " where e.id=? ";
        try {
            stmt = _conn.prepareStatement(query);
            int _count = 0;
            stmt.setInt(1, _expatId);
            rset = stmt.executeQuery();
            while (rset.next()) {
                _count++;
                this._expatName = rset.getString(1);
                this._expatTel = buildTelString(rset.getString(2), rset.getString(3));
                this._expatMailPro = rset.getString(4);
                this._expatMailPerso = rset.getString(5);
                this._expatArrival = toLocalDate(rset.getDate(6));
                this._EDLIn = toLocalDate(rset.getDate(7));
                this._contractElectricity = rset.getString(8);
                this._contractGas = rset.getString(9);
                this._contractInsurance = rset.getString(10);
                this._contractInternet = rset.getString(11);
                this._accessCode1 = rset.getString(12);
                this._accessCode2 = rset.getString(13);
                this._deposit = rset.getBigDecimal(14);
                this._rent = rset.getBigDecimal(15);
                this._agencyFee = rset.getBigDecimal(16);
                this._homeComment = rset.getString(17);
                this._homeMgr = rset.getString(18);
                // getInt would give 0 for SQL NULL, but the coalesce in the query turns NULL into
                // -1 first.
                this._welcomerId = rset.getInt(19);
                this._customerId = rset.getInt(20);
                this._expatLocale = rset.getString(21);
                this._expatGenderCode = rset.getString(22);
            }

            // IllegalStateException is unchecked, so it bypasses the SQLException handler and
            // leaves the constructor once the finally block has run.
            if (_count == 0) {
                throw new IllegalStateException("Relo/fillExpatData("+ this._expatId +") found no data with query : " +query + ". Are you sure this expatId exists?");
            } else if (_count != 1) {
                throw new IllegalStateException("Relo/fillExpatData("+ this._expatId +") found " + _count + " lines of data with query" +query);
            }
            // Each query closes and nulls its statement and result set before the variables are
            // reused. The finally block therefore only deals with the last pair, or with one left
            // open by an exception.
            rset.close();
            stmt.close();
            stmt = null;
            rset = null;
            // "is distinct from 1" keeps services whose internal flag is NULL as well as any value
            // other than 1.
            query = "select es.id from application.expat_service es join application.service s on es.ref_service=s.id where s.internal is distinct from 1 and es.ref_expat=?";
            stmt = _conn.prepareStatement(query);
            stmt.setInt(1, _expatId);
            rset = stmt.executeQuery();
            while(rset.next()){
                this._serviceIdList.add(rset.getInt(1));
            }

            rset.close();
            stmt.close();
            stmt = null;
            rset = null;
            // max() over no rows yields NULL, which coalesce turns into -1, so exactly one row
            // always comes back. When several places are selected, the highest id wins.
            query = "select coalesce(max(evp.id),-1)" +
                    " from application.expat_visit ev join application.expat_visit_place evp on evp.ref_expat_visit=ev.id" +
                    " where evp.is_selected=1 and ev.ref_expat=?";
            stmt = _conn.prepareStatement(query);
            stmt.setInt(1, _expatId);
            rset = stmt.executeQuery();
            while(rset.next()){
                this._selectedPlaceId = rset.getInt(1);
            }

            rset.close();
            stmt.close();
            stmt = null;
            rset = null;
            // Unlike the previous query, this one can return no row, leaving _tourDayId at -1, or
            // several rows, in which case the last row read is kept.
            query = "select coalesce(ev.id,-1)" +
                    " from application.expat_visit ev join application.visit_type vt on ev.ref_type=vt.id" +
                    " where  use_places=1 and ev.ref_expat=?";
            stmt = _conn.prepareStatement(query);
            stmt.setInt(1, _expatId);
            rset = stmt.executeQuery();
            while(rset.next()){
                this._tourDayId = rset.getInt(1);
            }

        } catch (SQLException e) {
            _log.error("Relo/fillExpatData - SQL Malfunction on query:" + query);
            // SQL errors are rethrown as IOException with the SQLException as cause; the
            // constructor declares IOException.
            throw new IOException(e);
        } finally {
            try {
                // Under JDBC, closing the statement also closes its result set, and the isClosed()
                // check then skips a second close.
                if (stmt != null && !stmt.isClosed()) {

                    stmt.close();
                }
                if (rset != null && !rset.isClosed()) {
                    rset.close();
                }
            } catch (SQLException e) {
                _log.error("Relo/fillExpatData - Error trying to close ressources");

            }
        }

    }

    /**
     * Prefixes the number only when both parts are present and the prefix is neither empty nor a
     * lone "+". For example ("+1", "5550100") gives "+15550100", while (null, "5550100") or ("+",
     * "5550100") returns "5550100". A null number returns null.
     */
    private String buildTelString(String indicatif, String numero){
        if(numero==null||indicatif==null||indicatif.isEmpty()||indicatif.length()==0||indicatif.equalsIgnoreCase("+")) {
            return numero;
        }
        else{
            return indicatif + numero;
        }
    }
    /**
     * A null SQL date becomes 2000-01-01 rather than null, so callers cannot tell a missing date
     * from that day.
     */
    public LocalDate toLocalDate(java.sql.Date dateToConvert) {
        if(dateToConvert==null){
            return LocalDate.of(2000,1,1);
        }
        return dateToConvert.toLocalDate();
    }
    /**
     * Maps null or empty strings to EMPTYFIELD; whitespace-only strings pass through unchanged.
     */
    private String replaceEmpty(String str){
        if(str==null || str.isEmpty() || str.length()<=0){
            return this.EMPTYFIELD;
        }
        else{
            return str;
        }
    }

    // ATTRIBUTE GETS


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
    /**
     * Returns "-" rather than EMPTYFIELD when the left join found no gender.
     */
    public String getGenderCode() {
        if(_expatGenderCode==null) return "-";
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
     * Deposit and rent are returned as read and are null when their columns are NULL.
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

    /**
     * Returns the internal list itself, so changes made by a caller affect this object.
     */
    public List<ReloService> getServices() {
        return _services;
    }

    /**
     * Null when no selected visit place was found.
     */
    public ReloHousing getFinalHousing() {
        return this._finalHousing;
    }

    /**
     * Null when ref_assignee was NULL, since its id then stayed -1.
     */
    public ReloStaff getWelcomer() {
        return this._welcomer;
    }

    public ReloCustomer getCustomer() {
        return this._customer;
    }

    /**
     * Null when no place-using visit row exists for the expat.
     */
    public ReloTourDay getTourDay() {return this._tourDay;}

    //TODO check if this is still necessary after adding getters in finalHousing
    public String getFinalHousingAdress(){
        if(_finalHousing!=null) {
            return this._finalHousing.getAdress();
        }else{
            return EMPTYFIELD;
        }
    }

    /**
     * Unlike the string-returning housing helpers, returns null rather than EMPTYFIELD when there
     * is no housing.
     */
    public BigDecimal getFinalHousingSurface(){
        if(_finalHousing!=null) {
            return this._finalHousing.getSurface();
        }
        else{
            return null;
        }
    }

    //TODO check if this is still necessary after adding getters in finalHousing
    public String getFinalHousingFloor(){
        if(_finalHousing!=null) {
            return this._finalHousing.getFloor();
        }else{
            return EMPTYFIELD;
        }
    }

    public String getWelcomerName(){
        if(this._welcomer!=null) {
            return this._welcomer.getName();
        }else{
            return EMPTYFIELD;
        }
    }

    /**
     * Never null after construction, because the query defaults it to en_GB.
     */
    public String getLocale(){
        return _expatLocale;
    }


    /**
     * Returns EMPTYFIELD both when there is no housing and when the housing has no supplier.
     */
    public String getFinalHousingSupplier(){
        if(_finalHousing!=null && _finalHousing.getSupplier()!=null) {
            return this._finalHousing.getSupplier().getLabel();
        }else{
            return EMPTYFIELD;
        }
    }
}
