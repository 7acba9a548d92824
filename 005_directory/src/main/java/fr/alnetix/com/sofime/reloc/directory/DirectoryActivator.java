/*
 * Wires the directory module into the service context at construction and then serves as the
 * shared hub for the directories it creates. The constructor fetches the config, data source,
 * locale service and the "directory" dictionary. It builds one client directory and hands it to
 * the staff and expat directories, then registers all three, two authentication services and the
 * Forgot endpoint. Those directories call back into this object for connections, loggers, locale
 * and template lookups. Password-reset requests try the staff directory first and the expat
 * directory second.
 */
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.com.sofime.reloc.directory.selfcare.Forgot;
import fr.alnetix.com.sofime.reloc.directory.selfcare.IPasswordReset;
import fr.alnetix.viewshell.api.activation.IRankedService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.fs.IPath;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;
import fr.alnetix.viewshell.api.themes.ITemplatePackage;
import fr.alnetix.viewshell.api.themes.ITemplateSystem;
import fr.alnetix.viewshell.api.themes.IThemeService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.osgi.framework.Version;
import org.slf4j.Logger;

public final class DirectoryActivator implements IServiceActivator, IPasswordReset {

    /**
     * Shared French collator at primary strength, so comparisons ignore case and accents: "École"
     * and "ecole" compare equal.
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
    private final StaffDirectory _staffDirectory;
    private final ExpatDirectory _expatDirectory;

    DirectoryActivator(IServiceContext context) {
        _context = context;
        _version = context.getBundleContext().getBundle().getVersion();
        _cs = context.getService(IConfigService.class);
        _ds = (DataSource) context.getService(context.getDeclaredService(DataSource.class));
        _localeService = context.getService(ILocaleService.class);
        _dictionary = context.getDictionary("directory"); //$NON-NLS-1$

        // Created first because both the staff and expat constructors take it, so the three
        // directories share one client directory instance.
        final ClientDirectory clientDirectory = new ClientDirectory(this);
        context.register(IClientDirectory.class, clientDirectory);

        _staffDirectory = new StaffDirectory(this, clientDirectory);
        context.register(IStaffDirectory.class, _staffDirectory);

        // Define the authn service for staff
        context.register(context.defineService(IAuthnService.class).with("table", "staff"), _staffDirectory, 200); //$NON-NLS-1$ //$NON-NLS-2$

        _expatDirectory = new ExpatDirectory(this, clientDirectory);
        context.register(IExpatDirectory.class, _expatDirectory);

        // Define the authn service for expat
        context.register(context.defineService(IAuthnService.class).with("table", "expat"), _expatDirectory, 100); //$NON-NLS-1$ //$NON-NLS-2$

        context.register(IAddressableService.class, new Forgot(this));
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

    /**
     * Each call opens a new connection from the data source, and the caller owns it and must close
     * it.
     */
    public Connection connect() throws SQLException {
        return _ds.getConnection();
    }

    public Logger getUserLogger() {
        return _cs.getUserLogger();
    }

    public Logger getHttpLogger() {
        return _cs.getHttpLogger();
    }

    public ILocaleService getLocaleService() {
        return _localeService;
    }

    public IDictionary getDictionary() {
        return _dictionary;
    }

    public ITemplateSystem getTemplateSystem() {
        // Looked up on every call rather than cached, so the first entry of the current ranked
        // list is used, and null comes back when no template system is registered.
        final List<IRankedService<ITemplateSystem>> rankedServices = _context.getRankedServices(_context.getDeclaredService(ITemplateSystem.class));
        return rankedServices.isEmpty() ? null : rankedServices.get(0).getService();

    }

    public IThemeService getThemeService() {
        final List<IRankedService<IThemeService>> rankedServices = _context.getRankedServices(_context.getDeclaredService(IThemeService.class));
        return rankedServices.isEmpty() ? null : rankedServices.get(0).getService();
    }

    public ITemplatePackage getTemplatePackage() {
        final ITemplateSystem templateSystem = getTemplateSystem();
        return templateSystem != null ? templateSystem.getTemplatePackage("relocation") : null; //$NON-NLS-1$
    }

    public IPath getTemplatePackagePath() {
        final IThemeService themeService = getThemeService();
        final ITemplateSystem templateSystem = getTemplateSystem();
        if (themeService == null || templateSystem == null) {
            return null;
        }

        // A template system named "basic", for example, gives the path "/basic/relocation" inside
        // the theme file system.
        return themeService.getThemeFileSystem().getPath(new StringBuilder().append('/').append(templateSystem.getName()) //
                .append('/').append("relocation").toString()); //$NON-NLS-1$
    }

    @Override
    public boolean initiatePasswordReset(String email) {
        // The || short-circuits: the expat directory is asked only when the staff directory
        // returns false, so an address known to both gets only a staff reset.
        return _staffDirectory.initiatePasswordReset(email) || _expatDirectory.initiatePasswordReset(email);
    }

    @Override
    public boolean validatePasswordReset(String email, String nonce) {
        // Uses the same order as initiation: a nonce accepted by the staff directory ends the
        // check, and otherwise the expat directory decides.
        return _staffDirectory.validatePasswordReset(email, nonce) || _expatDirectory.validatePasswordReset(email, nonce);
    }

    public void close() {
    }
}
