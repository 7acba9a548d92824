/*
 * Builds one tour day (an expat_visit row read in the requested locale) together with its visited
 * places and an optional staff manager. The constructor first runs fillTourData, which reads the
 * day's fields and collects the ids of its places. Only after that does it create one ReloTour per
 * id, each running its own query, and a ReloStaff when a staff id is present. It then sorts the
 * tours chronologically, and any failure in a ReloTour or ReloStaff aborts the whole construction.
 */
package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

public class ReloTourDay extends ReloData {

	private final String _locale;
	private Connection _conn;
	private int _tourDayId;
	private Logger _log;
	private static String EMPTYFIELD;
	/**
	 * Filled by fillTourData; the constructor only reads it to build _tours.
	 */
	private List<Integer> _tourIdList;

	private ReloSupplierContact _mainContact;
	private List<ReloTour> _tours;
	private ReloStaff _tourDayMgr;

	private String _subject;
	private Date _dtEvent;
	private Time _timeEvent;
	private String _address;
	private String _remarks;
	/**
	 * Holds -1 when the visit has no staff, because the query uses coalesce; this keeps it apart
	 * from the 0 that getInt would return for NULL.
	 */
	private int _staffId;


	public ReloTourDay(Connection conn, Logger log, int tourDayId, String emptyField, String locale) throws IOException {
		this._conn = conn;
		this._tourDayId = tourDayId;
		this._log = log;
		EMPTYFIELD = emptyField;
		_locale= locale;	
		_tourIdList = new ArrayList<Integer>();
		_tours = new ArrayList<ReloTour>();

		fillTourData();

		//lits - of object : ReloTours
		for(Integer tourId: _tourIdList) {
			ReloTour tour = new ReloTour(conn,log,tourId, EMPTYFIELD);
			_tours.add(tour);
		}//for

		//tour day manager
		if (_staffId != -1) {
			// Built only for a real staff id; otherwise getTourDayMgr returns null, and callers
			// must handle that.
			_tourDayMgr = new ReloStaff(_conn,log,_staffId,EMPTYFIELD,_locale);
			}//if

		
		// Sorts by ReloTour.compareTo, not by ReloTourComparator, so tours end up in date order
		// and then time order; undated tours sort on the fixed default date.
		Collections.sort(_tours);
	}//constructor
	
	/**
	 * An alternative ordering built on isBefore and isAfter; it returns -1, 1 or 0 in line with
	 * ReloTour.compareTo.
	 */
	protected class ReloTourComparator implements Comparator <ReloTour> {
		@Override
		public int compare(ReloTour here, ReloTour there) {
			if (here.isBefore(there)) {
				return -1;
			} else if (here.isAfter(there)) {
				return 1;
			} else {
				return 0;
			}
		}
	}//ReloTourComparator
		
	
	/** Fills data */
	private void fillTourData() throws IOException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		String query = " select vtt.locale_text, ev.visit_date, ev.visit_time, ev.address, ev.remarks, "
				+" coalesce(ev.ref_staff,-1) "
				+" from application.expat_visit ev "
				+" join application.visit_type vt on ev.ref_type=vt.id "
				+" join application.visit_type_text vtt on vtt.ref_visit_type=vt.id "
				+" where vtt.locale_code like ? and ev.id=? ";
		try {
			stmt = _conn.prepareStatement(query);
			int count=0;
			// Bound for a LIKE comparison, so % or _ in the locale act as wildcards. A pattern
			// that matches several translations yields several rows, and the duplicate check below
			// then throws.
			stmt.setString(1, _locale);
			stmt.setInt(2, _tourDayId);
			rset = stmt.executeQuery();
			while(rset.next()) {
				count++;
				this._subject = rset.getString(1);
				this._dtEvent = rset.getDate(2);
				this._timeEvent = rset.getTime(3);
				this._address =rset.getString(4);
				this._remarks = rset.getString(5);
				this._staffId = rset.getInt(6);
			}
			if (count == 0) {
				//that tour day does not exist...
				throw new IllegalStateException("ReloTourDay/fillTourData(" + _tourDayId+ ") found no data with query"+query);
			}
			if (count > 1) {
				//The tour day appears more than once.... ?!?
				throw new IllegalStateException("ReloTourDay/fillTourData(" + _tourDayId + ") found "+count+" lines of data with query: "+query);
			}
			// The first statement is closed before its variables are reused, so the finally block
			// only has to release the second one.
			rset.close();
			stmt.close();
			stmt=null;
			rset=null;			

			//so we ave the tour day. Let's look for its tours
			count=0;
			query="select evp.id"
					+ " from application.expat_visit_place evp"
					+ " where ref_expat_visit=?";
			stmt = _conn.prepareStatement(query);
			stmt.setInt(1, _tourDayId);
			rset = stmt.executeQuery();
			// No rows is allowed here: the day simply gets an empty tour list.
			while(rset.next()) {
				count++;
				_tourIdList.add(rset.getInt(1));
			}


		} catch (SQLException e) {
			_log.error("ReloTourDay/fillTourData - SQL Malfunction on query:"+query);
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
		if (dateToConvert==null) return LocalDate.of(2000,1,1);
		return dateToConvert.toLocalDate();
	}
	/** converter (x) time => LocalTime */
	public LocalTime toLocalTime(Time timeToConvert) {
		if (timeToConvert==null) return LocalTime.of(0,0);
		return timeToConvert.toLocalTime();
	}
	//Getters
	public List<ReloTour> getTours(){
		// Returns the internal sorted list itself, so a caller that changes it changes this
		// object.
		return _tours;
	}
	public ReloStaff getTourDayMgr() {
		return _tourDayMgr;
	}

	public String getSubject() {
		return replaceEmpty(_subject);
	}
	public LocalDate getDtEvent() {
		return toLocalDate(_dtEvent);
	}
	public LocalTime getTimeEvent() {
		return toLocalTime(_timeEvent);
	}
	public String getAddress() {
		return replaceEmpty(_address);
	}
	public String getRemarks() {
		return replaceEmpty(_remarks);
	}


}//ReloTourDay
