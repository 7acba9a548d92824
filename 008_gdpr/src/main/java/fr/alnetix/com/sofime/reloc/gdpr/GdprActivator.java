/*
 * Builds and publishes the GDPR service when the module starts. The constructor takes the
 * configuration, data source and locale services and the gdpr dictionary from the service context.
 * It then creates a GdprService around itself and registers it under IGdprService. That service
 * and its message cache reach the database and logger back through this activator's getters, so
 * every field must be set before the service is constructed.
 */
package fr.alnetix.com.sofime.reloc.gdpr;

import fr.alnetix.com.sofime.reloc.api.gdpr.IGdprService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.Locale;

import javax.sql.DataSource;

import org.osgi.framework.Version;
import org.slf4j.Logger;

/**
 * Gdpr service activator
 */
public final class GdprActivator implements IServiceActivator {

	/** Francais comparator */
	public static final Collator COMPARATOR;

	static {
		// Primary strength compares base letters only, so accents and case are ignored: "é" and
		// "E" compare as equal.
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

	/**
	 * Create from factory
	 * 
	 * @param context context
	 */
	GdprActivator(final IServiceContext context) {

		_context = context;
		_version = context.getBundleContext().getBundle().getVersion();

		_cs = context.getService(IConfigService.class);
		// The data source is resolved from the context's declared DataSource entry, not fetched by
		// class like the other services.
		_ds = context.getService(context.getDeclaredService(DataSource.class));

		_localeService = context.getService(ILocaleService.class);

		_dictionary = context.getDictionary("gdpr");

		// create the service
		IGdprService libraryDocumentsService = new GdprService(this);

		// register service in the registry
		context.register(IGdprService.class, libraryDocumentsService);
	}

	/** @return the currently registered locale service */
	public ILocaleService getLocaleService() {
		return _localeService;
	}

	/** @return the _version */
	public Version getVersion() {
		return _version;
	}

	/**
	 * @return the ConfigService
	 */
	public IConfigService getConfigService() {
		return _cs;
	}

	/**
	 * @return the DataSource
	 */
	public DataSource getDataSource() {
		return _ds;
	}
	/**
	 * Opens a new connection on each call, and the caller must close it.
	 */
	public Connection connect() throws SQLException {
		return _ds.getConnection();
	}

	/**
	 * @see IServiceActivator#close()
	 */
	@Override
	public void close() {
	}

	public Logger getLogger() {
		return _cs.getUserLogger();
	}
}
