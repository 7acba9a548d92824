/*
 * Builds the services of the documents bundle from the service context. The constructor gets
 * configuration, the data source, tracking and locale services, and then creates and registers the
 * generic, expat and visit document services, passing itself to each. Those services read their
 * configuration, data source, logger and JSON mapper back through this activator.
 */
package fr.alnetix.com.sofime.reloc.documents;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocumentService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.fs.IMediaType;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Locale;

import javax.sql.DataSource;

import org.osgi.framework.Version;
import org.slf4j.Logger;

public final class DocumentsActivator implements IServiceActivator {
	/**
	 * French collator at PRIMARY strength, which compares base letters only, so accent and case
	 * differences count as equal.
	 */
	public static final Collator COMPARATOR;

	static {
		final Collator collator = Collator.getInstance(Locale.FRENCH);
		collator.setStrength(Collator.PRIMARY);
		COMPARATOR = collator;
	}

	private final Version _version;
	private final IServiceContext _context;
	private final IConfigService _cs;
	private final ILocaleService _localeService;
	private final IDictionary _dictionary;
	private final DataSource _ds;
	private final ObjectMapper _sharedJsonMapper;
	private final ITrackingService _trackingService;

	DocumentsActivator(final IServiceContext context) {
		_context = context;
		_version = context.getBundleContext().getBundle().getVersion();
		_cs = context.getService(IConfigService.class);
		// The data source is obtained through the declared-service lookup, not by type.
		_ds = context.getService(context.getDeclaredService(DataSource.class));
		_trackingService = context.getService(ITrackingService.class);

		_sharedJsonMapper = new ObjectMapper();

		_localeService = context.getService(ILocaleService.class);
		_dictionary = context.getDictionary("documents");

		// The services are created last because AbstractDocumentService's constructor calls
		// getConfigService, which must already be set.
		IGenericDocumentService genericDocumentService = new GenericDocumentsService(this, context);
		context.register(IGenericDocumentService.class, genericDocumentService);
		
		IExpatDocumentService expatDocumentsService = new ExpatDocumentsService(this, context);
		context.register(IExpatDocumentService.class, expatDocumentsService);
		
		IVisitDocumentService visitDocumentsService = new VisitDocumentsService(this, context);
		context.register(IVisitDocumentService.class, visitDocumentsService);
	}

	public Version getVersion() {
		return _version;
	}

	public IConfigService getConfigService() {
		return _cs;
	}

	public DataSource getDataSource() {
		return _ds;
	}

	public ObjectMapper getSharedJsonMapper() {
		return _sharedJsonMapper;
	}

	public Connection connect() throws SQLException {
		return _ds.getConnection();
	}

	public Logger getLogger() {
		// Logging uses the configuration service's user logger.
		return _cs.getUserLogger();
	}

	@Override
	public void close() {
	}

	/**
	 * Appends the extension that the configuration gives for the media type, for example "report"
	 * with a type mapped to pdf becomes "report.pdf".
	 */
	String addFileExtention(final String fileName, final IMediaType type) {
		return String.format("%s.%s", fileName, _cs.getFileExtension(type));
	}

	ITrackingService getTrackingService() {
		return _trackingService;
	}
}
