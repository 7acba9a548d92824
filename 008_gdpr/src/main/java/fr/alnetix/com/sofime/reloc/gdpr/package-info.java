/**
 * Declares the module's activation: GdprActivator is named as activator, a DataSource is required,
 * IGdprService is provided, and the gdpr dictionary is supplied, which the activator fetches by
 * the same name.
 */
@ActivationServices(serviceActivator = GdprActivator.class, configuration = @Configuration, require = @RequireService(type = DataSource.class), provide = @ProvideService(type = IGdprService.class), dictionary = @Dictionary(name = "gdpr"))
package fr.alnetix.com.sofime.reloc.gdpr;

import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.Dictionary;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
