/*
 * Immutable value holder for a customer row; its integer flag becomes a boolean at construction.
 */
package fr.alnetix.com.sofime.reloc.app.expatriate;

import fr.alnetix.com.sofime.reloc.api.expatriate.ICustomer;

public class Customer
    implements ICustomer {

  private final int _id;
  private final String _label;
  private final String _remarks;
  private final String _postalAddress;
  private final String _invoiceAddress;
  /**
   * Kept as a string, not a flag; its content is passed through unchanged.
   */
  private final String _sameAddress;
  private final String _tel;
  private final boolean _isMarketing;

  /**
   * isMarketing becomes true only for the value 1; 0, 2 or -1 all give false. Addresses, remarks
   * and phone are stored as given, null included.
   */
  Customer(int id,
      String label,
      String remarks,
      String postalAddress,
      String invoiceAddress,
      String sameAddress,
      String tel,
      int isMarketing) {
    _id = id;
    _label = label;
    _remarks = remarks;
    _postalAddress = postalAddress;
    _invoiceAddress = invoiceAddress;
    _sameAddress = sameAddress;
    _tel = tel;
    _isMarketing = isMarketing == 1;
  }
  
  public int getId() {
    return _id;
  }

  public String getLabel() {
    return _label;
  }

  public String getRemarks() {
    return _remarks;
  }

  public String getPostalAddress() {
    return _postalAddress;
  }

  public String getInvoiceAddress() {
    return _invoiceAddress;
  }

  public String getSameAddress() {
    return _sameAddress;
  }

  public String getTel() {
    return _tel;
  }

  public boolean isMarketing() {
    return _isMarketing;
  }

}
