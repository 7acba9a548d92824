/*
 * GDPR service contract: it returns localized messages, either all of them for a locale or one
 * looked up by key, handles a delete request for an expatriate user, and reports that user's GDPR
 * status.
 */
package fr.alnetix.com.sofime.reloc.api.gdpr;

import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import java.util.List;
import java.util.Locale;

public interface IGdprService {
	
	/**
	 * @return The last time this object has been modified.
	 */
	public long	getLastModified();
	
	public List<IGdprMessage>	getMessages(Locale locale);
	public String	getMessage(String key, Locale locale);
	/**
	 * A storage failure here surfaces as ItemStoreException, while the status lookup below can
	 * fail with FetchException instead.
	 */
	public void	deleteRequest(IExpatUser user) throws ItemStoreException;
	public IGdprStatus	getStatus(IExpatUser user, Locale locale) throws FetchException;
}
