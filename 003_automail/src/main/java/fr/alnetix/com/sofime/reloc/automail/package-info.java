/**
 * Declares this package's activation: AutoMailActivator is the activator, a DataSource is
 * required, IAutoMailService is provided, and the configuration annotation is left at its
 * defaults.
 */
@ActivationServices(serviceActivator = AutoMailActivator.class, configuration = @Configuration, require = @RequireService(type = DataSource.class), provide = @ProvideService(type = IAutoMailService.class))
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
