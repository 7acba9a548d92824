/**
 * Registers PhotoActivator as this package's service activator with a default configuration, and
 * declares that it requires the config service, the image processor and a DataSource, which are
 * the services its constructor reads from the context.
 */
@ActivationServices(serviceActivator = PhotoActivator.class, configuration = @Configuration, require = {@RequireService(type = IConfigService.class),
        @RequireService(type = IImageProcessor.class), @RequireService(type = DataSource.class)})
package fr.alnetix.com.sofime.reloc.photo;

import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.config.IConfigService;

import javax.sql.DataSource;
