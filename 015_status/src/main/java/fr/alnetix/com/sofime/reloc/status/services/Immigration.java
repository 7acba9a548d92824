/*
 * Reports three immigration dates for one expat: consulate, prefecture and the end of the
 * residence permit. getStatus selects them from the expat row and passes the query, the date
 * fields and the expat id to the inherited fetchData. Navigation goes to the immigration section.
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

public class Immigration extends AbstractStatus {

	public static final String SERVICE_CODE = "immigration";

	/**
	 * All three are date fields, and each name matches a column selected in getStatus.
	 */
	List<IStatusField> _fieldsList = Arrays
			.asList(new StatusDateField("dt_consulate"), new StatusDateField(
					"dt_prefecture"), new StatusDateField("dt_end_res_permit"));

	public Immigration(StatusActivator activator) {
		super(activator, SERVICE_CODE, new StatusNavigation("expatDocs",
				"browse", "isImmigration"));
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

		// The query reads only the expat table, so an unknown id yields no row.
		sql.append("SELECT")
				.append(" ex.id, ex.dt_consulate, ex.dt_prefecture,ex.dt_end_res_permit ")
				.append(" FROM expat ex ");
		sql.append(" WHERE  ex.id=?");

		return fetchData(locale, user, sql, _activator, _fieldsList, expat);
	}

}
