/**
 * Names ImageMagickServiceActivator as this package's activator and declares that it requires
 * IConfigService, which the ImageMagick constructor fetches from its context, and provides
 * IImageProcessor, which that activator registers.
 */
@ActivationServices(serviceActivator = ImageMagickServiceActivator.class, configuration = @Configuration, require = @RequireService(type = IConfigService.class), provide = @ProvideService(type = IImageProcessor.class))
package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.config.IConfigService;
