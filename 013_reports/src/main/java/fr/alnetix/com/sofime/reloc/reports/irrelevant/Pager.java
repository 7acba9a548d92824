package fr.alnetix.com.sofime.reloc.reports.irrelevant;

import fr.alnetix.com.sofime.reloc.reports.ReportServiceActivator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * 
 * Utility to get large number of data by page.
 *
 * @param <T>
 */
public class Pager<T extends IDataItem>
{
	/**
	 * Page size: rows per range page, or ids per IN-list batch.
	 */
	private static final int OFFSET = 200;
	
	private final Class<T> _type;
	private final String _query;
	private final ReportServiceActivator _hub;
	private final Logger _log;
	
	/**
	 * Item types need a public (ReportServiceActivator, ResultSet) constructor; it is called once
	 * per row, with the cursor on that row.
	 */
	private final Constructor<T> _typeConstructor;
	private int _start = 0;
	private List<T> _result;
	
	private Connection _connection = null;
	private PreparedStatement _statement = null;
	private ResultSet _rs = null;
	private ArrayDeque<Integer> _idList = null;
	
	/**
	 * 
	 * @param type the type of the objects to instantiate upon invocation of hasNext().
	 * @param hub
	 * @param query the SQL query to use. 
	 * @throws NoSuchMethodException If the desired type does not implement a constructor with the following parameters (ReportServiceActivator, ResultSet).
	 */
	@SuppressWarnings("unchecked")
	public Pager(Class<T> type, ReportServiceActivator hub, String query) throws NoSuchMethodException
	{
		_hub = hub;
		_log = hub.getLogger();
		
		_type = type;
		_typeConstructor = _type.getConstructor(ReportServiceActivator.class, ResultSet.class);
		
		// ROWNUM paging: the first parameter caps the inner row number, the second sets the lowest
		// row kept.
		_query = String.format("select * from ("
				+ "select a.*, ROWNUM START_ROW from (%s) a "
				+ " where  ROWNUM <= ?) "	
				+ " where START_ROW >= ?", query);		
	}
	
	/**
	 * 
	 * @param type   the type of the objects to instantiate upon invocation of hasNext().
	 * @param hub
	 * @param query  the SQL query to use. The idList will be appended to it.
	 * @param idList 
	 * @throws NoSuchMethodException
	 */
	@SuppressWarnings("unchecked")
	public Pager(Class<T> type, ReportServiceActivator hub, String query, Set<Integer> idList) throws NoSuchMethodException
	{
		_hub = hub;
		_log = hub.getLogger();
		
		_type = type;
		_typeConstructor = _type.getConstructor(ReportServiceActivator.class, ResultSet.class);
		
		_query = query;		
		
		// Ids are copied into a deque so each page can pop its own batch without touching the
		// caller's set.
		_idList = new ArrayDeque<>(idList);
	}
	
		
	/**
	 * 
	 * @return True if there are items to load, False otherwise.
	 * @throws SQLException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws InstantiationException
	 */
	public boolean hasNext() throws SQLException, IllegalAccessException, InvocationTargetException, InstantiationException
	{		
		// A fresh list each call, so getNext only returns the latest page.
		_result = new ArrayList<T>();
		
			
		// One connection is opened lazily and kept across pages; the caller must call
		// closeResources when done.
		if (_connection == null) _connection = _hub.getDataSource().getConnection();	
		
		if (_idList != null)
		{
			// The emptiness check guarantees at least one id is appended, so there is always a
			// trailing comma to replace.
			if (_idList.isEmpty()) return false;
			
			StringBuilder sqlBuilder = new StringBuilder();			
			sqlBuilder.append(_query).append(" (");
			for (int i=0 ; i < OFFSET && !_idList.isEmpty() ; i++) {
				sqlBuilder.append(String.format("%d,", _idList.pop()));}
			// Turns the last comma into the closing bracket, e.g. ids 4 and 7 give " (4,7)".
			sqlBuilder.replace(sqlBuilder.length()-1, sqlBuilder.length(), ")");	
			
			_statement = _connection.prepareStatement(sqlBuilder.toString());			
		}
		else 
		{
		// Range mode prepares once and only rebinds the bounds on each page.
		if (_statement == null) _statement = _connection.prepareStatement(_query);		
			
		
		// ROWNUM is 1-based: this page covers rows _start+1 to _start+OFFSET
		_statement.setInt(2, _start + 1);						
		// With _start 200 this binds 400 and 201, covering rows 201 to 400.
		_statement.setInt(1, _start + OFFSET);
		}
		
		
		_rs = _statement.executeQuery();
		
		while (_rs.next()) {			 
			 _result.add(_typeConstructor.newInstance(_hub, _rs));
		}
		
		// Each id batch has its own SQL, so its statement is closed after the page is read.
		if (_idList != null) {
			closeStatement();
		}
		
		_start += OFFSET;
		// Iteration stops at the first page with no rows. In id-list mode, a batch matching
		// nothing moves on to the next batch while ids remain.
		if (_result.isEmpty() && _idList != null && !_idList.isEmpty()) return hasNext();
		return (_result.size() > 0);
	}
	
	/**
	 * <ul>
	 * <li> Be sure to invoke this method AFTER hasNext() in a while() loop  so that hasNext() returning false
	 * will also stop the loop
	 * <li> Or simple invoke it in an IF statement directly after hasNext(). 
	 * </ul>
	 * Example 1<code>
	 * <pre>
	 * while (pager.hasNext())
	 * {	 	
	 * 	List<T> result = _pager.getNext();
	 * 	for (T dataItem : result)
	 *  {
	 *  	// Process each item
	 *  }
	 * }	
	 * 
	 * Example 2<code>
	 * <pre>
	 * if (pager.hasNext())
	 * {	 	
	 * 	List<T> result = _pager.getNext();
	 * 	for (T dataItem : result)
	 *  {
	 *  	// Process each item
	 *  }
	 * }	
	 * 
	 * 
	 * @return the list of items that hold the maximum number of items per page.
	 */
	public List<T> getNext()
	{
		return _result;
	}
	
	private void closeStatement()
	{
		if (_rs != null) {
		      try {
		         _rs.close();
		      } catch (SQLException e) {
		         _log.error(e.toString());
		      }
		}
		
		if (_statement != null) {
		      try {         
		         _statement.close();
		      } catch (SQLException e) {
		         _log.error(e.toString());
		      }
		}		
	}
	
	public void closeResources() 
	{
		closeStatement();
		
	    if (_connection != null) {
	      try {         
	         _connection.close();
	      } catch (SQLException e) {
	         _log.error(e.toString());
	      }
	    }
	  }
}
