/*
 * Reports furniture delivery and pickup dates, plus a supplier contact line, for one expat.
 * getStatus joins the expat to its furniture service booking and to the main contact of that
 * booking's supplier. It then passes the query, three fields and the expat id to the inherited
 * fetchData.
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

public class Furniture extends AbstractStatus {

	public static final String SERVICE_CODE = "furniture";

	/**
	 * Two dates and one string; furniture_contact is not a table column but an alias computed in
	 * the query.
	 */
	List<IStatusField> _fieldsList = Arrays.asList(new StatusDateField(
			"dt_furniture_delivery"), new StatusDateField(
			"dt_furniture_pickup"), new StatusStringField(
			"furniture_contact"));

	public Furniture(StatusActivator activator) {
		super(activator, SERVICE_CODE, new StatusNavigation("expatDocs",
				"browse", "isHousing"));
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

		String service = "school";
		
		// CONCAT_WS joins name, phone and email with a comma and skips null parts, so a contact
		// with no phone gives "name, email".
		sql.append("SELECT")
				.append(" ex.id, ex.dt_furniture_delivery, ex.dt_furniture_pickup, ")
				.append(" CONCAT_WS  (', ', sc.cn, sc.tel,  sc.email) AS furniture_contact ")
				.append(" FROM expat ex ")
				.append(" JOIN expat_service es ON es.ref_expat=ex.id")
				.append(" JOIN service ON es.ref_service=service.id AND service.service_code='"
						+ SERVICE_CODE + "' AND es.ref_service=service.id ")
				.append(" LEFT JOIN  supplier s ON s.id=es.ref_supplier")
				.append(" LEFT JOIN  supplier_contact sc ON sc.ref_supplier=es.ref_supplier and main_contact=1");

		// Inner joins drop the row when the expat has no furniture booking; a missing supplier or
		// main contact only leaves the contact null.
		sql.append(" WHERE  ex.id=?");

		return fetchData(locale, user, sql, _activator, _fieldsList, expat);
	}

}
