/*
 * Immutable record for one row of document_type_text, and the cache that loads the whole table
 * with no ordering. Each record holds a name, a locale and a text. The locale string is converted
 * once, at construction, through DataAccess.toCachedLocale.
 */
package fr.alnetix.com.sofime.reloc.documents.db;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.documents.IDocumentTypeText;
import fr.alnetix.com.sofime.reloc.documents.DocumentsActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;

public final class DocumentTypeText extends AbstractUpdatableRecord<IDocumentTypeText> 
    implements IDocumentTypeText {
    
    public final static class Cache extends AbstractUpdatableCache<IDocumentTypeText> {

        public Cache(DocumentsActivator activator) {
            super(activator::getDataSource, activator::getLogger, "document_type_text");
        }

        @Override
        protected String loadCacheSql() {
            // Column mapping to the record: location becomes the name, locale_text the locale
            // string, and message the text.
            final String sql = String.format("SELECT id, ctime, mtime, location, locale_text, message  FROM %1$s", _tableName);
            return sql;
        }

        @Override
        protected IDocumentTypeText createRecord(ResultSet row) throws SQLException {
            // Reads follow the SELECT order by position. Reordering either side would silently
            // swap name, locale and text, because all three are strings.
            int p = 0;
            final int id = row.getInt(++p);
            return new DocumentTypeText( 
                    id,
                    row.getTimestamp(++p), row.getTimestamp(++p),
                    row.getString(++p),
                    row.getString(++p),
                    row.getString(++p)
            );
        }

        
    }
    
    private final String _name;
    private final Locale _locale;
    private final String _text;
    

    private DocumentTypeText(int id, Timestamp ctime, Timestamp mtime, String name, String locale, String message) {
        super(id, ctime, mtime);
        
        this._name = name;
        // Converted here, so getLocale returns the prepared Locale without parsing it on each
        // call.
        this._locale = DataAccess.toCachedLocale(locale);
        this._text = message;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public String getText() {
        return _text;
    }

}
