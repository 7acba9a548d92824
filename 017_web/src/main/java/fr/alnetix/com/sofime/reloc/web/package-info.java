/**
 * Declares the activation of this bundle: WebActivator is the activator, and "web" is the
 * dictionary name. It lists the services it consumes, where statistics, authentication, auto-mail
 * and legal are optional and the rest are required. Only a template system whose "name" property
 * is "ftl" is accepted. It offers addressable, filtering, route-selector and guard-predicate
 * services, plus three template functions, each given as its own implementation class. Because
 * authentication is optional, AuthFilter can receive no authentication services and then rejects
 * every guarded call. Every type named here is also referenced in the AnnotationActivator
 * constructor.
 */
@ActivationServices(serviceActivator = WebActivator.class, configuration = @Configuration, require = {@RequireService(type = IStaffDirectory.class),
        @RequireService(type = IExpatDirectory.class), @RequireService(type = IClientDirectory.class),
        @RequireService(type = IExpatriateService.class), @RequireService(type = ILocationService.class),
        @RequireService(type = IStaffService.class), @RequireService(type = IStatisticsService.class, optional = true),
        @RequireService(type = ISupplierService.class), @RequireService(type = ISurveyService.class),
        @RequireService(type = IAuthnService.class, optional = true), @RequireService(type = IThemeService.class),
        @RequireService(type = IExpatDocumentService.class), @RequireService(type = IGenericDocumentService.class),
        @RequireService(type = IStatusService.class), @RequireService(type = IVisitDocumentService.class),
        @RequireService(type = IAutoMailService.class, optional = true),
        @RequireService(type = ILegalService.class, optional = true), @RequireService(type = IGdprService.class),
        @RequireService(type = ITrackingService.class), @RequireService(type = IFileCache.class),
        @RequireService(type = IReportService.class),
        @RequireService(type = ITemplateSystem.class, filter = @ServiceFilter(key = "name", value = "ftl"))}, provide = {@ProvideService(type = IAddressableService.class),
        @ProvideService(type = IFilteringService.class), @ProvideService(type = IRouteSelector.class),
        @ProvideService(type = IGuardPredicate.class),
        @ProvideService(type = ITemplateFunction.class, implementation = {@Implementation(type = NextLocaleCodeFunction.class),
        @Implementation(type = NextLocaleNameFunction.class), @Implementation(type = UserNameFunction.class)})}, dictionary = @Dictionary(name = "web"))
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
import fr.alnetix.com.sofime.reloc.web.functions.NextLocaleCodeFunction;
import fr.alnetix.com.sofime.reloc.web.functions.NextLocaleNameFunction;
import fr.alnetix.com.sofime.reloc.web.functions.UserNameFunction;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.Dictionary;
import fr.alnetix.viewshell.api.activation.Implementation;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.activation.ServiceFilter;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.http.IFilteringService;
import fr.alnetix.viewshell.api.themes.ITemplateFunction;
import fr.alnetix.viewshell.api.themes.ITemplateSystem;
import fr.alnetix.viewshell.api.themes.IThemeService;
