/**
 * Declares to the activation framework that AppActivator builds this package's services. The data
 * source and tracking service are required, while the client, expatriate and staff directories are
 * optional, which is why AppActivator's directory getters can return null. The seven provided
 * types match the seven register calls in the AppActivator constructor, and AnnotationActivator
 * references the same twelve types, so all three places should be kept in step.
 */
@ActivationServices(serviceActivator = AppActivator.class, configuration = @Configuration, require = {@RequireService(type = DataSource.class),
        @RequireService(type = ITrackingService.class), @RequireService(type = IClientDirectory.class, optional = true),
        @RequireService(type = IExpatDirectory.class, optional = true),
        @RequireService(type = IStaffDirectory.class, optional = true)}, provide = {@ProvideService(type = IExpatriateService.class),
        @ProvideService(type = IStaffService.class), @ProvideService(type = ILegalService.class),
        @ProvideService(type = ILocationService.class), @ProvideService(type = ISupplierService.class),
        @ProvideService(type = ISurveyService.class), @ProvideService(type = IValidationService.class)})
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
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
