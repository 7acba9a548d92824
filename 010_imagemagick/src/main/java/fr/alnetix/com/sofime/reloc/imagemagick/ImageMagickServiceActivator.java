/*
 * Builds one ImageMagick processor from the service context and registers it as the
 * IImageProcessor service; close releases nothing.
 */
package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;

final public class ImageMagickServiceActivator implements IServiceActivator {
	
	ImageMagickServiceActivator(final IServiceContext context) {

		// The ImageMagick constructor already locates the commands and listens for preference
		// changes before registration.
		context.register(IImageProcessor.class, new ImageMagick( context ));
	}

	@Override
	public void close() {
	}
	
}
