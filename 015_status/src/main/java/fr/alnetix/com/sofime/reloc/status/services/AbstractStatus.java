/*
 * Shared base for the per-service status objects. A subclass supplies its service code, an
 * optional navigation target, and the SQL and fields used by getStatus; this class turns those
 * into a report. getStatusReport resolves the title and navigation text from the dictionary, then
 * calls the subclass getStatus, which in the shown subclasses delegates to fetchData. Finally it
 * runs a contact query keyed by service code and expat id. Database access goes through the
 * activator's data source, and SQL failures surface as FetchException.
 */
package fr.alnetix.com.sofime.reloc.status.services;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.status.IStatus;
import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.api.status.IStatusNavigation;
import fr.alnetix.com.sofime.reloc.api.status.IStatusReport;
import fr.alnetix.com.sofime.reloc.status.StatusActivator;
import fr.alnetix.com.sofime.reloc.status.StatusNavigation;
import fr.alnetix.com.sofime.reloc.status.StatusReport;
import fr.alnetix.com.sofime.reloc.status.services.fields.IStatusField;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.locale.IDictionary;
import fr.alnetix.viewshell.api.locale.ILocaleService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractStatus implements IStatus {

    private final StatusActivator _activator;

    /**
     * Serves as the dictionary key for the title and as the service_code bound in the contact
     * query. getTitle reads this field directly while getContact calls getCode(), so an override
     * of getCode changes only the contact lookup.
     */
    private final String _code;

    private final StatusNavigation _navigation;

    /**
     * @param activator The activator object
     * @param serviceCode The service code, also used as the title key
     * @param navigation The navigation target, may be null
     */
    public AbstractStatus(final StatusActivator activator, final String serviceCode, final StatusNavigation navigation) {

        _activator = activator;
        _code = serviceCode;
        _navigation = navigation;
    }

    /**
     * {@inheritDoc}
     */
    public String getTitle(final Locale locale) {

        final IDictionary dict = _activator.getDictionnary();
        final ILocaleService localeService = _activator.getLocaleService();
        // The code is the dictionary key: code "bank" reads the "bank" entry of the status
        // dictionary.
        return localeService.getText(locale, dict, _code);

    }

    /**
     * @param locale The locale to translate into
     *
     * @return the localized navigation text
     */
    public String getNavigationMessage(final Locale locale) {

        final IDictionary dict = _activator.getDictionnary();
        final ILocaleService localeService = _activator.getLocaleService();

        // Every service uses the same "nav_text" key, so this text does not vary by service.
        return localeService.getText(locale, dict, "nav_text");
    }

    public String getCode() {

        return _code;
    }

    /**
     * Runs the query with the expat id as its only parameter and builds one message per field; when no row is
     * found, the fields produce their empty messages.
     *
     * @throws FetchException If a fetch error occurs
     */
    static List<IStatusMessage> fetchData(final Locale locale, final IUser user, final StringBuilder sql,
            final StatusActivator activator, final List<IStatusField> fieldsList, final Integer id)
            throws FetchException {

        final List<IStatusMessage> list = new ArrayList<>();
        final IDictionary dict = activator.getDictionnary();
        final ILocaleService localeService = activator.getLocaleService();

        try (final Connection conn = activator.getDataSource().getConnection()) {

            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql.toString())) {
                // The query must take the expat id as its only placeholder; a null id throws
                // NullPointerException on unboxing.
                stmt.setInt(1, id);

                try (final ResultSet rset = stmt.executeQuery()) {

                    // Only the first row is read, and extra rows produced by joins are ignored.
                    // With no row, each field still yields a message through its no-result
                    // overload, so the list has one entry per field in both cases.
                    if (rset.next())

                        for (final IStatusField field : fieldsList)
                            list.add(field.getMessage(localeService, dict, locale, rset));
                    else
                        for (final IStatusField field : fieldsList)
                            list.add(field.getMessage(localeService, dict, locale));

                }
            }
        } catch (final SQLException sqlException) {
            // The SQLException is kept as the cause, and any messages built so far are discarded.
            throw new FetchException("Cannot fetch status data, due to " + sqlException, sqlException);
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    public String getContact(final ITicket ticket, final Integer id) throws FetchException {

        // Finds the contact mail on the expat's visit tied to this service; parameter 1 is the
        // service code and parameter 2 is the expat id.
        final String sql = "SELECT\n" +
        "ex.id, ev.contact_mail\n" +
        "FROM expat ex\n" +
        "JOIN expat_visit ev ON ex.id=ev.ref_expat\n" +
        "JOIN expat_service es ON ev.ref_service=es.id\n" +
        "JOIN service  ON es.ref_service=service.id and service.service_code=?\n" +
        "WHERE ex.id=?";

        try (final Connection conn = _activator.getDataSource().getConnection()) {

            try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
                stmt.setString(1, getCode());
                stmt.setInt(2, id);

                try (final ResultSet rset = stmt.executeQuery()) {

                    // With several matching visits only the first row's mail is used; a SQL NULL
                    // comes back as null.
                    if (rset.next())
                        return rset.getString("contact_mail");
                }
            }
        } catch (final SQLException sqlException) {
            throw new FetchException(
                    String.format("Cannot fetch contact for status service '%s', due to %s", getCode(),
                            sqlException.getMessage()),
                    sqlException);
        }
        // When no visit matches, the result is an empty string rather than null.
        return "";

    }

    /**
     * @see fr.alnetix.com.sofime.reloc.api.status.IStatus#getNavigation()
     */
    public IStatusNavigation getNavigation() {

        return _navigation;
    }

    /**
     * @param ticket The caller ticket
     * @param locale The locale to translate into
     * @param id The expat id
     * @return the status report
     * @throws FetchException If a fetch error occurs
     */
    public IStatusReport getStatusReport(final ITicket ticket, final Locale locale, final Integer id) throws FetchException {

        // Arguments are evaluated left to right, so a FetchException from getStatus stops the call
        // before the contact query runs.
        return new StatusReport(getTitle(locale), getNavigationMessage(locale), getCode(),
                getStatus(ticket, locale, id), getContact(ticket, id), getNavigation());
    }
}
