/*
 * Reports an expat's temporary address, its end date and the housing manager's contact. getStatus
 * joins the expat to its temporary housing service booking and to that booking's supplier. It
 * builds the manager line from the supplier's email, address and phone, then passes the query,
 * three fields and the expat id to the inherited fetchData.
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

public class HousingTemp extends AbstractStatus {

	public static final String SERVICE_CODE = "tempHousing";

	/**
	 * housing_mgr is an alias computed from supplier columns, not an expat column.
	 */
	List<IStatusField> _fieldsList = Arrays.asList(new StatusStringField(
			"address_temp"), new StatusDateField("dt_end_temp"),
			new StatusStringField("housing_mgr"));

	public HousingTemp(StatusActivator activator) {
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

		// If the expat has no booking for this service code, the inner joins return no row; a
		// booking with no supplier still returns one.
		sql.append("SELECT")
				.append(" ex.id, ex.address_temp, ex.dt_end_temp, ")
				.append(" CONCAT  (s.email, ', ', s.addres, ', ', s.tel) AS housing_mgr ")
				.append(" FROM expat ex ")
				.append(" JOIN expat_service es ON es.ref_expat=ex.id")
				.append(" JOIN service ON es.ref_service=service.id AND service.service_code='"
						+ SERVICE_CODE + "' AND es.ref_service=service.id ")
				.append(" LEFT JOIN  supplier s ON s.id=es.ref_supplier");

		sql.append(" WHERE  ex.id=?");

		return fetchData(locale, user, sql, _activator, _fieldsList, expat);
	}

}
