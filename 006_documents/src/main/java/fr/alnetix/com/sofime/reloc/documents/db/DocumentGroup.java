/*
 * Immutable, archivable record for a library document group, plus the cache that loads every group
 * from document_group. The cache runs one query sorted by group_display_order and builds one
 * record per row. Records then order themselves through the shared display-order comparison.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.data.IDisplayOrdered;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.documents.ILibraryDocumentGroup;
import fr.alnetix.com.sofime.reloc.documents.DocumentsActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class DocumentGroup extends AbstractArchivableRecord<ILibraryDocumentGroup>
        implements ILibraryDocumentGroup {
    
    public final static class Cache extends AbstractUpdatableCache<ILibraryDocumentGroup> {

        public Cache(DocumentsActivator activator) {
            super(activator::getDataSource, activator::getLogger, "document_group");
        }

        @Override
        protected String loadCacheSql() {
            final String sql = String.format(
                    "SELECT id, ctime, mtime, is_archived, group_name, group_display_order FROM %1$s ORDER BY group_display_order",
                    _tableName);
            return sql;
        }

        @Override
        protected ILibraryDocumentGroup createRecord(ResultSet row) throws SQLException {
            // Columns are read by position in SELECT order, so the query and this call must change
            // together. is_archived arrives as an int, not a boolean.
            int p = 0;
            final int id = row.getInt(++p);
            return new DocumentGroup(id, row.getTimestamp(++p), row.getTimestamp(++p), row.getInt(++p),
                    row.getString(++p), row.getInt(++p));
        }
    } 
    
    protected final String _name;
    /**
     * Display-order value that compareTo hands to IDisplayOrdered through getDisplayOrder.
     */
    protected final int _displayOrder;
    
    public DocumentGroup(int id, Timestamp ctime, Timestamp mtime, int archived, String name, int displayOrder) {
        super(id, ctime, mtime, archived);
        
        _name = name;
        _displayOrder = displayOrder;
    }

    @Override
    public int compareTo(ILibraryDocumentGroup o) {
        return IDisplayOrdered.compareDisplayOrder(this, o);
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public int getDisplayOrder() {
        return _displayOrder;
    }
    
}
