/*
 * Base for database-backed documents: it holds the metadata of one row (name, remarks, type
 * reference, media types, size) and streams that row's thumbnail or file bytes on demand.
 * Subclasses choose the table to read from. The shared document service supplies media-type
 * lookup, document types, connections and read tracking. Binary content is not kept in any field;
 * each streaming call opens its own connection, selects one column for this id and copies it to
 * the caller's stream.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.documents.IDocument;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentType;
import fr.alnetix.com.sofime.reloc.documents.AbstractDocumentService;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

public abstract class AbstractDocument extends AbstractUpdatableRecord<IDocument>
        implements IDocument {
    /**
     * Document type id. getDocumentType resolves it through the service on each call.
     */
    protected final int _refType;
    
    private final String _tableName;
    protected final String _name;
    protected final IMediaType _thumbType;
    protected final String _fileName;
    private final String _remarks;
    protected final IMediaType _fileType;
    protected final long _fileSize;
    
    protected final AbstractDocumentService _ds;
    
    private final ITicket _ticket;

    public AbstractDocument(AbstractDocumentService ds, ITicket ticket, String tableName, int id, Timestamp ctime,
            Timestamp mtime,
            String fileName, String remarks, int refType,
            String fileType, int fileSize, String thumbType) {
        super(id, ctime, mtime);
        
        _ds = ds;
        _ticket = ticket;
        _tableName = tableName;
        
        // _name and _fileName both come from fileName, so getName and getFileName return the same
        // value.
        _name = fileName;
        _fileName = fileName;
        _remarks = remarks;
        _refType = refType;
        
        // Media types are resolved once, at construction. A null type string leaves the field
        // null, which makes hasFile or hasThumb return false.
        _fileType = fileType != null ? ds.getMediaType(fileType) : null;
        _fileSize = fileSize;
        _thumbType = thumbType != null ? ds.getMediaType(thumbType) : null;
    }

    @Override
    public int compareTo(IDocument o) {
        // A null name on the other document throws NullPointerException. A null name on this
        // document sorts first: comparing null with "a" gives -1.
        final String other = Objects.requireNonNull(o.getName(), "name");
        return _name != null ? _name.compareTo(other) : -1;
    }

    @Override
    public String getName() {
        return _name;
    }

    public String getRemarks() {
        return _remarks;
    }

    @Override
    public String getFileName() {
        return this._fileName;
    }

    @Override
    public long getFileSize() {
        return this._fileSize;
    }

    @Override
    public boolean hasThumb() {
        return _thumbType != null;
    }

    @Override
    public boolean hasFile() {
        return _fileType != null;
    }

    @Override
    public IMediaType getThumbType() {
        return _thumbType;
    }

    @Override
    public IMediaType getFileType() {
        return _fileType;
    }

    @Override
    public void writeThumbTo(OutputStream target) throws IOException {
        // Reads the thumb_data column of this row. An absent row or a NULL column ends in
        // IOException.
        writeBinaryTo(_tableName, "thumb_data", _id, target);
    }
    
    @Override
    public void writeDocumentTo(OutputStream stream) throws IOException {
        writeBinaryTo(_tableName, "file_data", _id, stream);
    }

    @Override
    public int getTypeId() {
        return this._refType;
    }
    
    @Override
    public IDocumentType getDocumentType() {
        return _ds.getDocumentType(_refType);
    }
    
    /**
     * Copies one binary column to target, then records the read with the tracking service under
     * the ticket given at construction. The table and column names go into the SQL text as they
     * are, while id is bound as a parameter.
     */
    private void writeBinaryTo(String tablename, String binaryFieldName, int id, OutputStream target) throws IOException {
        Objects.requireNonNull(target, "stream");
        
        try (final Connection conn = _ds.connect();) {
            // Set only after a full copy. A missing row, or a NULL column dropped by the IS NOT
            // NULL filter, therefore ends in the "Cannot fetch" IOException.
            boolean written = false;
            
            try (final PreparedStatement stmt = conn.prepareStatement(String.format(
                            "SELECT %2$s FROM %1$s WHERE id = ? AND %2$s IS NOT NULL LIMIT 1", tablename,
                            binaryFieldName));) {
                
                stmt.setInt(1, id);
                
                try (final ResultSet rset = stmt.executeQuery();) {
                
                    if (rset.next()) {
                        try (final InputStream source = rset.getBinaryStream(1);) {
                            IOUtils.copy(source, target);
                        }
                        
                        // Tracking runs only after the copy finishes. If IOUtils.copy throws an
                        // IOException, it leaves this method before tracking.
                        _ds.getTrackingService().trackReadBinaryDocument(_ticket, _tableName, _id);
                        
                        written = true;
                    }
                }
            } catch (final SQLException e) {
                // Faults while querying or reading are reported with the document id, and bytes
                // already copied stay in target. Faults on connecting or closing the connection
                // reach the outer catch instead.
                throw new IOException(String.format(Locale.ROOT, "Cannot write file (%d) to stream.", id), e);
            }
            
            if (!written) {
                throw new IOException(String.format(Locale.ROOT, "Cannot fetch file (%d).", id));
            }
            
        } catch (final SQLException ee) {
            throw new IOException("database access error", ee);
        }
    }
    
}
