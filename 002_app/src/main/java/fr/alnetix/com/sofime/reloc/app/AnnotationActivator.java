/*
 * Bundle activator for the application package. It hands AppActivator and a lookup object to the
 * shared viewshell annotation activator base, and passes start and stop to that base unchanged.
 * The constructor also names every service interface and the DataSource type that the package
 * declaration lists, so each of those types stays referenced from this class.
 */
package fr.alnetix.com.sofime.reloc.app;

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

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator class for classes annotated as @ActivationServices.
 */
public class AnnotationActivator extends fr.alnetix.viewshell.activation.AnnotationActivator<AppActivator>
    implements BundleActivator {

  public AnnotationActivator() {
    // A lookup made here carries this class's access to its own package, where the AppActivator
    // constructor is package-private.
    super(AppActivator.class, MethodHandles.lookup());

    /*
     * Keep explicit references to the required and provided service types.
     */
    Objects.requireNonNull(IExpatriateService.class);
    // A class literal is never null, so none of these calls can throw; their only effect is the
    // reference to each type.
    Objects.requireNonNull(IClientDirectory.class);
    Objects.requireNonNull(IExpatDirectory.class);
    Objects.requireNonNull(IStaffDirectory.class);
    Objects.requireNonNull(ILegalService.class);
    Objects.requireNonNull(ILocationService.class);
    Objects.requireNonNull(IStaffService.class);
    Objects.requireNonNull(ISupplierService.class);
    Objects.requireNonNull(ISurveyService.class);
    Objects.requireNonNull(ITrackingService.class);
    Objects.requireNonNull(IValidationService.class);
    Objects.requireNonNull(DataSource.class);
  }

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    super.stop(context);
  }

}
