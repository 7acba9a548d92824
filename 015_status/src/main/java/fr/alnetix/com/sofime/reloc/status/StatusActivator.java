/*
 * Wires the status module together. The constructor reads the bundle version and looks up the
 * config service, the data source and the locale service from the service context, along with the
 * "status" dictionary. It then builds a StatusService with itself and registers it as
 * IStatusService. The status classes call back through the getters for connections, the user
 * logger and localized text.
 */
package fr.alnetix.com.sofime.reloc.status;

import fr.alnetix.com.sofime.reloc.api.status.IStatusService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.text.Collator;
import java.util.Locale;

import javax.sql.DataSource;

import org.osgi.framework.Version;
import org.slf4j.Logger;

public final class StatusActivator implements IServiceActivator {

    /**
     * Comparator for strings, using the French locale
     */
    public static final Collator COMPARATOR = Collator.getInstance(Locale.FRENCH);
    static {
        // PRIMARY strength compares base letters only, so accent and case differences are ignored.
        COMPARATOR.setStrength(Collator.PRIMARY);
    }

    private final Version _version;
    private final IConfigService _cs;
    private final DataSource _ds;
    private final ILocaleService _localeService;
    private final IDictionary _dictionary;

    StatusActivator(final IServiceContext context) {

        _version = context.getBundleContext().getBundle().getVersion();

        _cs = context.getService(IConfigService.class);

        _ds = (DataSource) context.getService(context.getDeclaredService(DataSource.class));

        _localeService = context.getService(ILocaleService.class);

        _dictionary = context.getDictionary("status");

        // Creation and registration come last, so the StatusService built here sees every field
        // already assigned.
        final IStatusService statusService = new StatusService(this);
        context.register(IStatusService.class, statusService);
    }

    public DataSource getDataSource() {

        return _ds;
    }

    public Logger getLogger() {

        return _cs.getUserLogger();
    }

    public void close() {

    }

    /**
     * @return the dictionnary
     */
    public IDictionary getDictionnary() {

        return _dictionary;
    }

    /**
     * @return the localeService
     */
    public ILocaleService getLocaleService() {

        return _localeService;
    }

}
