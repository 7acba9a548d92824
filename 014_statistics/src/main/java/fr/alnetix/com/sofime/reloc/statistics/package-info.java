/**
 * Declares the statistics module to the activation framework. It names StatisticsActivator as the
 * activator, requires a DataSource, client directory, expatriate service and expat document
 * service, and provides IStatisticsService. These match the four services the activator fetches
 * from its context and the type it registers.
 */
@ActivationServices(serviceActivator = StatisticsActivator.class, configuration = @Configuration, require = {@RequireService(type = DataSource.class),
        @RequireService(type = IClientDirectory.class), @RequireService(type = IExpatriateService.class),
        @RequireService(type = IExpatDocumentService.class)}, provide = @ProvideService(type = IStatisticsService.class))
package fr.alnetix.com.sofime.reloc.statistics;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.statistics.IStatisticsService;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
