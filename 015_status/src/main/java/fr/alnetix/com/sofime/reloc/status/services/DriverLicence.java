/*
 * Reports the licence-swap date of one expat as a status. getStatus builds a query on the expat
 * row and hands it, with the date field list and the expat id, to the inherited fetchData. The
 * constructor registers the service code and a navigation target with the parent, then keeps the
 * activator for later queries.
 */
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

public class DriverLicence extends AbstractStatus {

	public static final String SERVICE_CODE = "licence_swap";

	/**
	 * Its one field name matches the date column selected by the query in getStatus.
	 */
	List<IStatusField> _fieldsList = Arrays.asList(new StatusDateField(
			"dt_licence_swap_file_send"));

	public DriverLicence(StatusActivator activator) {
		super(activator, SERVICE_CODE, new StatusNavigation("expatDocs",
				"browse", "isAdmin"));
		_activator = activator;
	}

	private final StatusActivator _activator;

	@Override
	public String getCode() {
		return SERVICE_CODE;
	}

	@Override
	public List<IStatusMessage> getStatus(final ITicket ticket,
			final Locale locale, final Integer expat) throws FetchException {
		final IUser user = ticket.getAuthenticatedUser();

		final StringBuilder sql = new StringBuilder(512);

		sql.append("SELECT")
				.append(" ex.id, ex.dt_licence_swap_file_send ")
				.append(" FROM expat ex ");

		sql.append(" WHERE  ex.id=?");

		return fetchData(locale, user, sql, _activator, _fieldsList, expat);
	}

}
