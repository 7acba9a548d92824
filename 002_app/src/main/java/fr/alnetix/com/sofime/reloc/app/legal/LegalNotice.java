/*
 * Represents one legal notice row as an immutable record holding its id, timestamps, label and
 * per-locale texts, and supplies the nested cache that builds those records from the database. The
 * cache query gathers each notice's translation rows into a JSON array within the same select, and
 * createRecord decodes that array with the activator's shared Jackson mapper into the locale map
 * kept by the record.
 */
package fr.alnetix.com.sofime.reloc.app.legal;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.legal.ILegalNotice;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class LegalNotice extends AbstractUpdatableRecord<ILegalNotice> implements ILegalNotice
{
    private final String _name;
    private final Map<Locale, String> _translations;
    
    private LegalNotice(int id, Timestamp ctime, Timestamp mtime, String name, Map<Locale, String> translations) {
        super(id, ctime, mtime);
        _name = name;
        _translations = translations;
    }
    
    
    
    @Override
    public String toString() {
        return getId() + ": " + getName();
    }
    
    @Override
    public String getName() {
        return _name;
    }



    /**
     * Returns the key set view of the translation map, so it lists exactly the locales for which
     * getLocalText finds a text.
     */
    public Set<Locale> getTextLocales() {
        return _translations.keySet();
    }



    /**
     * Exact key lookup with no fallback: a record holding only a text under Locale.FRENCH returns
     * null for Locale.FRANCE, because fr and fr_FR are different keys.
     */
    public String getLocalText(Locale locale) {
        return _translations.get(locale);
    }



    public String getGlobalText() {
        return _name;
    }
    
    
    
    public static final class Cache extends AbstractUpdatableCache<ILegalNotice>
    {
        private final Supplier<ObjectMapper> _jsonMapperDelegate;
        
        
        
        Cache(LegalService service) {
            super(service::getDataSource, service::getLogger, "legal_notice");
            // The receiver service.getActivator() is evaluated here, once, while
            // getSharedJsonMapper runs on every get(), so the activator must already be set when
            // the service builds this cache.
            _jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
        }



        protected String loadCacheSql() {
            return "select\n"
                    + "ln.id, ln.ctime, ln.mtime, ln.label,\n"
                    + "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from legal_notice_text where ref_legal_notice = ln.id )) as translations\n"
                    + "from " + _tableName + " ln\n"
                    + "order by ln.id";
        }



        @Override
        protected ILegalNotice createRecord(ResultSet row) throws SQLException
        {
            return new LegalNotice(row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
                    row.getString("label"), DataAccess.deserializeTranslations(_jsonMapperDelegate.get(), row.getString("translations")));
        }
    }
}
