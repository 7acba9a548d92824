/*
 * Plugs the final report into the shared builder flow by giving its type key "finalReport" and its
 * document type label "FinalReport"; worker, connection and service go unchanged to the base
 * builder.
 */
package fr.alnetix.com.sofime.reloc.reports.finalreport;

import fr.alnetix.com.sofime.reloc.reports.ReportBuilderAbstract;
import fr.alnetix.com.sofime.reloc.reports.ReportService;
import fr.alnetix.com.sofime.reloc.reports.ReportWorker;

import java.sql.Connection;

public final class BuilderFinalReport extends ReportBuilderAbstract {

	public BuilderFinalReport(final ReportWorker worker,
			final Connection mySQL, final ReportService service) {
		super(worker, mySQL, service);
	}

	@Override
	protected String getReportType() {
		return "finalReport";
	}
	
	@Override
	protected String getReportDocTypeTechLabel() {
		return "FinalReport";
	}
}
