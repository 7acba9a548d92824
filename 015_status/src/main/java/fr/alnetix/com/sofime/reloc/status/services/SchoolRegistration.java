/*
 * Reports the school registration status of one expat, reading the registration date and the main
 * supplier contact in one query. The authenticated user decides which field list fetchData gets.
 * HR staff profiles get the date only, and every other user, staff or not, gets both date and
 * contact from the same SQL.
 */
package fr.alnetix.com.sofime.reloc.status.services;

import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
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

public class SchoolRegistration extends AbstractStatus {
  public static final String SERVICE_CODE = "schoolRegistration";

  private final StatusActivator _activator;

  /**
   * This is the full list for non-HR users, and school_contact must match the alias built by
   * CONCAT_WS in the query.
   */
  List<IStatusField> _fieldsList = Arrays.<IStatusField> asList(new StatusDateField("dt_school_registration"), new StatusStringField("school_contact"));
  /**
   * This list leaves out the contact. The column is still selected, but no field in this list
   * reads it.
   */
  List<IStatusField> _hrFieldsList = Arrays.<IStatusField> asList(new StatusDateField("dt_school_registration"));

  public SchoolRegistration(StatusActivator activator) {
    super(activator, SERVICE_CODE, null);
    _activator = activator;
  }

  @Override
  public String getCode() {
    return SERVICE_CODE;
  }

  public List<IStatusMessage> getStatus(ITicket ticket, Locale locale, Integer id) throws FetchException {
    IUser user = ticket.getAuthenticatedUser();

    StringBuilder sql = new StringBuilder(512);
    sql.append("SELECT").append(" ex.id, ex.dt_school_registration, ")
        .append(" CONCAT_WS  (', ', sc.cn,  sc.tel,  sc.email)  AS school_contact ").append(" FROM expat ex ").append(" JOIN expat_service es ON es.ref_expat=ex.id")
        .append(" JOIN service ON es.ref_service=service.id AND service.service_code='").append(SERVICE_CODE).append("' AND es.ref_service=service.id ")
        .append(" LEFT JOIN  supplier s ON s.id=es.ref_supplier").append(" LEFT JOIN  supplier_contact sc ON sc.ref_supplier=es.ref_supplier and main_contact=1");

    sql.append(" WHERE  ex.id=?");

    // HR staff only see the registration date, not the school contact
    if (user instanceof IStaffUser) {
      // The instanceof check guards the cast. A non-staff user, or a staff user with any other
      // profile, falls through to the full list.
      if (((IStaffUser) user).getProfile() == IStaffUser.Profile.HR) {
        return fetchData(locale, user, sql, _activator, _hrFieldsList, id);
      }
    }

    return fetchData(locale, user, sql, _activator, _fieldsList, id);

  }
}
