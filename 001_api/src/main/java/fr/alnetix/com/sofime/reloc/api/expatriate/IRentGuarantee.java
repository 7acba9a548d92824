/*
 * Rent guarantee option exposed only as an integer id and a label.
 */
package fr.alnetix.com.sofime.reloc.api.expatriate;

public interface IRentGuarantee {
		
	public int	getId();
	public String	getLabel();
}
