/*
 * Registers the planning report with the shared report-building base, reporting "planningReport"
 * as both its report type and its document-type label and passing the worker, connection and
 * service straight to the base constructor.
 */
package fr.alnetix.com.sofime.reloc.reports.planningreport;

import fr.alnetix.com.sofime.reloc.reports.ReportBuilderAbstract;
import fr.alnetix.com.sofime.reloc.reports.ReportService;
import fr.alnetix.com.sofime.reloc.reports.ReportWorker;

import java.sql.Connection;

public class BuilderPlanningReport extends ReportBuilderAbstract {

	public BuilderPlanningReport(ReportWorker worker, Connection connection, ReportService rpService) {
		super(worker, connection, rpService);
	}

	@Override
	protected String getReportType() {
		return "planningReport";
	}

	@Override
	protected String getReportDocTypeTechLabel() {
		return "planningReport";
	}

	

}
