package fr.alnetix.com.sofime.reloc.reports;

import fr.alnetix.com.sofime.reloc.api.reports.IReportService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.locale.IDictionary;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

/** Activates the report service, thus the main module for report generation.
 * 
 * TODO: Code cleanup, so that no module can access anything other than functions
 * that deliver up a ReportService to requesters...
 * ie: no way for controller beans to gain access to ReportBuilders
 * (they don't need it, and cannot be relied upon to use it with any degree
 * of knowledge that could lead to efficiency or correctness concerns).
 */
public final class ReportServiceActivator implements IServiceActivator {

  private final IConfigService _configService;
  private final DataSource _dataSource;
  private final IDictionary _dictionary;
  private final BundleContext _bundleContext;
  private final RessourceManager _ressouceMgr;
  private final ITrackingService _trackingService;
  private final ReportWorker _worker;
  /**
   * Volatile because the worker thread reads these flags while the activator's thread writes them.
   */
  private volatile boolean _active;
  private volatile boolean _closed = false;
  private final PdfFontService _pdfFontService;

  /**
   * The data source and config service are set first, because getLogger() and ReportService use
   * them. ReportWorker starts its thread inside its constructor, before _active is set. Until then
   * the loop only logs standby and waits for the next minute.
   */
  ReportServiceActivator(IServiceContext context) {
    this._bundleContext = context.getBundleContext();
    this._dataSource = context.getService(DataSource.class);
    this._configService = context.getService(IConfigService.class);
    this._trackingService = context.getService(ITrackingService.class);

    this._dictionary = context.getDictionary("reports");
    this._pdfFontService = new PdfFontService(this);
    this._ressouceMgr = new RessourceManager(this, _bundleContext);
    getLogger().debug( "REPORTS module started");

    // If creating the service or registering it throws, finally calls close() and the exception
    // still propagates.
    boolean started = false;
    try {
      final ReportService service = new ReportService(this);
      _worker = new ReportWorker(service);
      context.register(IReportService.class, service);
      started = true;

    } finally {
      if (started) {
        _active = true;
      } else {
        close();
      }
    }
  }

  @Override
  public boolean isActive() {
    return _active;
  }

  @Override
  public boolean isClosed() {
    return _closed;
  }

  public BundleContext getBundleContext() {
    return _bundleContext;
  }

  /**
   * The logger is fetched from the config service on every call, not cached.
   */
  public Logger getLogger() {
    return _configService.getUserLogger();
  }

  public DataSource getDataSource() {
    return _dataSource;
  }

  IDictionary getDictionary() {
    return _dictionary;
  }

  public RessourceManager getRessouceMgr() {
    return _ressouceMgr;
  }

  public PdfFontService getPdfFontService() {
    return (_pdfFontService);
  }

  @Override
  public void close() {
    
    // Repeated calls return here. _closed is set before the interrupt, so the worker loop also
    // stops if it misses the interrupt.
    if (_closed) {
      return;
    }
    getLogger().debug("REPORTS module is shutting down");
    _closed = true;
    _active = false;
    if (_worker != null) {
      _worker.interrupt();
    }

  }

  /**
   * Closes each non-null resource in turn and swallows its exception, so one failure does not stop
   * the rest. A null or empty more is accepted.
   */
  public static void close(AutoCloseable closeable, AutoCloseable... more) {
    if (closeable != null) {
      try {
        closeable.close();

      } catch (Exception e) {
        // Nothing we can do about it.
      }
    }
    if (more != null && more.length != 0) {
      for (AutoCloseable it : more) {
        if (it != null) {
          try {
            it.close();

          } catch (Exception e) {
            // Nothing we can do about it.
          }
        }
      }
    }
  }

  public ITrackingService getTrackingService() {
	return _trackingService;
  }

}
