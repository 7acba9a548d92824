package fr.alnetix.com.sofime.reloc.tracking;

import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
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
 * Activator
 * 
 */
public final class TrackingActivator implements IServiceActivator {

	/**
	 * A comparator which can be used to compare 'alphabetical' String values
	 */

	public static final Collator COMPARATOR = Collator.getInstance(Locale.FRENCH);
	
	static {
		COMPARATOR.setStrength(Collator.PRIMARY);
	}

	private final Version _version;
	private final IServiceContext _context;
	private final IConfigService _cs;
	private final ILocaleService _localeService;
	private final IDictionary _dictionary;
	
	private final DataSource _ds;
	

	TrackingActivator(IServiceContext context) {
		_context = context;
		_version = _context.getBundleContext().getBundle().getVersion();

		// Config service
		_cs = _context.getService(IConfigService.class);
		
		_ds = _context.getService(_context.getDeclaredService(DataSource.class));

		// Locale service
		_localeService = _context.getService(ILocaleService.class);

		// Activator dictionary
		_dictionary = _context.getDictionary("tracking");
		
			
		final ITrackingService trackingService = new TrackingService(this);
		_context.register(ITrackingService.class, trackingService);
		
	}

	public ILocaleService getLocaleService() {
		return _localeService;
	}


	@Override
	public void close() {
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
	
	public Connection connect() throws SQLException {
		return _ds.getConnection();
	}
	
	public Logger getLogger() {
		return _cs.getUserLogger();
	}
}
