/*
 * Reports banking data for one expat under the code "bank". getStatus builds a query that joins
 * the expat to its bank service, the assigned supplier and that supplier's main contact, then
 * passes it with four fields to AbstractStatus.fetchData. The field names match the selected
 * columns and aliases: iban, dt_bank, bank_contact and bank_address.
 */
package fr.alnetix.com.sofime.reloc.status.services;

import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.status.StatusActivator;
import fr.alnetix.com.sofime.reloc.status.StatusNavigation;
import fr.alnetix.com.sofime.reloc.status.services.fields.IStatusField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusDateField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusStringField;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Object to report banking data
 */
public class Bank extends AbstractStatus {

    /**
     * Used both as the StatusService registry key and as the code passed to the base class.
     */
    public static final String SERVICE_CODE = "bank";

    private final StatusActivator _activator;

    /**
     * List order sets message order in the report, since fetchData adds one message per field in
     * this order.
     */
    List<IStatusField> _fieldsList = Arrays.asList(new StatusStringField("iban"), new StatusDateField("dt_bank"),
            new StatusStringField("bank_contact"), new StatusStringField("bank_address"));

    /**
     * Constructor
     *
     * @param activator The activator object
     */
    public Bank(final StatusActivator activator) {

        super(activator, Bank.SERVICE_CODE, new StatusNavigation("expatDocs", "browse", "isAdmin"));

        _activator = activator;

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
        // The inner join on service requires a bank service row; without one, fetchData returns
        // the empty messages. The supplier joins are LEFT JOINs, so a missing supplier gives null
        // address and contact. CONCAT_WS joins the three contact columns with ", ".
        sql.append("SELECT").append(" ex.id, ex.iban, ex.dt_bank, ")
                .append(" CONCAT_WS  (', ',  sc.cn, sc.tel,  sc.email) AS bank_contact, ")
                .append(" s.addres as bank_address").append(" FROM expat ex ")
                .append(" JOIN expat_service es ON es.ref_expat=ex.id")
                .append(" JOIN service ON es.ref_service=service.id AND service.service_code='bank' AND es.ref_service=service.id ")
                .append(" LEFT JOIN  supplier s ON s.id=es.ref_supplier")
                .append(" LEFT JOIN  supplier_contact sc ON sc.ref_supplier=es.ref_supplier and main_contact=1");

        // The single placeholder takes the expat id, bound by fetchData.
        sql.append(" WHERE  ex.id=?");// PARAM

        return fetchData(locale, user, sql, _activator, _fieldsList, id);

    }
}
