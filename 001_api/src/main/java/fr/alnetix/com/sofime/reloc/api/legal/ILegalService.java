/*
 * Looks up legal notices by numeric id or by name, with a last-modified stamp.
 */
package fr.alnetix.com.sofime.reloc.api.legal;

public interface ILegalService {

	long getLegalNoticesLastModified();
	
	ILegalNotice getLegalNotice(int id);
	
	ILegalNotice getLegalNotice(String name);
}
