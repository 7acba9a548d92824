/*
 * Extends an outbox entry with the full message content: body, signature file name, sorted
 * recipients and attachments, available attachments and signatures, and a mount point reference.
 */
package fr.alnetix.com.sofime.reloc.api.automail;

import java.util.List;
import java.util.SortedSet;

/**
 * Outbox item.
 * <br>
 */
public interface IOutboxMessage extends IOutboxEntry
{
    
    String getBody();
    
    String getSignatureFilename();
    
    SortedSet<IOutboxRecipient> getRecipients();
    
    SortedSet<IOutboxDocument> getAttachments();
    
    List<IOutboxDocument> getAvailableAttachments();
    
    List<IOutboxSignature> getAvailableSignatures();
    
    int getRefMountPoint();
    
} // interface
