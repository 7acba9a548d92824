package fr.alnetix.com.sofime.reloc.status.services;

import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.status.StatusActivator;
import fr.alnetix.com.sofime.reloc.status.StatusNavigation;
import fr.alnetix.com.sofime.reloc.status.services.fields.IStatusField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusDateField;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Object to report departure data
 */
public class Departure extends AbstractStatus {

    public static final String SERVICE_CODE = "departure";
    private final StatusActivator _activator;
    /**
     * Names must match the selected columns, and their order sets the message order.
     */
    List<IStatusField> _fieldsList = Arrays.asList(new StatusDateField("dt_pre_edl"), new StatusDateField("dt_edl"));

    /**
     * Constructor
     *
     * @param activator The activator object
     */
    public Departure(final StatusActivator activator) {

        // Navigation target is "expatDocs/browse/isMoving".
        super(activator, Departure.SERVICE_CODE, new StatusNavigation("expatDocs", "browse", "isMoving"));

        _activator = activator;
    }

    /**
     * @see fr.alnetix.com.sofime.reloc.status.services.AbstractStatus#getCode()
     */
    @Override
    public String getCode() {

        // Same value as passed to super, so the title key and contact query are unchanged.
        return Departure.SERVICE_CODE;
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
        // Reads only from expat, so a row exists whenever the id does. An unknown id yields the
        // empty messages.
        sql.append("SELECT").append(" ex.id, ex.dt_pre_edl, ex.dt_edl ").append(" FROM expat ex ");

        sql.append(" WHERE  ex.id=?");// PARAM

        return fetchData(locale, user, sql, _activator, _fieldsList, id);
    }
}
