/*
 * Reports the school service status of one expat. The query reads the school date and the main
 * supplier contact, joined into one string, and fetchData from AbstractStatus maps the row to
 * messages in the order of the field list. No navigation is passed to the superclass.
 */
package fr.alnetix.com.sofime.reloc.status.services;

import fr.alnetix.com.sofime.reloc.api.status.IStatusMessage;
import fr.alnetix.com.sofime.reloc.status.StatusActivator;
import fr.alnetix.com.sofime.reloc.status.services.fields.IStatusField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusDateField;
import fr.alnetix.com.sofime.reloc.status.services.fields.StatusStringField;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class School extends AbstractStatus {
  public static final String SERVICE_CODE = "school";

  private final StatusActivator _activator;

  public School(StatusActivator activator) {
    super(activator, SERVICE_CODE, null);
    _activator = activator;
  }

  @Override
  public String getCode() {
    return SERVICE_CODE;
  }

  /**
   * These names must equal the aliases dt_school and school_contact in the query below, and an
   * empty contact string is shown as "-".
   */
  List<IStatusField> _fieldsList = Arrays.<IStatusField> asList(new StatusDateField("dt_school"), new StatusStringField("school_contact"));

  public List<IStatusMessage> getStatus(ITicket ticket, Locale locale, Integer id) throws FetchException {
    IUser user = ticket.getAuthenticatedUser();

    StringBuilder sql = new StringBuilder(512);
    sql.append("SELECT").append(" ex.id, ex.dt_school, ")
        .append(" CONCAT_WS  (', ', sc.cn,  sc.tel,  sc.email)  AS school_contact ")
        .append(" FROM expat ex ")
        .append(" JOIN expat_service es ON es.ref_expat=ex.id")
        .append(" JOIN service ON es.ref_service=service.id AND service.service_code='school' AND es.ref_service=service.id ")
        .append(" LEFT JOIN  supplier s ON s.id=es.ref_supplier")
        .append(" LEFT JOIN  supplier_contact sc ON sc.ref_supplier=es.ref_supplier and main_contact=1");

    sql.append(" WHERE  ex.id=?");

    return fetchData(locale, user, sql, _activator, _fieldsList, id);

  }
}
