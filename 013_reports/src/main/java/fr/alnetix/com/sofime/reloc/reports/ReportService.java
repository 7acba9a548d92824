package fr.alnetix.com.sofime.reloc.reports;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.reports.IReportService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;

/** Report service implementation.
 * 
 * The only function available to outsiders is requestReportForExpat,
 * from interface IReportService, which queues a final report request.
 * 
 * The requests are picked up by the ReportWorker, which delegates
 * them to document type specific ReportBuilders.
 */
public final class ReportService implements IReportService {

  private ReportServiceActivator _activator;
  private DataSource _dataSource;
  private Logger _logger;

  ReportService(ReportServiceActivator activator) {
    _activator=activator;
    _logger=_activator.getLogger();
    _dataSource=_activator.getDataSource();
  }

  /**
   * ReportService methods delegate some functions to its associated activator.
   * 
   * @return the surrounding activator object.
   */
  public ReportServiceActivator getActivator() {
    return _activator;
  }

  public Logger getLogger() {
    return _logger;
  }

  public DataSource getDataSource() {
    return this._dataSource;
  }

  /**
   * Replaces any pending final report request for this expat. Unprocessed requests are deleted and
   * a fresh one is inserted with dt_request=now(); processed requests stay. max(id) yields a
   * single id if several report_type rows share the label.
   */
  public void requestReportForExpat(int expatId) {

    // The connection is closed on exit. SQL failures are rethrown unchecked.
    try (Connection conn = _activator.getDataSource().getConnection();) {

      try (PreparedStatement stmtDelete = conn
          .prepareStatement("delete from report_request where ref_report_type = " +
              "(select max(id) from report_type where label = 'finalReport' ) " +
              "and mountpoint_id = ? and dt_processed is null");
          PreparedStatement stmtInsert = conn
              .prepareStatement("insert into report_request (ref_report_type, mountpoint_id, dt_request) " +
                  "values ((select max(id) from report_type where label = 'finalReport' ), ?, now())")) {

        DataAccess.setInt(stmtDelete, 1, expatId);
        stmtDelete.executeUpdate();

        DataAccess.setInt(stmtInsert, 1, expatId);
        stmtInsert.executeUpdate();
      }

    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }
}
