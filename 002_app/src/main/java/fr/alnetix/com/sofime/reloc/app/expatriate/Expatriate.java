/*
 * Lightweight expatriate record holding ids, names and dates, with related objects resolved on
 * each call. The relocation status comes through the owning ExpatriateService, and the client
 * comes through the activator's best-ranked client directory. The static getCommonName builds a
 * display name from any IExpatriate, and toString reuses it.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriateLightDetail;
import fr.alnetix.com.sofime.reloc.api.expatriate.IRelocationStatus;
import fr.alnetix.com.sofime.reloc.api.identity.IClient;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Objects;

public class Expatriate
  extends AbstractUpdatableRecord<IExpatriateLightDetail>
  implements IExpatriateLightDetail {

  final ExpatriateService _service;
  private final int _clientId;
  private final int _relocationStatusId;
  private final String _surName;
  private final String _givenName;
  private final LocalDate _begins;
  private final LocalDate _ends;
  private final LocalDate _arrivalDate;
  private final LocalDate _visitDate;

  public Expatriate(ExpatriateService service,
      int id,
      Timestamp ctime, Timestamp mtime,
      int clientId,
      int relocationStatusId,
      String surName,
      String givenName,
      LocalDate begins,
      LocalDate ends,
      LocalDate arrivalDate,
      LocalDate visitDate) {
    super(id, ctime, mtime);
    _service = service;
    _clientId = clientId;
    _relocationStatusId = relocationStatusId;
    _surName = surName;
    _givenName = givenName;
    _begins = begins;
    _ends = ends;
    _arrivalDate = arrivalDate;
    _visitDate = visitDate;
  }

  final ExpatriateService getService() {
    return _service;
  }

  @Override
  public final String getSurName() {
    return _surName;
  }

  @Override
  public final String getGivenName() {
    return _givenName;
  }

  /**
   * Both names null gives null; otherwise a null name counts as empty. Surname "S" with given name
   * "G" gives "G S". If one name is empty the other is returned alone, and two empty strings give
   * "".
   */
  static String getCommonName(IExpatriate expatriate) {
    String surName = expatriate.getSurName();
    String givenName = expatriate.getGivenName();
    if(surName == null && givenName == null) {
      return null;
    }
    if(surName == null) {
      surName = "";
    }
    if(givenName == null) {
      givenName = "";
    }
    int snLength = surName.length();
    int gnLength = givenName.length();
    return snLength > 0 && gnLength > 0 ? givenName + ' ' + surName: 
      snLength > 0 ? surName: givenName;
  }

  @Override
  public final String getCommonName() {
    return getCommonName(this);
  }

  public final LocalDate getRelocationBegins() {
    return _begins;
  }

  public final LocalDate getRelocationEnds() {
    return _ends;
  }

  public final LocalDate getArrivalDate() {
    return _arrivalDate;
  }

  public final LocalDate getVisitDate() {
    return _visitDate;
  }

  public IRelocationStatus getRelocationStatus() {
    // Ids of 0 or below mean no status and give null without asking the service.
    return _relocationStatusId > 0 ? _service.getRelocationStatus(_relocationStatusId): null;
  }

  @Override
  public final IClient getClient() {
    // A client id of 0 or below gives null. A positive id with no client directory available
    // throws NullPointerException with the message "directory" instead of returning null.
    return hasClientReference() ?
        Objects.requireNonNull(
            _service.getActivator().getClientDirectory(), "directory")
          .getClient(_clientId): null;
  }

  @Override
  public final boolean hasClientReference() {
    return _clientId > 0;  
  }

  @Override
  public String toString() {
    // Locale.ROOT keeps the id digits independent of locale; a record with id 7 and no names
    // prints as "[7] null".
    return String.format(Locale.ROOT, "[%d] %s", getId(), getCommonName());
  }

}
