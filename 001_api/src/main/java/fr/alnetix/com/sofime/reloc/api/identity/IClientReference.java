/*
 * Gives access to a client, together with a flag telling whether a client is referenced.
 */
package fr.alnetix.com.sofime.reloc.api.identity;

public interface IClientReference {
	public IClient	getClient();
	public boolean	hasClientReference();
}
