/**
 * Registers GeotagActivator as this package's service activator, with a configuration store and a
 * required DataSource.
 */
@ActivationServices(serviceActivator = GeotagActivator.class, configuration = @Configuration, require = @RequireService(type = DataSource.class))
package fr.alnetix.com.sofime.reloc.geotag;

import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
