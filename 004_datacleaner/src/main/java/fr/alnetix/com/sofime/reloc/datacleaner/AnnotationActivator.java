package fr.alnetix.com.sofime.reloc.datacleaner;

import fr.alnetix.com.sofime.reloc.api.datacleaner.IDatacleanerService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The base class builds DatacleanerServiceActivator. The lookup lets it reach that class's package-private
 * constructor.
 */
public class AnnotationActivator extends
		fr.alnetix.viewshell.activation.AnnotationActivator<DatacleanerServiceActivator> implements BundleActivator {
	public AnnotationActivator() {
		super(DatacleanerServiceActivator.class, MethodHandles.lookup());

		// Class literals are never null, so these checks cannot fail. They only make this class
		// reference the service types.
		Objects.requireNonNull(IDatacleanerService.class);
		Objects.requireNonNull(ITrackingService.class);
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
