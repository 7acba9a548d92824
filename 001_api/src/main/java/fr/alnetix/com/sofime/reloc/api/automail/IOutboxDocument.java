/*
 * An outbox attachment that, beyond its source link, exposes media type, file name and document
 * type and can stream its content; it is Comparable so messages can keep attachments sorted.
 */
package fr.alnetix.com.sofime.reloc.api.automail;

import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Automail outbox document.
 * <br>
 */
public interface IOutboxDocument extends Comparable<IOutboxDocument>, IOutboxDocumentLink
{
    IMediaType getFileType();
    
    String getFileName();
    
    String getDocType();
    
    void writeDocumentTo(final OutputStream out) throws IOException;
    
} // interface
