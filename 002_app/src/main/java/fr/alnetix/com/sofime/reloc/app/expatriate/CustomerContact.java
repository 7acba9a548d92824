/*
 * Immutable holder for a customer contact, linked to its customer by id.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.expatriate.ICustomerContact;

public class CustomerContact
    implements ICustomerContact {

  private final int _id;
  private final String _cn;
  /**
   * Plain id; no customer object is resolved here.
   */
  private final int _refCustomer;
  private final boolean _isArchived;
  private final boolean _isValidated;
  private final boolean _isInitialized;

  /**
   * Each integer flag becomes true only when it equals 1, so any other value, such as 0 or 2,
   * reads as false.
   */
  CustomerContact(int id,
      String cn,
      int refCustomer,
      int isArchived,
      int isValidated,
      int isInitialized) {
    _id = id;
    _cn = cn;
    _refCustomer = refCustomer;
    _isArchived = isArchived == 1;
    _isValidated = isValidated == 1;
    _isInitialized = isInitialized == 1;
  }

  public int getId() {
    return _id;
  }

  public String getCn() {
    return _cn;
  }

  public int getRefCustomer() {
    return _refCustomer;
  }

  public boolean isArchived() {
    return _isArchived;
  }

  public boolean isValidated() {
    return _isValidated;
  }

  public boolean isInitialized() {
    return _isInitialized;
  }

}
