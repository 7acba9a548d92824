/*
 * Reports the tax identifier of one expat. The query reads only resident_id from the expat table,
 * and fetchData from AbstractStatus turns it into one string message, shown as "-" when the value
 * is null or empty.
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

public class TaxId extends AbstractStatus {
  public static final String SERVICE_CODE = "tax_id";
  private final StatusActivator _activator;

  List<IStatusField> _fieldsList = Arrays.<IStatusField> asList(new StatusStringField("resident_id"));

  public TaxId(StatusActivator activator) {
    // This navigation differs from the one in Moving only in its last argument.
    super(activator, SERVICE_CODE, new StatusNavigation("expatDocs", "browse", "isAdmin"));
    _activator = activator;
  }

  public String getCode() {
    return SERVICE_CODE;
  }

  public List<IStatusMessage> getStatus(ITicket ticket, Locale locale, Integer id) throws FetchException {
    IUser user = ticket.getAuthenticatedUser();

    StringBuilder sql = new StringBuilder(512);
    // Unlike the other services, there is no join on service, so a row comes back for any existing
    // expat id whether or not it has this service.
    sql.append("SELECT").append(" ex.id, ex.resident_id ").append(" FROM expat ex ");

    sql.append(" WHERE  ex.id=?");

    return fetchData(locale, user, sql, _activator, _fieldsList, id);
  }
}
