/*
 * Document attached to an expat and stored in expat_document. Content streaming, naming and type
 * lookup come from AbstractDocument. On top of that it keeps the expat id, a required flag,
 * personal and relo flags, and three strings _sn, _gn and _cn that the matching getters return.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocument;
import fr.alnetix.com.sofime.reloc.documents.ExpatDocumentsService;
import fr.alnetix.viewshell.api.auth.ITicket;

import java.sql.Timestamp;

public final class ExpatDocument extends AbstractDocument
        implements IExpatDocument {
    
    
    private final ITicket _ticket;
    
    private final int _refExpat;
    private final String _remarks;
    private final boolean _required;
    private final boolean _isPersonalDoc;
    private final boolean _isReloDoc;
    
    private final String _sn;
    private final String _gn;
    private final String _cn;
    
    public ExpatDocument(ExpatDocumentsService ds, ITicket ticket, int id, Timestamp ctime, Timestamp mtime, int refExpat, int refType,
            int fileSize, String fileType, String fileName, String thumbType, String remarks, boolean required, 
            boolean isPersonalDoc, boolean isReloDoc, String sn, String gn, String cn) {
        
        // The service argument also serves as the AbstractDocumentService for binary reads,
        // tracking and media types. The table name fixes where writeThumbTo and writeDocumentTo
        // read from.
        super(ds, ticket, "expat_document", id, ctime, mtime, fileName, remarks, refType, fileType, fileSize, thumbType);
        
        _ticket = ticket;
        this._refExpat = refExpat;
        this._remarks = remarks;
        _required = required;
        _isPersonalDoc = isPersonalDoc;
        _isReloDoc = isReloDoc;
        
        _sn = sn;
        _gn = gn;
        _cn = cn;
    }

    @Override
    public int getExpatId() {
        return _refExpat;
    }

    @Override
    public boolean isRequired() {
        return this._required;
    }

    @Override
    public int getDisplayOrder() {
        // Constant 0 for every expat document.
        return 0;
    }

    @Override
    public String getExpatSn() {
        return this._sn;
    }

    @Override
    public String getExpatGn() {
        return this._gn;
    }

    @Override
    public String getExpatCn() {
        return this._cn;
    }
}
