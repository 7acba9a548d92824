package fr.alnetix.com.sofime.reloc.status.services;

import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.status.StatusActivator;
import fr.alnetix.com.sofime.reloc.status.services.fields.IStatusField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusDateField;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Object to report discovery data
 */
public class Discovery extends AbstractStatus {

    public static final String SERVICE_CODE = "discovery";

    private final StatusActivator _activator;
    /**
     * The name must match the selected column dt_discovery.
     */
    List<IStatusField> _fieldsList = Arrays.asList(new StatusDateField("dt_discovery"));

    /**
     * Constructor
     *
     * @param activator The activator object
     */
    public Discovery(final StatusActivator activator) {

        // No navigation target, so the report's navigation is null.
        super(activator, Discovery.SERVICE_CODE, null);

        _activator = activator;
    }

    /**
     * @see fr.alnetix.com.sofime.reloc.status.services.AbstractStatus#getCode()
     */
    @Override
    public String getCode() {

        // Same value as passed to super, so the title key and contact query are unchanged.
        return Discovery.SERVICE_CODE;
    }

    /**
     * Returns a list object containing the relevant fields
     *
     * @param ticket The caller ticket
     * @param id The expat id
     * @return A list object containing the relevant fields
     * @throws FetchException If a fetch error occurs
     */
    @Override
    public List<IStatusMessage> getStatus(final ITicket ticket, final Locale locale, final Integer id)
            throws FetchException {

        final IUser user = ticket.getAuthenticatedUser();
        final StringBuilder sql = new StringBuilder(512);
        // Reads only from expat, so an unknown id yields one empty message.
        sql.append("SELECT").append(" ex.id, ex.dt_discovery ").append(" FROM expat ex ");

        sql.append(" WHERE  ex.id=?");// PARAM

        return fetchData(locale, user, sql, _activator, _fieldsList, id);
    }
}
