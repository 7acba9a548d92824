/*
 * Immutable, archivable tag record, and a cache that loads tags from a table the caller chooses,
 * so one class can serve several tag tables. Each row yields an id, two timestamps, an archived
 * flag and the tag text.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractArchivableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.documents.ITag;
import fr.alnetix.com.sofime.reloc.documents.DocumentsActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class Tag extends AbstractArchivableRecord<ITag> 
        implements ITag {
    
    public final static class Cache extends AbstractUpdatableCache<ITag> {

        public Cache(DocumentsActivator activator, String tagTableName) {
            super(activator::getDataSource, activator::getLogger, tagTableName);
        }

        @Override
        protected String loadCacheSql() {
            // is_archived is compared with 1 in SQL so it reads as a boolean. A NULL value also
            // reads as false.
            final String sql = String.format("SELECT id, ctime, mtime, (is_archived = 1), tag FROM %1$s", 
                    _tableName);
            return sql;
        }

        @Override
        protected ITag createRecord(ResultSet row) throws SQLException {
            int p = 0;
            final int id = row.getInt(++p);
            // Reads follow the SELECT order by position, so the query and this call must change
            // together.
            return new Tag(id, row.getTimestamp(++p), row.getTimestamp(++p),
                    row.getBoolean(++p), row.getString(++p));
        }

        
    }
    
    private final String _name;
    
    
    public Tag(int id, Timestamp ctime, Timestamp mtime, boolean archived, String name) {
        super(id, ctime, mtime, archived);
        _name = name;
    }

    @Override
    public String getName() {
        return _name;
    }
    
    @Override
    public String toString() {
        // Returns the bare tag text, or null when the tag column was NULL.
        return _name;
    }
    
}
