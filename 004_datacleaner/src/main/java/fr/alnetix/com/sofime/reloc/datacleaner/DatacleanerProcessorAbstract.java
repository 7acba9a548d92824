/*
 * Base for processors that pick out expats whose end date lies at least a set number of days in
 * the past and who have not opted out of GDPR cleaning, leaving the action on them to subclasses
 * through processGDPR. The expected order is fetchExpats to fill _expats, then processGDPR, then
 * getResult to collect a text report that every step appends to in _results. clear resets the id
 * list and the report so the same instance can run again. Without it, a second fetch adds to the
 * ids already held.
 */
package fr.alnetix.com.sofime.reloc.datacleaner;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

abstract public class DatacleanerProcessorAbstract
	{
		protected final DatacleanerWorker _worker;
		
		protected final Connection _conn;
		protected final DatacleanerService _service;
		protected final Logger _log;
		protected final int _numberOfDays;
		/**
		 * Expat ids filled by fetchExpats and read by the subclasses; a second fetch appends to it
		 * and does not replace it.
		 */
		protected final List<Integer> _expats;
		protected final String _label;
		
		/**
		 * Running text report, appended by each step and returned by getResult.
		 */
		protected String _results;
		/**
		 * Zero disables the cleaning_alerts_done filter in fetchExpats; a value above zero selects
		 * only expats whose alert count is below it.
		 */
		protected final int _alertIndex;
		
		/**
		 * Leaves _alertIndex at 0, so the fetch is not limited by alerts already sent.
		 */
		protected DatacleanerProcessorAbstract(String label, DatacleanerWorker worker,Connection conn, DatacleanerService service,int numberOfDays, Logger log)
			{
				_conn=conn;
				_worker=worker;
				_service=service;
				_log=log;
				_numberOfDays=numberOfDays;
				_alertIndex=0;
				_expats=new ArrayList<>();
				_label=label;
				
				_results=getClass().getSimpleName()+" " +_label +" -- Created -- \n";
			}
		protected DatacleanerProcessorAbstract(String label, DatacleanerWorker worker,Connection conn, DatacleanerService service,int numberOfDays,int alertIndex, Logger log)
			{
				_conn=conn;
				_worker=worker;
				_service=service;
				_log=log;
				_numberOfDays=numberOfDays;
				_alertIndex=alertIndex;
				_expats=new ArrayList<>();
				_label=label;
				
				_results=getClass().getSimpleName()+" " +_label +" -- Created -- \n";
			}
		
		
		public void fetchExpats()
			{
				StringBuilder sql=new StringBuilder();
				ResultSet rs=null;
				
				// The day count is written into the interval literal itself; 180 gives "interval
				// '180 day'".
				sql.append("select id from expat where ends <= NOW() - interval '");
				sql.append(_numberOfDays);
				sql.append(" day'");
				sql.append(" AND (skip_GDPR is null or skip_gdpr=0) ");
				// The placeholder is added only here, so the binding below must test the same
				// condition or parameter numbering breaks.
				if (! (_alertIndex==0))
					sql.append(" AND cleaning_alerts_done < ? ");
						
				try (PreparedStatement stmt = DataAccess.prepareStatement(_conn, sql);)
					{
						int p=0;
						int counter=0;
						if (! (_alertIndex==0))
							stmt.setInt(++p, _alertIndex);
						rs=stmt.executeQuery();
						while (rs.next())
							{
								// Ids are appended, so running the fetch twice without clear lists
								// each expat twice.
								_expats.add(rs.getInt("id"));
								counter++;
							}
						_results+=getClass().getSimpleName()+" "+_label+"  - fetch expat used query("+_numberOfDays+","+_alertIndex+"):"+sql.toString()+" \n ";
						_results+=getClass().getSimpleName()+" "+_label+"  - fetch found"+counter+"lines\n ";
			}
		catch (SQLException ex)
			{
				// SQL failures come out unchecked, unlike processGDPR, which declares IOException.
				throw new RuntimeException(ex);
			}
	
			}
		public abstract void processGDPR() throws IOException;
		
		public void clear()
			{
				_expats.clear();
				_results="";
			}
		
		/**
		 * Each call appends another "Completed" line before returning the report.
		 */
		public String getResult()
			{
				_results+=getClass().getSimpleName()+" " +_label +"  -- Completed -- \n";
				return _results;
			}
		
		public String getLabel()
			{
				return _label;
			}
		/**
		 * Maps the day threshold to weeks left; 150 gives 2, 160 gives 1, and 175 or more gives 0.
		 */
		protected int getRemainingWeeks()
			{
				if (_numberOfDays<155)
					return 2;
				else
					if (_numberOfDays<175)
						return 1;
					else
						return 0;
			}
			/**
			 * Holds one expat's row for alert processing; as a non-static inner class it needs an
			 * enclosing processor instance.
			 */
			public class expatData
				{
					int _taskId;
					int _expatId;
					String _expatName;
					int _staffId;
					LocalDate _ends;
					
					public expatData(int taskId,int expatId,String expatName, int staffId,Date ends)
						{
							super();
							_taskId=taskId;
							_expatId=expatId;
							_expatName=expatName;
							_staffId=staffId;
							// A null end date throws NullPointerException here, so the query must
							// return a non-null ends.
							_ends=ends.toLocalDate();
						}
					
					public int getTaskId()
						{
							return _taskId;
						}
					
					public int getExpatId()
						{
							return _expatId;
						}
					
					public String getExpatName()
						{
							return _expatName;
						}
					
					public int getStaffId()
						{
							return _staffId;
						}
					
					public LocalDate getEnds()
						{
							return _ends;
						}
					
				}			
	}
