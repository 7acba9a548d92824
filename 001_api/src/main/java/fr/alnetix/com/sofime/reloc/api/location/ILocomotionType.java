/*
 * Means of transport, identified by an int id, with a label.
 */
package fr.alnetix.com.sofime.reloc.api.location;

public interface ILocomotionType {

	int getId();
	
	String getLabel();

}
