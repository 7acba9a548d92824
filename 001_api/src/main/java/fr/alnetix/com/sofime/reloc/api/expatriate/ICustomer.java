/*
 * Read-only customer record: an int id, text fields for label, remarks, addresses and phone, and a
 * marketing flag.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface ICustomer
{
	int getId();
	
	String getLabel();
	
	String getRemarks();
	
	String getPostalAddress();
	
	String getInvoiceAddress();
	
	String getSameAddress();
	
	String getTel();
	
	boolean isMarketing();
}
