/*
 * Loads one visited place (an expat_visit_place row) by id and exposes it to reports as display
 * strings, decimals and local date and time values. The constructor runs the query immediately and
 * throws if the id matches zero or several rows. The getters then only format the stored fields:
 * empty text becomes the shared placeholder, and a missing date or time becomes a fixed default.
 * Tours are ordered by date and then by time through compareTo, which ReloTourDay uses to sort its
 * list; isBefore and isAfter express the same order as boolean tests.
 */
package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;

import org.slf4j.Logger;

public class ReloTour extends ReloData implements Comparable<ReloTour> {

	private Connection _conn;
	private int _tourId;
	private Logger _log;
	/**
	 * Static and reassigned by every constructor, so all tours use the placeholder passed to the
	 * most recent one.
	 */
	private static String EMPTYFIELD;

	private int _supplierId;

	private String _sumary;
	private String _address;
	private String _urlAd;
	private BigDecimal _surface;
	private BigDecimal _price;
	private String _remarks;
	private Date _dtTour;
	private Time _timeTour;
	private String _city;
	private String _CP;
	private String _floor;
	private boolean _hasElevator;
	private boolean _isSelected;
	private String _realEstateAgent;

	/**
	 * Checkbox-style labels returned by isSelectedLabel: "X" when selected, a single space
	 * otherwise.
	 */
	private static String BOOLEAN_LABEL_TRUE = "X";
	private static String BOOLEAN_LABEL_FALSE = " ";

	public ReloTour(Connection conn, Logger log, int tourId, String emptyField) throws IOException {
		this._conn = conn;
		this._tourId = tourId;
		this._log = log;
		EMPTYFIELD = emptyField;

		fillTourData();
	}
	/** Fills tour data */
	private void fillTourData() throws IOException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query = "select evp.ref_supplier, evp.sumary, evp.adress,"
				+" evp.url_ad, evp.surface, evp.price, evp.remarks,"
				+" evp.place_date, evp.place_time, evp.city, evp.postcode,"
				+" evp.stair, evp.has_elevator, evp.is_selected, "
				+" evp.real_estate_agent"
				+" from application.expat_visit_place evp "
				+" where id=? ";
		try {
			stmt = _conn.prepareStatement(query);
			int count=0;
			stmt.setInt(1, _tourId);
			rset = stmt.executeQuery();
			while(rset.next()) {
				count++;
				//there shall be one line
				this._supplierId = rset.getInt(1);
				
				this._sumary = rset.getString(2);
				this._address = rset.getString(3);
				this._urlAd = rset.getString(4);
				this._surface = rset.getBigDecimal(5);
				this._price = rset.getBigDecimal(6);
				this._remarks = rset.getString(7);
				this._dtTour = rset.getDate(8);
				this._timeTour = rset.getTime(9);
				this._city = rset.getString(10);
				this._CP = rset.getString(11);
				this._floor = rset.getString(12);
				// Both flags are true only for the value 1; NULL reads as 0 and gives false.
				this._hasElevator = (rset.getInt(13)==1);
				this._isSelected = (rset.getInt(14)==1);
				this._realEstateAgent =rset.getString(15);
			}
			if (count == 0) {
				//tour might be non existent ?
				throw new IllegalStateException("ReloTour/fillTourData(" + _tourId + ") found no data with query"+query);
			}
			if (count > 1) {
				throw new IllegalStateException("ReloTour/fillTourData(" + _tourId + ") found "+count+" lines of data with query"+query);
			}
		} catch (SQLException e) {
			_log.error("ReloTour/fillTourData - SQL Malfunction on query:"+query);
			// SQL errors are wrapped as IOException, so callers handle a single checked type. The
			// IllegalStateException for zero or duplicate rows is not caught here and propagates
			// unchanged.
			throw new IOException(this.getClass().getSimpleName()+":"+e);
		} finally {
			try {
				if (stmt!= null && !stmt.isClosed())stmt.close();
				if (rset !=null && !rset.isClosed()) rset.close();
			} catch (SQLException e) {
				throw new IOException(this.getClass().getSimpleName()+":"+e);
			}
		}//finally
	}//fillTourData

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
	/** Converter (x) date => LocalDate */
	public LocalDate toLocalDate(Date dateToConvert) {
		// A missing date becomes a fixed default date, so comparisons never meet null, and all
		// undated tours tie on date.
		if (dateToConvert==null) return LocalDate.of(2000,1,1);
		return dateToConvert.toLocalDate();
	}
	/** converter (x) time => LocalTime */
	public LocalTime toLocalTime(Time timeToConvert) {
		// A missing time becomes midnight, which places untimed tours first within their day.
		if (timeToConvert==null) return LocalTime.of(0,0);
		return timeToConvert.toLocalTime();
	}
	public int getSupplierId() {
		return _supplierId;
	}
	public String getSumary() {
		return replaceEmpty(_sumary);
	}
	public String getShortAddress() {
		return replaceEmpty(_address);
	}
	public String getFullAddress() {
		// Joins the raw fields without placeholder substitution, e.g. "12 Main St", "75001" and
		// "Paris" give "12 Main St- 75001 Paris".
		return _address +"- "+_CP + " "+_city;
	}
	public String getUrlAd() {
		return replaceEmpty(_urlAd);
	}
	public BigDecimal getSurface() {
		return _surface;
	}
	public String getSurfaceLabel() {
		if (_surface!=null) {
			// Rounds half up to a whole number, so 42.5 gives "43" and 42.49 gives "42".
			// toPlainString avoids exponent notation, and a null surface gives an empty string
			// rather than the placeholder.
			return _surface.setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
		} else {
			return "";
		}
	}
	public BigDecimal getPrice() {
		return _price;
	}
	public String getPriceLabel() {
		if (_price != null) {
			// Keeps the stored scale, so 1200.50 prints as "1200.50"; a null price gives an empty
			// string.
			return _price.toPlainString();
		} else {
			return "";
		}
	}
	public String getRemarks() {
		return replaceEmpty(_remarks);
	}
	public LocalDate getDtTour() {
		return toLocalDate(_dtTour);
	}
	public LocalTime getTimeTour() {
		return toLocalTime(_timeTour);
	}
	public String getFloor() {
		return replaceEmpty(_floor);
	}
	public String getRealEstateAgent() {
		return replaceEmpty(_realEstateAgent);
	}
	
	public boolean hasElevator() {
		return _hasElevator;
	}
	public boolean isSelected() {
		return _isSelected;
	}
	public String isSelectedLabel() {
		if(_isSelected) return BOOLEAN_LABEL_TRUE; else return BOOLEAN_LABEL_FALSE;
	}

	/**
	 * Tours are not compared "one a day", but on a timeline
	 */
	@Override
	public int compareTo(ReloTour other) {
		// Dates decide first and time only breaks a tie. For example, tour A on the 3rd at 10:00
		// against tour B on the 3rd at 09:30 tie on date, so A.compareTo(B) is positive; equal
		// date and time give 0.
		if (getDtTour().isAfter(other.getDtTour())) { //THIS is the later date
			return 1;
		} else if (other.getDtTour().isAfter(getDtTour())) { //THIS is the earlier date
			return -1;
		} else {   //same date
			return getTimeTour().compareTo(other.getTimeTour());
		}
	}
	/**
	 * Same order as compareTo but strict: equal date and time return false, both here and in
	 * isAfter.
	 */
	public boolean isBefore(ReloTour there) {
		if (this.getDtTour().isBefore(there.getDtTour())) {
			//two different days : the one of ...
			return true;
		} else if(there.getDtTour().isBefore(this.getDtTour())) {
			//... could be the previos date
			return false;
		} else {
			//two dates are the same - may have different hours
			return this.getTimeTour().isBefore(there.getTimeTour());
		}
	}//isBEfore
	public boolean isAfter(ReloTour there) {
		if (this.getDtTour().isAfter(there.getDtTour())) {
			//two different days : the one of ...
			return true;
		} else if(there.getDtTour().isAfter(this.getDtTour())) {
			//... could be the previos date
			return false;
		} else {
			//two dates are the same - may have different hours
			return this.getTimeTour().isAfter(there.getTimeTour());
		}
	}//After
}//ReloTour
