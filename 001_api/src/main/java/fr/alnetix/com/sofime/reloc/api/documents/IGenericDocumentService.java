/*
 * Lists generic documents for a ticket and fetches one document by id, and only the fetch by id
 * can also fail with an authorization error.
 */
package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.connector.FetchException;

import java.util.List;

public interface IGenericDocumentService extends IDocumentService {

	/**
	 * The implementation decides what each include flag covers, and this call declares no
	 * AuthzException, unlike getDocument.
	 */
	List<IGenericDocument> getGenericDocuments(ITicket ticket, boolean includeHidden,
			boolean includePersonal, boolean includeNonRequired) throws FetchException;

	IGenericDocument getDocument(ITicket ticket, int id) throws FetchException, AuthzException;
}
