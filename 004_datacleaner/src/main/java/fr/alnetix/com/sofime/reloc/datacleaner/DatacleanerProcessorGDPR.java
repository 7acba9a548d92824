/*
 * Flags each fetched expat for GDPR clearing by stamping the database's current time as the
 * request date and setting gdpr_do_clear to 1, all in one batch. Any later handling of that flag
 * happens outside this class. fetchExpats must run first, and an empty id list writes nothing and
 * adds no report line.
 */
package fr.alnetix.com.sofime.reloc.datacleaner;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;

public class DatacleanerProcessorGDPR extends DatacleanerProcessorAbstract
	{

		/**
		 * No alert index is passed, so the fetch ignores cleaning_alerts_done and takes every
		 * expat past the day threshold.
		 */
		public DatacleanerProcessorGDPR(String label, DatacleanerWorker worker,Connection conn, DatacleanerService service,int numberOfDays, Logger log)
			{
				super(label, worker, conn, service, numberOfDays, log);
			}
		
		@Override
		public void processGDPR() throws IOException
			{
				int count=0;
				StringBuilder updateExpat=new StringBuilder();
				updateExpat.append("UPDATE expat SET gdpr_dt_clear_request=now(), gdpr_do_clear=1 where id=?");		
				try (PreparedStatement stmtUpdateExpat = DataAccess.prepareStatement(_conn, updateExpat);)
					{
						for (int expat:_expats)
							{
								int p=0;
								count++;
								stmtUpdateExpat.setInt(++p, expat);
								stmtUpdateExpat.addBatch();
							}
						// With no ids the batch is skipped and no report line is added.
						if (count>0)
							{
								stmtUpdateExpat.executeBatch();
								_results+=getClass().getSimpleName()+" - modified "+ count +" expatg lines for GDPR cleanin by trigger";
							}
					}
				catch (SQLException ex)
					{
						_log.error(getClass().getSimpleName()+"Unable to prepare expat for GDPR cleaning because of "+ex);
						throw new IOException(ex);
					}
					
			}
			
	}
