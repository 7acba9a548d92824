/*
 * Central context for the application services. The activation framework builds it with an
 * IServiceContext; it then collects the configuration, tracking and data source services and
 * creates one shared Jackson mapper. Next it builds and registers each service implementation,
 * passing itself so they can reach these shared resources through its getters. Directory services
 * are not held: they are looked up again on every call, so they can come and go at runtime. A
 * French primary-strength collator and a locale helper are offered as static utilities, and a
 * volatile flag records closing for other threads.
 */
package fr.alnetix.com.sofime.reloc.app;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.legal.ILegalService;
import fr.alnetix.com.sofime.reloc.api.location.ILocationService;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.com.sofime.reloc.api.validation.IValidationService;
import fr.alnetix.com.sofime.reloc.app.expatriate.ExpatriateService;
import fr.alnetix.com.sofime.reloc.app.legal.LegalService;
import fr.alnetix.com.sofime.reloc.app.location.LocationService;
import fr.alnetix.com.sofime.reloc.app.schema.ConstraintSweeper;
import fr.alnetix.com.sofime.reloc.app.staff.StaffService;
import fr.alnetix.com.sofime.reloc.app.supplier.SupplierService;
import fr.alnetix.com.sofime.reloc.app.survey.SurveyService;
import fr.alnetix.com.sofime.reloc.app.validation.ValidationService;
import fr.alnetix.viewshell.api.activation.IRankedService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;

import java.text.Collator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;

public final class AppActivator implements IServiceActivator {

  /**
   * French collator comparing at primary strength.
   */
  public static final Collator COMPARATOR;

  static {
    // At PRIMARY strength only base letters count, so case and accents are ignored: "Été" and
    // "ete" compare equal. Records such as AgencyPayer rely on this when they sort by name.
    Collator collator = Collator.getInstance(Locale.FRENCH);
    collator.setStrength(Collator.PRIMARY);
    COMPARATOR = collator;
  }

  /**
   * @param locale Locale identifier in form <code>xx_XX</code>.
   * @return An interned predefined Locale instance.
   * @throws NullPointerException When locale argument is null.
   * @throws IllegalArgumentException When no constant is declared for specified
   *   <code>locale</code>.
   */
  public static Locale toCachedLocale(String locale) {
    // Only two exact identifiers are known: "fr_FR" gives Locale.FRANCE and "en_GB" gives
    // Locale.UK. Variants such as "fr" or "fr-FR" fall to the default branch and throw.
    switch (Objects.requireNonNull(locale, "locale")) {
    case "fr_FR":
      return Locale.FRANCE;
    case "en_GB":
      return Locale.UK;
    default:
      throw new IllegalArgumentException("locale: " + locale);
    }
  }

  private final IConfigService _cs;
  private final DataSource _ds;
  private final ObjectMapper _sharedJsonMapper;
  private final LocationService _locationService;
  private final SupplierService _supplierService;
  private final ExpatriateService _expatService;
  private final ITrackingService _trackingService;
  private final IServiceContext _serviceContext;
  /**
   * Volatile so that a close() made on one thread is seen by isClosed() on any other thread
   * without locking.
   */
  private volatile boolean _closed;

  AppActivator(IServiceContext context) {
    _serviceContext = context;
    _cs = context.getService(IConfigService.class);
    _trackingService = context.getService(ITrackingService.class);

    _ds = context.getService(context.getDeclaredService(DataSource.class));
    _sharedJsonMapper = new ObjectMapper();
    _closed = false;

    // Services receive this while the constructor is still running. _supplierService and
    // _locationService are assigned only on their own register lines, so their getters return null
    // to any service constructor that runs before those lines.
    _expatService = new ExpatriateService(this);
    context.register(IExpatriateService.class, _expatService);
    context.register(IStaffService.class, new StaffService(this));
    context.register(ISurveyService.class, new SurveyService(this));
    context.register(ISupplierService.class, _supplierService = new SupplierService(this));
    context.register(ILocationService.class, _locationService = new LocationService(this));
    context.register(ILegalService.class, new LegalService(this));
    context.register(IValidationService.class, new ValidationService());

    // Started last, once every field is set and every service is registered.
    new ConstraintSweeper(this).asyncSweep();
  }

  public Logger getLogger() {
    // Fetched from the config service on each call, not cached here.
    return _cs.getUserLogger();
  }

  public DataSource getDataSource() {
    return _ds;
  }

  public IConfigService getConfigService() {
    return _cs;
  }

  public ObjectMapper getSharedJsonMapper() {
    return _sharedJsonMapper;
  }

  /**
   * @return The first available client directory service. The "best" service is determined by 
   *  ranking value.
   */
  public IClientDirectory getClientDirectory() {
    List<IRankedService<IClientDirectory>> rankedServices = _serviceContext.getRankedServices(IClientDirectory.class);
    // Index 0 is taken as the best-ranked service. With no directory available the result is null,
    // which callers must handle because the package declares this directory optional.
    return rankedServices.isEmpty() ? null: rankedServices.get(0).getService();
  }

  /**
   * @return The first available expatriate directory service. The "best" service is determined by 
   *  ranking value.
   */
  public IExpatDirectory getExpatDirectory() {
    List<IRankedService<IExpatDirectory>> rankedServices = _serviceContext.getRankedServices(IExpatDirectory.class);
    // Same rule as getClientDirectory: null when none is available, otherwise the first ranked
    // entry.
    return rankedServices.isEmpty() ? null: rankedServices.get(0).getService();
  }

  /**
   * @return The first available staff directory service. The "best" service is determined by 
   *  ranking value.
   */
  public IStaffDirectory getStaffDirectory() {
    List<IRankedService<IStaffDirectory>> rankedServices = _serviceContext.getRankedServices(IStaffDirectory.class);
    // Same rule as getClientDirectory: null when none is available, otherwise the first ranked
    // entry.
    return rankedServices.isEmpty() ? null: rankedServices.get(0).getService();
  }

  public LocationService getLocationService() {
    return _locationService;
  }

  public SupplierService getSupplierService() {
    return _supplierService;
  }

  public ExpatriateService getExpatService() {
    return _expatService;
  }

  public ITrackingService getTrackingService() {
    return _trackingService;
  }

  public boolean isClosed() {
    return _closed;
  }

  public void close() {
    // Only sets the flag; registered services and the data source are left as they are.
    _closed = true;
  }

}
