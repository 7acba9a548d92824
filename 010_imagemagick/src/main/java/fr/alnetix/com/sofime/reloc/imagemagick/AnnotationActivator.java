package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.viewshell.api.config.IConfigService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The base class builds ImageMagickServiceActivator. The lookup lets it reach that class's package-private
 * constructor.
 */
public class AnnotationActivator extends
		fr.alnetix.viewshell.activation.AnnotationActivator<ImageMagickServiceActivator> implements BundleActivator {
	public AnnotationActivator() {
		super(ImageMagickServiceActivator.class, MethodHandles.lookup());

		// Class literals are never null, so these checks cannot fail. They only make this class
		// reference the service types.
		Objects.requireNonNull(IImageProcessor.class);
		Objects.requireNonNull(IConfigService.class);
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}
}
