package fr.alnetix.com.sofime.reloc.statistics;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateService;
import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.statistics.IStatisticsService;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The base class builds StatisticsActivator. The lookup lets it reach that class's package-private
 * constructor.
 */
public class AnnotationActivator extends
		fr.alnetix.viewshell.activation.AnnotationActivator<StatisticsActivator> implements BundleActivator {
	public AnnotationActivator() {
		super(StatisticsActivator.class, MethodHandles.lookup());

		// Class literals are never null, so these checks cannot fail. They only make this class
		// reference the service types.
		Objects.requireNonNull(IExpatDocumentService.class);
		Objects.requireNonNull(IExpatriateService.class);
		Objects.requireNonNull(IClientDirectory.class);
		Objects.requireNonNull(IStatisticsService.class);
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
