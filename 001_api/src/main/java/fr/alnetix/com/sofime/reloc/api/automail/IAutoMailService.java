/*
 * Declares the automail operations: listing outbox entries, loading one full message, editing,
 * sending and deleting mails, creating automail requests and sending notifications. Most methods
 * take an IStaffUser as their first argument. Fetch methods declare FetchException or
 * ItemFetchException, while updateMail, upsertMail, sendMail and deleteMail declare
 * ItemStoreException. Three getters expose long last-modified values for the outbox, requests and
 * documents.
 */
package fr.alnetix.com.sofime.reloc.api.automail;

import fr.alnetix.com.sofime.reloc.api.expatriate.IExpatriate;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatUser;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffUser;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.connector.StoreException;
import fr.alnetix.viewshell.api.data.ItemFetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import gnu.trove.set.TIntSet;

import java.sql.Timestamp;
import java.util.List;

/**
 * Automail services.
 * <br>
 */
public interface IAutoMailService
{
    
    long getOutboxLastModified();
    
    long getRequestsLastModified();
    
    long getDocumentsLastModified();
    
    /**
     * Pending and sent listings share one signature and return IOutboxEntry summaries, capped by
     * limit.
     */
    List<IOutboxEntry> fetchOutboxPending(final IStaffUser staff,
                                          final IExpatUser expat,
                                          final int limit) throws FetchException;
    
    List<IOutboxEntry> fetchOutboxSent(final IStaffUser staff,
                                       final IExpatUser expat,
                                       final int limit) throws FetchException;
    
    /**
     * Returns the full IOutboxMessage, which adds body, recipients and attachments to the entry
     * fields.
     */
    IOutboxMessage fetchOutboxItem(final IStaffUser staff,
                                   final int mailId) throws ItemFetchException;
    
    /**
     * Returns a recipient value for raw fields and declares no checked exception, unlike the fetch
     * and store methods.
     */
    IOutboxRecipient getMailRecipient(final int id,
                                      final Timestamp createdAt,
                                      final Timestamp updatedAt,
                                      final String address,
                                      final String position);
    
    IOutboxDocumentLink getMailAttachmentLink(final int mailId,
                                              final String sourceId,
                                              final int docId);
    
    /**
     * The only method declaring AuthzException besides its StoreException, and it returns an int.
     */
    int createAutoMailRequest(final IStaffUser staff,
                              final IExpatriate expat,
                              final String remarks) throws StoreException, AuthzException;
    
    IRequestRemarksExample getDefaultRequestExample();
    
    /**
     * Takes both the selected document ids and the attachment and available-attachment link lists,
     * with no return value.
     */
    void updateMail(final IStaffUser staff,
                    final int mailId,
                    final String subject,
                    final String sender,
                    final String body,
                    final String signaturePath,
                    final List<IOutboxRecipient> recipients,
                    final TIntSet selectedDocs,
                    final List<IOutboxDocumentLink> attachments,
                    final List<IOutboxDocumentLink> availableAttachments) throws ItemStoreException;
    
    /**
     * Unlike updateMail it also takes customer, expatriate, type and manager ids and returns an
     * int.
     */
    int upsertMail(final IStaffUser staff,
                   final int mailId,
                   final int customerId,
                   final int expatId,
                   final int type,
                   final String sender,
                   final String subject,
                   final String body,
                   final String signature,
                   final List<IOutboxRecipient> recipients,
                   final TIntSet docIds,
                   final List<IOutboxDocumentLink> oLinks,
                   final List<IOutboxDocumentLink> availables,
                   final int mgrId) throws ItemStoreException;
    
    void sendMail(final IStaffUser staff,
                  final int mailId,
                  final boolean autoMail) throws ItemStoreException;
    
    /**
     * Takes no staff user and declares no checked exception.
     */
    void sendNotification(final int customerId,
                          final String mailBody,
                          final int refSvcManager);
    
    void deleteMail(final IStaffUser staff,
                    final int mailId) throws ItemStoreException;
    
    void requestChangedPasswordNotification(final IStaffUser staff,
                                            final int userId,
                                            final String userName);
    
} // interface
