/*
 * Reports the same two social security numbers as the expat-level service, under its own service
 * code. getStatus selects sin_id and spouse_sin from the expat row and passes the query, the
 * string fields and the expat id to the inherited fetchData. Its navigation also points at the
 * health section.
 */
package fr.alnetix.com.sofime.reloc.status.services;

import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.status.StatusActivator;
import fr.alnetix.com.sofime.reloc.status.StatusNavigation;
import fr.alnetix.com.sofime.reloc.status.services.fields.IStatusField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusStringField;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FamilySocialSecurity extends AbstractStatus {

	public static final String SERVICE_CODE = "FamilySocialSec";

	/**
	 * These names must match the column names in getStatus, so a change to one side alone breaks
	 * the pairing.
	 */
	List<IStatusField> _fieldsList = Arrays.asList(new StatusStringField(
			"sin_id"), new StatusStringField("spouse_sin"));

	public FamilySocialSecurity(StatusActivator activator) {
		super(activator, SERVICE_CODE, new StatusNavigation("expatDocs",
				"browse", "isHealth"));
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
		// The authenticated user is passed on to fetchData together with the locale.
		final IUser user = ticket.getAuthenticatedUser();

		final StringBuilder sql = new StringBuilder(512);

		sql.append("SELECT").append(" ex.id, ex.sin_id, ex.spouse_sin ")
				.append(" FROM expat ex ");
		sql.append(" WHERE  ex.id=?");

		return fetchData(locale, user, sql, _activator, _fieldsList, expat);
	}

}
