/*
 * Creates a follow-up task for each fetched expat and then records that the alert was sent. For
 * each id it first reads the name, assignee, end date and the assignee's newest free task. It then
 * inserts one expat_task row per expat, with a shared deadline and a remark that depends on the
 * alert index. When mailing is enabled it queues one automail request per generated task id. Last,
 * it sets cleaning_alerts_done to the alert index, which stops fetchExpats from picking the expat
 * again for this alert. fetchExpats must run before processGDPR, and SQL failures are logged and
 * rethrown as IOException.
 */
package fr.alnetix.com.sofime.reloc.datacleaner;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.datacleaner.tools.SmartLogger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class DatacleanerProcessorAlert extends DatacleanerProcessorAbstract
	{
		private final boolean _sendsMail;
		/**
		 * Looked up with LIKE in automail_parameters to find the mail template id.
		 */
		private static final String AUTOMAIL_PARAMETER_1=  "autocleaner_alert1";
		
		public DatacleanerProcessorAlert(String label, DatacleanerWorker worker,Connection conn, DatacleanerService service,int numberOfDays,int alertIndex, boolean sendsMail, Logger log)
			{
				super(label, worker, conn, service, numberOfDays,alertIndex,log);
				_sendsMail=sendsMail;
			}
		
		
		
		public void processGDPR() throws IOException
			{
				ResultSet rs=null;
				int count=0;
				List<Integer> newIds=new ArrayList<Integer>();
				List<expatData> expatList=new ArrayList<expatData>();
				// Worked out once, so every task in a run gets the same deadline, seven days after
				// today.
				LocalDate deadline=LocalDate.now().plusDays(7);
				StringBuilder sqlExpat=new StringBuilder();
				sqlExpat.append("SELECT ex.cn as cn,ex.ref_assignee as ref_assignee,ex.ends as ends,");
				// Newest free task of the expat's assignee. When none exists the subquery gives
				// NULL, and getInt reads that as 0.
				sqlExpat.append("\n (select max(task.id) from application.task task where task.is_free_task = 1 and task.ref_staff = ex.ref_assignee ) as task_id");
				sqlExpat.append("\n from application.expat ex where ex.id = ?");
				String insertTask="insert into expat_task (ref_expat, ref_task, ref_staff, task_order ,deadline, remarks) values (?,?,?,0,?,?)";
				StringBuilder updateExpat=new StringBuilder();
				updateExpat.append("UPDATE expat SET cleaning_alerts_done=? where id=?");
		
				// getting relevant remarks and staff data
				try (PreparedStatement stmtExpat=DataAccess.prepareStatement(_conn, sqlExpat);)
					{
						for (int expat:_expats)
							{
								// Counts the ids tried, not the rows found, so the "Built" figure
								// can exceed the size of expatList.
								count++;
								int p=0;
								stmtExpat.setInt(++p, expat);
								rs=stmtExpat.executeQuery();
								// An id with no expat row is skipped and gets neither a task nor
								// an update.
								if (rs.next())
									{
										expatList.add(new expatData(rs.getInt("task_id"),expat,rs.getString("cn"),rs.getInt("ref_assignee"),rs.getDate("ends")));
									}
							}
		
						_results+=getClass().getSimpleName()+" "+_label+ " "+Thread.currentThread().getId()+" - Built "+ count +" expatDataObjects \n";
		
					}
				catch (SQLException ex)
					{
						_log.error(getClass().getSimpleName()+" - unable to fetch relevant expat data because of "+ex);
						throw new IOException(ex);
					}// building expatDataObjects completed.
		
				// Gated on ids tried; if none produced a row, the loops below run over an empty
				// list.
				if (count>0)// we have tasks to create
					{
						//adding tasks:
						try (PreparedStatement stmtTask = _conn.prepareStatement(insertTask, Statement.RETURN_GENERATED_KEYS);)
							{
								count=0;
								for (expatData expatData: expatList)
									{
										int p=0;
										stmtTask.setInt(++p, expatData.getExpatId());// ref expat
										stmtTask.setInt(++p, expatData.getTaskId());// ref_task
										stmtTask.setInt(++p, expatData.getStaffId());// ref_staff
										stmtTask.setDate(++p, java.sql.Date.valueOf(deadline) );// deadline
										// Index 1 gives the first notice, asking staff to warn the
										// expat that deletion follows in 30 days. Any other index
										// gives the remark asking for the personal data to be
										// deleted unless the employee objects.
										if (_alertIndex==1)
											stmtTask.setString(++p, "La relocation de "+expatData.getExpatName()+" est clôturée depuis le "+expatData.getEnds() +". Prévenir l'expatrié de la suppression dans 30 jours");// remarque
										else
											stmtTask.setString(++p, "La relocation de "+expatData.getExpatName()+" est clôturée depuis le "+expatData.getEnds() +". Sauf indication contraire du salarié, supprimer les données personnelles");// remarque
										stmtTask.executeUpdate();

										// Only non-null generated keys are counted and kept, so
										// mails are requested only for inserts that returned an
										// id.
										Integer newId=DataAccess.getGeneratedId(stmtTask);
										if (newId!=null)
											{
												count++;
												newIds.add(newId);
											}
									}
								if (count>0)
									{
										// Mail requests go out only when the constructor flag is
										// set, using the parameter id found at this point.
										if (_sendsMail)
											sendMails(fetchAutomailParameter(AUTOMAIL_PARAMETER_1),newIds);
										_results+=getClass().getSimpleName()+" "+_label+ " - added "+ count +" free tasks in expat_task \n";
									}
								else
									_results+=getClass().getSimpleName()+" "+_label+" - Weirdly added no line in expat_task. \n";
							}
						catch (SQLException ex)
							{
								_log.error(getClass().getSimpleName()+"Unable to insert free tasks in expat_task because of "+ex);
								throw new IOException(ex);
							}
		
						//	updating expat lines:
						try (PreparedStatement stmtUpdateExpat = DataAccess.prepareStatement(_conn, updateExpat);)
							{
								count=0;
								// Every built expat is marked, whatever the outcome of its task
								// insert.
								for (expatData expatData: expatList)
									{
										int p=0;
										count++;
										stmtUpdateExpat.setInt(++p, _alertIndex);// cleaning_alerts_done
										stmtUpdateExpat.setInt(++p, expatData.getExpatId());// expat.id
		
										stmtUpdateExpat.addBatch();
									}
								// Equal to the size of expatList; an empty list skips
								// executeBatch.
								if (count>0)
									stmtUpdateExpat.executeBatch();
							}
						catch (SQLException ex)
							{
								_log.error(getClass().getSimpleName()+"Unable to update expat cleaning_alerts_done because of "+ex);
								throw new IOException(ex);
							}
						// Reflects the update loop, not the task inserts counted earlier.
						if (count>0)
							{
								_results+=getClass().getSimpleName()+" "+_label+"  - updated "+ count +" expat lines with cleaning_alerts_done=" + _alertIndex +" \n";
							}
					}
			}
		
		
		/**
		 * Returns the largest matching parameter id. As max() always yields one row, no match
		 * gives NULL, read as 0; -1 remains only if no row comes back at all.
		 */
		private int fetchAutomailParameter(String automailParameter1) throws IOException
			{
				int retour=-1;
				String sql="select max(id) from automail_parameters ap where ap.automailtype like ?; ";
				
				try (PreparedStatement stmt = DataAccess.prepareStatement(_conn, sql);)
					{
						stmt.setString(1, automailParameter1);
						try (ResultSet rset=stmt.executeQuery();)
							{
								// Only the last row's value is kept.
								while (rset.next())
									{
										retour=rset.getInt(1);
									}
								return retour;
							}
						catch (SQLException ex)
							{
								SmartLogger.log("datacleanerdaemon", getClass().getSimpleName()+" - could not execute query: "+sql);
								throw new IOException(ex);
							}
					}
				catch (SQLException ex)
					{
						SmartLogger.log("datacleanerdaemon", getClass().getSimpleName()+" - could not execute query: "+sql);
						throw new IOException(ex);
					}
			}

		/**
		 * Queues one automail_request per task id, all with the same parameter, and puts the task
		 * id into mount_point_id.
		 */
		private void sendMails(int parameter, List<Integer> taskIds) throws IOException
			{
				int count=0;
				
				String sql="insert into automail_request (ref_parameter,mount_point_id) values (?,?)";
								
				try (PreparedStatement stmt = DataAccess.prepareStatement(_conn, sql);)
					{
						for (int taskId:taskIds)
							{
								int p=0;
								count++;
								stmt.setInt(++p,parameter);
								stmt.setInt(++p,taskId);
								stmt.addBatch();
							}
						if (count>0)
							stmt.executeBatch();
						SmartLogger.log("datacleanerdaemon", "DataCleaner has succesfully requested "+count+" automails.");
					}
				catch (SQLException ex)
					{
						// getNextException adds the chained cause that JDBC drivers attach to
						// failed batch statements.
						_log.error(getClass().getSimpleName()+"Unable to update automail_request because of "+ex+" or more accurately "+ex.getNextException() );
						throw new IOException(ex);
					}
			}
	}
