/*
 * Reports the social security numbers of an expat and their spouse. getStatus selects both columns
 * from the expat row and passes the query, the two string fields and the expat id to the inherited
 * fetchData. The navigation given to the parent points at the health section.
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

public class ExpatSocialSecurity extends AbstractStatus {

	public static final String SERVICE_CODE = "ExpatSocialSec";

	/**
	 * Both names match the columns selected in getStatus, so the query and this list must be
	 * changed together.
	 */
	List<IStatusField> _fieldsList = Arrays.asList(new StatusStringField(
			"sin_id"), new StatusStringField("spouse_sin"));

	public ExpatSocialSecurity(StatusActivator activator) {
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
		final IUser user = ticket.getAuthenticatedUser();

		final StringBuilder sql = new StringBuilder(512);

		sql.append("SELECT").append(" ex.id, ex.sin_id, ex.spouse_sin ")
				.append(" FROM expat ex ");
		// The id placeholder is not bound here; the expat value goes to fetchData along with the
		// query.
		sql.append(" WHERE  ex.id=?");

		return fetchData(locale, user, sql, _activator, _fieldsList, expat);
	}

}
