package fr.alnetix.com.sofime.reloc.reports.irrelevant;

import fr.alnetix.com.sofime.reloc.reports.ReportServiceActivator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Runs ad hoc SQL against the hub's data source and always releases the JDBC objects it opens.
 */
public class Connector 
{
	
	private final ReportServiceActivator _hub;
	private final Logger _log;
	
	public Connector(ReportServiceActivator hub)
	{
		_hub = hub;
		_log = hub.getLogger();
	}
	
	/**
	 * Closes in reverse order of opening: result set, statement, connection. Each close has its
	 * own catch, so one failure does not skip the rest, and null arguments are skipped.
	 */
	public void closeResources(Connection conn,
			Statement stmt, 
			ResultSet rset) 
	{
	    if (rset != null) {
	      try {
	         rset.close();
	      } catch (SQLException e) {
	         _log.error(e.toString());
	      }
	    }
	    if (stmt != null) {
	      try {         
	         stmt.close();
	      } catch (SQLException e) {
	         _log.error(e.toString());
	      }
	    }
	    if (conn != null) {
	      try {         
	    	  conn.close();
	      } catch (SQLException e) {
	    	  _log.error(e.toString());
	      }
	    }
	  }	
	
	/**
	 * Execute a SQL query and get items identified by their id.
	 *  
	 * @param sqlQuery a SQL query that ends WITHOUT a semicolon (;) and select the ids and name ONLY, aliased "PKREF" and "NOM_CONT".
	 * @return A mapping between the item ids and their names. 
	 */
	public Map<String, Object> connect(String sqlQuery)
	{
		// On SQLException the rows read so far are returned, possibly none, so callers never see
		// the exception. Keys are PKREF as decimal text (42 becomes "42"), and a duplicate id
		// keeps the last name read.
		Map<String, Object> result = new HashMap<>();
		Connection connection = null;
		Statement statement = null;
		ResultSet rs = null;

		try 
		{			
			connection = _hub.getDataSource().getConnection();
			connection.setAutoCommit(false);
			statement = connection.createStatement();
			statement.execute(sqlQuery);
			rs = statement.getResultSet();
			while  (rs.next()) 
			{
				result.put(String.format("%d", rs.getInt("PKREF")),
						rs.getString("NOM_CONT"));
			}
		} 
		catch (SQLException e) 
		{
			_log.error(String.format("Failed to fetch %n items because%n %s", e.getLocalizedMessage()));
		}
		finally
		{
			closeResources(connection, statement, rs);
		}
		
		return result;
	}

}
