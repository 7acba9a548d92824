package fr.alnetix.com.sofime.reloc.api.identity;

import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.SortedSet;

/**
 * Both listings return SortedSet, so clients come back ordered and without duplicates.
 */
public interface IClientDirectory {
	/**
	 * Tries to get the client specified by the given ID.
	 * 
	 * @param id the ID of the client we want to retrieve.
	 * @return the client.
	 */
	public IClient	getClient(int id);
	
	/**
	 * Lists all the clients in the directory.
	 * 
	 * @return the list of clients available.
	 */
	public SortedSet<IClient> getClients();
	
	/**
	 * Lists all the clients that might be visible by the staff user.
	 * 
	 * @param staffUser the staff user we want to restrict the list of clients available for.
	 * @return the list of clients visible by the staff user, if any.
	 * @throws FetchException if some error occurred.
	 * @see #getClients()
	 */
	public SortedSet<IClient> getAccessibleClients(IStaffUser staffUser)
		throws FetchException;
	
	/**
	 * @return The last time this object has been modified.
	 */
	public long getLastModified();
}
