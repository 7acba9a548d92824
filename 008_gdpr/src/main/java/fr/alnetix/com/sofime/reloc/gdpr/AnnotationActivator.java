package fr.alnetix.com.sofime.reloc.gdpr;

import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The base class builds GdprActivator. The lookup lets it reach that class's package-private
 * constructor.
 */
public class AnnotationActivator extends
		fr.alnetix.viewshell.activation.AnnotationActivator<GdprActivator> implements BundleActivator {
	public AnnotationActivator() {
		super(GdprActivator.class, MethodHandles.lookup());

		// Class literals are never null, so these checks cannot fail. They only make this class
		// reference the service types.
		Objects.requireNonNull(IGdprService.class);
		Objects.requireNonNull(DataSource.class);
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
