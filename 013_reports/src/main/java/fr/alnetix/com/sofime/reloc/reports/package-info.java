/**
 * Declares how this package is activated: ReportServiceActivator starts with a configuration,
 * requires a DataSource and an ITrackingService, provides an IReportService, and uses the
 * dictionary named "reports".
 */
@ActivationServices(serviceActivator = ReportServiceActivator.class, configuration = @Configuration, require = {@RequireService(type = DataSource.class),
        @RequireService(type = ITrackingService.class)}, provide = @ProvideService(type = IReportService.class), dictionary = @Dictionary(name = "reports"))
package fr.alnetix.com.sofime.reloc.reports;

import fr.alnetix.com.sofime.reloc.api.reports.IReportService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.Dictionary;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
