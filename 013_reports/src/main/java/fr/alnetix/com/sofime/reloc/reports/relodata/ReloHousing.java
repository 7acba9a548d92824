package fr.alnetix.com.sofime.reloc.reports.relodata;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * The chosen place read by id, plus its supplier when one is linked.
 */
public class ReloHousing extends ReloData {

	//[Input data]
	private Connection _conn;
	private int _placeId;
	private Logger _log;

	//[Data to fill]
	private static String  EMPTYFIELD;
	private String _sumary;
	private String _adress;
	private BigDecimal _surface;
	private BigDecimal _price;
	private String _floor;
	private Boolean _hasElevator;
	private int _supplierId = -1;
	private ReloSupplier _supplier;

	
	/**gets the details of the input placeId from data base if it exists.
	 * @param conn
	 * @param log
	 * @param placeId
	 * @param emptyfield
	 * @throws IOException 
	 */
	public ReloHousing(Connection conn, Logger log, int placeId, String emptyfield) throws IOException {

		_conn = conn;

		_placeId = placeId;
		_log = log;
		EMPTYFIELD = emptyfield;
		
		// Must run before the supplier check because it sets _supplierId. -1 means no supplier,
		// and getSupplier then returns null.
		fillPlaceData();

		if (_supplierId != -1) {
			_supplier = new ReloSupplier(conn, log, _supplierId, EMPTYFIELD);
		}

	}


	/**fill placeId data (summary, adress, surface, etc)
	 * @throws IOException 
	 */
	private void fillPlaceData() throws IOException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		// The address is adress, postcode and city joined by single spaces. Example: "10 Main St",
		// "12345" and "Springfield" give "10 Main St 12345 Springfield".
		String query =  "select evp.sumary,concat(evp.adress,' ',evp.postcode,' ',evp.city),evp.surface,evp.price,evp.stair,evp.has_elevator,coalesce(ref_supplier,-1) from application.expat_visit_place evp where id=? ";

		try {
			stmt = _conn.prepareStatement(query);
			int count=0;
			stmt.setInt(1,_placeId);
			rset = stmt.executeQuery();
			while (rset.next()) {
				count++;
				_sumary = rset.getString(1);
				_adress = rset.getString(2);
				_surface = rset.getBigDecimal(3);
				_price = rset.getBigDecimal(4);
				_floor = rset.getString(5);
				// getInt returns 0 for SQL NULL, so an unknown elevator flag reads as false and is
				// never null, despite the Boolean type.
				_hasElevator = rset.getInt(6)==1;
				_supplierId = rset.getInt(7);
				
				}
			// Exactly one row is required. Zero or several rows throw an unchecked exception that
			// skips the SQLException handler.
			if ( count==0)
				throw new IllegalStateException("Housing/"+"fillPlaceData"+"("+_placeId+") found no relodata with query"+query);
			else if (count >1) // this should be unreachable
				throw new IllegalStateException("Housing/"+"fillPlaceData"+"("+_placeId+") found "+count+" lines of relodata with query"+query);

		} catch (SQLException e) {
			_log.error("Housing/"+"fillPlaceData"+" - SQL Malfunction on query:"+query);
			throw new IOException(getClass().getSimpleName()+":"+e);
		} finally {
			try{
				if (stmt != null) { if(!stmt.isClosed()) {	stmt.close();} }
				if (rset != null) { if(!rset.isClosed()) {	rset.close();} }
	
			} catch (SQLException e) {
				// An exception thrown here replaces any exception already leaving the try block.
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


	public ReloSupplier getSupplier() {
		return _supplier;
	}


	public Boolean hasElevator() {
		return _hasElevator;
	}


	public String getSumary() {
		return replaceEmpty(_sumary);
	}


	public String getAdress() {
		return replaceEmpty(_adress);
	}


	/**
	 * Surface and price may be null; no EMPTYFIELD fallback applies to them.
	 */
	public BigDecimal getSurface() {
		return _surface;
	}


	public BigDecimal getPrice() {
		return _price;
	}


	public String getFloor() {
		return replaceEmpty(_floor);
	}

}
