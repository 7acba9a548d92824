/*
 * Serves as the bundle entry point for annotation-driven activation, handing start and stop to the
 * generic viewshell AnnotationActivator base class, which is parameterised with WebActivator. The
 * constructor passes the base class a method-handle lookup created here, then names each service
 * interface that the package annotation requires or provides. start and stop add nothing of their
 * own: each delegates straight to the base class with the same context.
 */
package fr.alnetix.com.sofime.reloc.web;

import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.api.io.IFileCache;
import fr.alnetix.com.sofime.reloc.api.legal.ILegalService;
import fr.alnetix.com.sofime.reloc.api.location.ILocationService;
import fr.alnetix.com.sofime.reloc.api.reports.IReportService;
import fr.alnetix.com.sofime.reloc.api.route.IGuardPredicate;
import fr.alnetix.com.sofime.reloc.api.route.IRouteSelector;
import fr.alnetix.com.sofime.reloc.api.staff.IStaffService;
import fr.alnetix.com.sofime.reloc.api.statistics.IStatisticsService;
import fr.alnetix.com.sofime.reloc.api.status.IStatusService;
import fr.alnetix.com.sofime.reloc.api.supplier.ISupplierService;
import fr.alnetix.com.sofime.reloc.api.survey.ISurveyService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IFilteringService;
import fr.alnetix.viewshell.api.themes.ITemplateFunction;
import fr.alnetix.viewshell.api.themes.ITemplateSystem;
import fr.alnetix.viewshell.api.themes.IThemeService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * This bundle activator is used with "annotated" activation, driven by
 * the {@link WebActivator} class.
 */
public class AnnotationActivator extends
				fr.alnetix.viewshell.activation.AnnotationActivator<WebActivator> implements BundleActivator {

	public AnnotationActivator() {
		// MethodHandles.lookup() creates a lookup with this class's access rights, so the base
		// class can reach members of WebActivator that this package can see.
		super(WebActivator.class, MethodHandles.lookup());
		// References to every service type used by the activation
		Objects.requireNonNull(IAutoMailService.class);
		Objects.requireNonNull(IExpatDocumentService.class);
		Objects.requireNonNull(IGenericDocumentService.class);
		Objects.requireNonNull(IVisitDocumentService.class);
		Objects.requireNonNull(IExpatriateService.class);
		Objects.requireNonNull(IGdprService.class);
		Objects.requireNonNull(IClientDirectory.class);
		Objects.requireNonNull(IExpatDirectory.class);
		Objects.requireNonNull(IStaffDirectory.class);
		Objects.requireNonNull(IFileCache.class);
		Objects.requireNonNull(ILegalService.class);
		Objects.requireNonNull(ILocationService.class);
		Objects.requireNonNull(IReportService.class);
		Objects.requireNonNull(IGuardPredicate.class);
		Objects.requireNonNull(IRouteSelector.class);
		Objects.requireNonNull(IStaffService.class);
		Objects.requireNonNull(IStatisticsService.class);
		Objects.requireNonNull(IStatusService.class);
		Objects.requireNonNull(ISupplierService.class);
		Objects.requireNonNull(ISurveyService.class);
		Objects.requireNonNull(ITrackingService.class);
		Objects.requireNonNull(IAuthnService.class);
		Objects.requireNonNull(IAddressableService.class);
		Objects.requireNonNull(IFilteringService.class);
		Objects.requireNonNull(ITemplateFunction.class);
		Objects.requireNonNull(ITemplateSystem.class);
		Objects.requireNonNull(IThemeService.class);
	}

	@Override
	public void start(BundleContext context) throws Exception {
		// The base class performs the whole activation using the lookup and types set up in the
		// constructor.
		super.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Deactivation is left entirely to the base class, in the same way as start.
		super.stop(context);
	}

}
