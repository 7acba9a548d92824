/*
 * Lightweight expat document record that has flags but no content access. It tells whether a
 * thumbnail or a file exists without resolving media types or reading bytes.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentSummary;

import java.sql.Timestamp;

public final class ExpatDocumentSummary 
    extends AbstractUpdatableRecord<IExpatDocumentSummary>
    implements IExpatDocumentSummary {
    
    private int _expatId;
    private int _typeId;
    private String _fileName;
    private final String _remarks;
    private boolean _required;
    private boolean _thumb;
    private boolean _file;
    
    public ExpatDocumentSummary(int id, Timestamp ctime, Timestamp mtime,
            int expatId, int typeId, String fileName, String remarks, 
            boolean required, boolean thumb, boolean file) {
        super(id, ctime, mtime);
        
        _expatId = expatId;
        _typeId = typeId;
        _fileName = fileName;
        _remarks = remarks;
        _required = required;
        _thumb = thumb;
        _file = file;
    }

    @Override
    public int getExpatId() {
        return _expatId;
    }

    /**
     * Returns null whatever file name was passed in; the stored name is available only through
     * getName.
     */
    @Override
    public String getFileName() {
        return null;
    }

    /**
     * Returns null whatever remarks were passed in, even though the constructor stores them.
     */
    @Override
    public String getRemarks() {
        return null;
    }

    /**
     * Always 0, because the record carries no size.
     */
    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public int getTypeId() {
        return _typeId;
    }

    @Override
    public String getName() {
        return _fileName;
    }

    @Override
    public boolean isRequired() {
        return _required;
    }

    /**
     * hasThumb and hasFile report the flags given at construction; they do not check stored data.
     */
    @Override
    public boolean hasThumb() {
        return _thumb;
    }

    @Override
    public boolean hasFile() {
        return _file;
    }
    
}
