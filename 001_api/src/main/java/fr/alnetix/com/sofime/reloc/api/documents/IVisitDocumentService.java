package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.com.sofime.reloc.api.io.IFileSource;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import java.util.List;

/**
 * Unlike the expat service, add and replace here take no length argument.
 */
public interface IVisitDocumentService extends IDocumentService {

	/**
	 * Lists one visit's documents and may refuse with AuthzException.
	 */
	List<IVisitDocument> getDocuments(ITicket ticket, int visitId) throws FetchException, AuthzException;

	/**
	 * Fetches one document by its own id, not by visit.
	 */
	IVisitDocument getDocument(ITicket ticket, int id) throws FetchException, AuthzException;

	/**
	 * Add visit related document according a security ticket.
	 *
	 * @param ticket user's ticket.
	 * @param user user adding the document.
	 * @param visitId concerned visit.
	 * @param fileName document object file name.
	 * @param remarks user's remarks.
	 * @param file document to upload.
	 * @param thumb thumb to add.
	 * @param thumbFile thumb file to add.
	 * @throws ItemStoreException
	 * @throws AuthzException
	 */
	void addDocument(ITicket ticket, IUser user, int visitId, String fileName, String remarks,
			IFileSource file, byte[] thumb, IFileSource thumbFile)
					throws ItemStoreException, AuthzException;

	/**
	 * Replace visit related document according a security ticket. All
	 * parameters except id will be edited according to the given values.
	 *
	 * @param ticket user's ticket.
	 * @param documentId document id to edit.
	 * @param visitId concerned visit.
	 * @param fileName document object file name.
	 * @param remarks user's remarks.
	 * @param file document to upload.
	 * @param thumb thumb to add.
	 * @param thumbfile thumb file to add.
	 * @throws ItemStoreException if add operation fails.
	 * @throws AuthzException if user lack of rights to add document for the
	 *             given visit.
	 */
	void replaceDocument(ITicket ticket, int documentId, int visitId, String fileName,
			String remarks, IFileSource file, byte[] thumb, IFileSource thumbfile)
					throws ItemStoreException, AuthzException;

	/**
	 * Update visit document's properties (fileName, remarks).
	 *
	 * @param ticket useful for authorization management.
	 * @param id unique file identifier.
	 * @param visitId concerned visit.
	 * @param fileName renamed file object's file's name.
	 * @param remarks edited file object's remarks.
	 * @throws ItemStoreException
	 * @throws AuthzException
	 */
	void updateDocument(ITicket ticket, int id, int visitId, String fileName, String remarks)
			throws ItemStoreException, AuthzException;

	/**
	 * The id is a boxed Integer. Only ItemStoreException is declared, as in the expat service.
	 */
	void delete(ITicket ticket, Integer id) throws ItemStoreException;

}
