/*
 * Maps the two report types to their builder and report classes over one shared connection; the
 * worker takes its builders from here once and asks for a fresh report instance on each build.
 */
package fr.alnetix.com.sofime.reloc.reports;

import fr.alnetix.com.sofime.reloc.reports.finalreport.BuilderFinalReport;
import fr.alnetix.com.sofime.reloc.reports.finalreport.FinalReport;
import fr.alnetix.com.sofime.reloc.reports.planningreport.BuilderPlanningReport;
import fr.alnetix.com.sofime.reloc.reports.planningreport.PlanningReport;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/** Creates the report builders and the reports for a given report type.
 */
public class ReportFactory {

  private Connection _conn;
  private Logger _log;
  private final ReportService _service;

  public ReportFactory(Connection conn, Logger log, ReportService service) {
    _log=log;
    _conn = conn;
    _service=service;
  }

  public List<ReportBuilderAbstract> getBuilders(ReportWorker caller) {
    List<ReportBuilderAbstract> builders = new ArrayList<>();
    // Without a connection the list is empty, so the worker has nothing to poll.
    if (_conn != null) {
      builders.add(new BuilderFinalReport(caller, _conn, _service));
      builders.add(new BuilderPlanningReport(caller, _conn, _service));
    }
    return builders;
  }

  public AbstractReport getReport(String reportType, int mountpointId) throws IOException {
    if (_conn != null) {
      // Type names match regardless of case; an unknown type or a missing connection yields null,
      // which build turns into an IOException.
      if (reportType.equalsIgnoreCase("finalReport")) {
        return new FinalReport(mountpointId, _conn, _log, _service);
      } else if (reportType.equalsIgnoreCase("planningReport")) {
        return new PlanningReport(mountpointId, _conn, _log, _service);
      }
    } 
    return null;
  }

}
