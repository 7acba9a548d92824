package fr.alnetix.com.sofime.reloc.api.status;

import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.List;
import java.util.Locale;

/**
 * One status category for an expatriate. The title and navigation message depend on the locale;
 * the code does not.
 */
public interface IStatus {
    public String getTitle(Locale locale);

    public String getNavigationMessage(Locale locale);

    public String getCode();

    /**
     * Messages are built per ticket, locale and expatriate, so each call may fetch again; failures
     * propagate as FetchException.
     */
    public List<IStatusMessage> getStatus(ITicket ticket, Locale locale, Integer expatId) throws FetchException;

    /**
     * Retrieve the contact associated to the designated {@link IStatus#getCode status}.
     * This would be a managed property of the fetch procedure
     * @param ticket the user ticket
     * @param expatId
     * @return the expat contact, null if none is found
     * @throws FetchException
     */
    public String getContact(ITicket ticket, Integer expatId) throws FetchException;

    public IStatusNavigation getNavigation();

    public IStatusReport getStatusReport(ITicket ticket, Locale locale, Integer expatId) throws FetchException;
}
