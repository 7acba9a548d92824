/*
 * Wires the statistics module at activation. It looks up the declared DataSource, client
 * directory, expat document service and expatriate service from the context, builds a
 * StatisticsService around them and registers it as IStatisticsService. The service keeps a
 * reference back to this activator and opens its database connections through getDataSource.
 */
package fr.alnetix.com.sofime.reloc.statistics;

import fr.alnetix.com.sofime.reloc.api.documents.IDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.statistics.IStatisticsService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;

import javax.sql.DataSource;

final class StatisticsActivator implements IServiceActivator {

    private final DataSource _ds;

    StatisticsActivator(IServiceContext ctx) {
        _ds = (DataSource) ctx.getService(ctx.getDeclaredService(DataSource.class));

        IClientDirectory directory = (IClientDirectory) ctx.getService(ctx.getDeclaredService(IClientDirectory.class));

        // The service declared as IExpatDocumentService is cast to IDocumentService, the view
        // StatisticsService uses for document type lookups.
        IDocumentService documentStatistics = (IDocumentService) ctx.getService(ctx.getDeclaredService(IExpatDocumentService.class));

        IExpatriateService expatStatistics = (IExpatriateService) ctx.getService(ctx.getDeclaredService(IExpatriateService.class));

        ctx.register(IStatisticsService.class, new StatisticsService(this, directory, documentStatistics, expatStatistics));
    }

    DataSource getDataSource() {
        return _ds;
    }

    @Override
    public void close() {
    }
}
