/**
 * Declares the bundle activation: FileCacheServiceActivator runs only once IConfigService and
 * IImageProcessor are available, since the FileCache constructor fetches both from the context,
 * and the bundle then provides IFileCache.
 */
@ActivationServices(serviceActivator = FileCacheServiceActivator.class, configuration = @Configuration, require = {@RequireService(type = IConfigService.class),
        @RequireService(type = IImageProcessor.class)}, provide = @ProvideService(type = IFileCache.class))
package fr.alnetix.com.sofime.reloc.filecache;

import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.api.io.IFileCache;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.config.IConfigService;
