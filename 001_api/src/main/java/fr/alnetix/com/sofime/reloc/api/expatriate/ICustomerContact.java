/*
 * Read-only contact linked to a customer through the int from getRefCustomer, with archived,
 * validated and initialized flags.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface ICustomerContact
{
	int getId();
	
	String getCn();
	
	int getRefCustomer();
	
	boolean isArchived();
	
	boolean isValidated();
	
	boolean isInitialized();
}
