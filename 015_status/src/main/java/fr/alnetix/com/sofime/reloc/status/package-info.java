/**
 * Declares the activator, its required DataSource and locale services, the IStatusService it
 * provides, and the "status" dictionary that the activator loads.
 */
@ActivationServices(serviceActivator = StatusActivator.class, configuration = @Configuration, require = {@RequireService(type = DataSource.class),
        @RequireService(type = ILocaleService.class)}, provide = @ProvideService(type = IStatusService.class), dictionary = @Dictionary(name = "status"))
package fr.alnetix.com.sofime.reloc.status;

import fr.alnetix.com.sofime.reloc.api.status.IStatusService;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.Dictionary;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import javax.sql.DataSource;
