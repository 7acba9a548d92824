package fr.alnetix.com.sofime.reloc.api.documents;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.com.sofime.reloc.api.io.IFileSource;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.map.TIntIntMap;

import java.util.List;

/**
 * Uploads take an int length, which caps a document at 2,147,483,647 bytes. getFileSize returns a
 * long.
 */
public interface IExpatDocumentService extends IDocumentService {

	/**
	 * List expat documents visible by connected user to the given expat
	 * identity. If no including asked, some excluded type of documents will be
	 * excluded even if visible.
	 *
	 * @param ticket connected user's ticket.
	 * @param expatRegId expat identifier.
	 * @param includeAll if {@code true} include all documents.
	 * @param excludeRequired if {@code false} an exception will be thrown if
	 *            user do not have required rights.
	 * @return expat visible user's documents.
	 * @throws FetchException if a fetch exception occur.
	 * @throws AuthzException if user is not allowed to access expat's documents.
	 */
	List<IExpatDocument> getExpatDocumentsVisibleForExpat(ITicket ticket, int expatRegId,
			boolean includeAll, boolean excludeRequired) throws FetchException, AuthzException;

	/**
	 * Unlike the other methods, the record comes first and the ticket second.
	 */
	List<IExpatDocumentSummary> getRequiredDocuments(IExpatriate expatRecord, ITicket ticket)
			throws FetchException;

	/**
	 * Get expat related documents according to the expat ticket policies and
	 * rights.
	 *
	 * @param ticket ticket.
	 * @param includeRequired if {@code true} include non required documents.
	 * @param excludeRequired if {@code false} will throw an exception if user
	 *            lack of permissions.
	 * @return expat's related documents.
	 * @throws FetchException if documents query fails.
	 * @throws AuthzException if user lack of rights.
	 */
	List<IExpatDocument> getExpatDocuments(ITicket ticket, boolean includeRequired,
			boolean excludeRequired) throws FetchException, AuthzException;

	/**
	 * Get expat document details.
	 *
	 * @param ticket user's ticket.
	 * @param id document's file to be asked.
	 * @return expat's document.
	 * @throws FetchException if document's details query fails.
	 * @throws AuthzException if lock of rights is denial.
	 */
	IExpatDocument getExpatDocument(ITicket ticket, int id) throws FetchException, AuthzException;

	/**
	 * No checked exception is declared, unlike the other counters.
	 */
	int getExpatMissingRequiredDocsCount(IExpatUser expatUser);

	int getUncheckedDocumentCount(IExpatriate expatRecord) throws FetchException;

	/**
	 * This is the staff-relative count, matching documentsChecked(expatRecord, staff).
	 */
	int getUncheckedDocumentCount(IExpatriate expatRecord, IStaffUser staff)
			throws FetchException;

	/**
	 * Returns a primitive int-to-int map, one count per key, with no boxing.
	 */
	TIntIntMap getUncheckedExpatDocumentCount(IStaffUser staff) throws FetchException;

	/**
	 * Returns one count per key in a primitive map, like the unchecked counts.
	 */
	TIntIntMap getMissingRequiredExpatDocumentCount(IStaffUser staff) throws FetchException;

	/**
	 * Returns a long value for the given staff member and takes no ticket.
	 */
	long getExpatDocumentsLastChecked(IStaffUser staff);

	/**
	 * Set checked status at true for an expat.
	 *
	 * @param expatRecord concerned expat record.
	 * @throws ItemStoreException if set status fails.
	 */
	void documentsChecked(IExpatriate expatRecord) throws ItemStoreException;

	/**
	 * Set checked status at true for an expat except for the valid relocation
	 * agent. It permits to be sure that he will be always aware of concerned
	 * expat document, even if they have been already checked by some others
	 * valid relocation agent.
	 *
	 * @param expatRecord concerned expat record.
	 * @param staff staff user.
	 * @throws ItemStoreException if set status fails.
	 */
	void documentsChecked(IExpatriate expatRecord, IStaffUser staff) throws ItemStoreException;

	/**
	 * Add expat related document according a security ticket. The document can
	 * be uploaded by the agent or by the expat.
	 *
	 * @param ticket user's ticket.
	 * @param expatRegId concerned expat.
	 * @param typeId document's type id.
	 * @param fileName document object file name.
	 * @param remarks user's remarks.
	 * @param file document to upload.
	 * @param thumb thumb to add.
	 * @param thumbFile thumb file to add.
	 * @param length length of document to upload.
	 * @throws ItemStoreException if add operation fails.
	 * @throws AuthzException if user lack of rights to add document for the
	 *             given expat.
	 * @return inserted document id.
	 */
	int addExpatDocument(ITicket ticket, int expatRegId, int typeId, String fileName, String remarks,
			IFileSource file, byte[] thumb, IFileSource thumbFile, int length)
					throws ItemStoreException, AuthzException;

	/**
	 * Replace expat related document according a security ticket. The document
	 * can be uploaded by the agent or by the expat. All parameters except id
	 * will be edited according to the given values.
	 *
	 * @param ticket user's ticket.
	 * @param documentId document id to edit.
	 * @param expatRegId concerned expat.
	 * @param typeId document's type id.
	 * @param fileName document object file name.
	 * @param remarks user's remarks.
	 * @param file document to upload.
	 * @param thumb thumb to add.
	 * @param thumbfile thumb file to add.
	 * @param length length of document to upload.
	 * @throws ItemStoreException if add operation fails.
	 * @throws AuthzException if user lack of rights to add document for the
	 *             given expat.
	 */
	void replaceExpatDocument(ITicket ticket, int documentId, int expatRegId, int typeId,
			String fileName, String remarks, IFileSource file, byte[] thumb, IFileSource thumbfile,
			int length) throws ItemStoreException, AuthzException;

	/**
	 * Update expat document's properties (fileName, remarks, typeId).
	 *
	 * @param ticket useful for authorization management.
	 * @param id unique file identifier.
	 * @param expatRegId expat's file that receive the document.
	 * @param typeId set file's type.
	 * @param fileName renamed file object's file's name.
	 * @param remarks edited file object's remarks.
	 * @param length length of the document.
	 * @throws ItemStoreException
	 * @throws AuthzException
	 */
	void updateExpatDocument(ITicket ticket, int id, int expatRegId, int typeId, String fileName,
			String remarks, int length) throws ItemStoreException, AuthzException;

	/**
	 * Request a document of the given type from an expat.
	 *
	 * @param ticket user's ticket.
	 * @param expatRegId concerned expat.
	 * @param typeId requested document's type id.
	 * @throws ItemStoreException if request fails.
	 * @throws AuthzException if user lack of rights to request documents.
	 */
	void requestExpatDocument(ITicket ticket, int expatRegId, int typeId)
			throws ItemStoreException, AuthzException;

	/**
	 * This is the counterpart of requestExpatDocument. It is addressed by document id, not by
	 * expat and type.
	 */
	void unRequestExpatDocument(ITicket ticket, int documentId)
			throws ItemStoreException, AuthzException;

	/**
	 * The id is a boxed Integer. Only ItemStoreException is declared, although a ticket is passed.
	 */
	void delete(ITicket ticket, Integer id) throws ItemStoreException;

	/**
	 * Re-declared from IDocumentService with the same signature.
	 */
	@Override
	long getDocumentTypeLastModified();

	/**
	 * Only this variant omits companyId.
	 */
	List<IExpatDocument> getExpatDocumentsForHr(ITicket ticket, int expatId) throws FetchException;

	List<IExpatDocument> getExpatDocumentsForHr(ITicket ticket, int companyId, int expatId)
			throws FetchException;

	List<IExpatDocument> getExpatDocumentsForCt(ITicket ticket, int companyId, int expatId)
			throws FetchException;

	List<IExpatDocument> getExpatDocumentsForSf(ITicket ticket, int companyId, int expatId)
			throws FetchException;
}
