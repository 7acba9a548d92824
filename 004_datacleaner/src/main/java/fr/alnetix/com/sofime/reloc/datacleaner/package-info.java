/**
 * Declares, through the viewshell activation annotations, that DatacleanerServiceActivator
 * activates this package with a configuration. It also requires a DataSource and an
 * ITrackingService, provides IDatacleanerService, and names its dictionary datacleaner.
 */
@ActivationServices(serviceActivator = DatacleanerServiceActivator.class, configuration = @Configuration, require = {@RequireService(type = DataSource.class),
        @RequireService(type = ITrackingService.class)}, provide = @ProvideService(type = IDatacleanerService.class), dictionary = @Dictionary(name = "datacleaner"))
package fr.alnetix.com.sofime.reloc.datacleaner;

import fr.alnetix.com.sofime.reloc.api.datacleaner.IDatacleanerService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.Dictionary;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
