/*
 * Picture attached to a visit and stored in expat_visit_place_pics. Naming and content streaming
 * come from AbstractDocument.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocument;
import fr.alnetix.com.sofime.reloc.documents.VisitDocumentsService;
import fr.alnetix.viewshell.api.auth.ITicket;

import java.sql.Timestamp;

public final class VisitDocument extends AbstractDocument 
        implements IVisitDocument {

    private final int _refExpat;
    private final String _remarks;
    
    public VisitDocument(VisitDocumentsService ds, int id, ITicket ticket, Timestamp ctime, Timestamp mtime, int refVisit,
            int fileSize, String fileType, String fileName, String thumbType, String remarks) {
        
        // The type reference is fixed at 0, so getTypeId returns 0 and getDocumentType looks up
        // type 0 for every visit document.
        super(ds, ticket, "expat_visit_place_pics" , id, ctime, mtime, fileName, remarks, 0, fileType, fileSize, thumbType);
        
        this._refExpat = refVisit;
        this._remarks =remarks;
    }

    @Override
    public int getVisitId() {
        // Returns the refVisit constructor argument, which is kept in _refExpat.
        return _refExpat;
    }

    @Override
    public int getDisplayOrder() {
        return 0;
    }


}
