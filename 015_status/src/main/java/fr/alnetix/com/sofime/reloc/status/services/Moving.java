/*
 * Reports the moving service status of one expat. A single SQL query reads the settling-in date,
 * the supplier label and its main contact, then fetchData from AbstractStatus turns the row into
 * messages through the field list. Each field name must match a column alias in the SELECT,
 * because the fields read the result set by label.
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

public class Moving extends AbstractStatus {
  public static final String SERVICE_CODE = "moving";
  private final StatusActivator _activator;

  List<IStatusField> _fieldsList = Arrays.<IStatusField> asList(new StatusDateField("dt_settling_in"), new StatusStringField("moving_supplier"),
      new StatusStringField("moving_contact"));

  public Moving(StatusActivator activator) {
    super(activator, SERVICE_CODE, new StatusNavigation("expatDocs", "browse", "isMoving"));
    _activator = activator;
  }

  public String getCode() {
    return SERVICE_CODE;
  }

  public List<IStatusMessage> getStatus(ITicket ticket, Locale locale, Integer id) throws FetchException {
    IUser user = ticket.getAuthenticatedUser();

    StringBuilder sql = new StringBuilder(512);
    // The inner JOIN on service keeps only expats that have the moving service. The LEFT JOINs
    // keep the row when no supplier or main contact exists, and CONCAT_WS skips NULLs, so a name
    // and email without a phone give "name, email".
    sql.append("SELECT").append(" ex.id, ex.dt_settling_in, ")
        .append(" CONCAT_WS  (', ', sc.cn,  sc.tel,  sc.email)  AS moving_contact, ").append(" s.label as moving_supplier ").append(" FROM expat ex ")
        .append(" JOIN expat_service es ON es.ref_expat=ex.id").append(" JOIN service ON es.ref_service=service.id AND service.service_code='")
        .append(SERVICE_CODE).append("' AND es.ref_service=service.id ").append(" LEFT JOIN  supplier s ON s.id=es.ref_supplier")
        .append(" LEFT JOIN  supplier_contact sc ON sc.ref_supplier=es.ref_supplier and main_contact=1");

    // This is the only placeholder, and the id goes with the query to fetchData.
    sql.append(" WHERE  ex.id=?");

    return fetchData(locale, user, sql, _activator, _fieldsList, id);
  }
}
