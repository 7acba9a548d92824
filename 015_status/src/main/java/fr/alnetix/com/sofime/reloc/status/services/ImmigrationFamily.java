/*
 * Reports the family counterpart of the immigration dates: the family's consulate and prefecture
 * dates and the end of the spouse's residence permit. getStatus selects these columns from the
 * expat row itself, not from separate family records. It hands the query, the date fields and the
 * expat id to the inherited fetchData.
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

public class ImmigrationFamily extends AbstractStatus {

	public static final String SERVICE_CODE = "immigrationFamily";

	/**
	 * Names match the selected columns, so a new date must be added both here and in the query.
	 */
	List<IStatusField> _fieldsList = Arrays.asList(new StatusDateField(
			"dt_consulate_family"), new StatusDateField(
			"dt_prefecture_family"), new StatusDateField(
			"dt_end_res_permit_spouse"));

	public ImmigrationFamily(StatusActivator activator) {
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

		// There are no joins, so an unknown expat id yields no row.
		sql.append("SELECT")
				.append(" ex.id, ex.dt_consulate_family, ex.dt_prefecture_family,ex.dt_end_res_permit_spouse ")
				.append(" FROM expat ex ");
		sql.append(" WHERE  ex.id=?");

		return fetchData(locale, user, sql, _activator, _fieldsList, expat);
	}

}
