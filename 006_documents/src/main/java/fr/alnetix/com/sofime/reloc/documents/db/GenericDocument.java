/*
 * Library document stored in generic_document. All behaviour except display order comes from
 * AbstractDocument.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocument;
import fr.alnetix.com.sofime.reloc.documents.GenericDocumentsService;
import fr.alnetix.viewshell.api.auth.ITicket;

import java.sql.Timestamp;
import java.time.LocalDate;

public final class GenericDocument extends AbstractDocument 
        implements IGenericDocument {
    
    /**
     * Same value as the table literal passed to the superclass, which is where thumb and file
     * bytes are read from.
     */
    public static final String TABLENAME = "generic_document";
    
    public GenericDocument(GenericDocumentsService ds, ITicket ticket, int id, Timestamp ctime, Timestamp mtime, String fileName,
            String remarks, int refType, boolean isArchived, LocalDate pubBegin, LocalDate pubEnd, boolean myguide,
            boolean afterMoving, boolean myDoc, String fileType, int fileSize, String thumbType) {
        
        super(ds, ticket, "generic_document", id, ctime, mtime, fileName, remarks, refType, fileType, fileSize, thumbType);
    }

    @Override
    public int getDisplayOrder() {
        // Constant 0 for every generic document.
        return 0;
    }

}
