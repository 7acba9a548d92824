/*
 * Represents a country as an immutable record with id, timestamps, label and per-locale names,
 * plus the nested cache that loads the countries from the database. Countries sort and print by
 * their label, and the cache decodes the translations column with the activator's shared Jackson
 * mapper into the locale map that each record holds.
 */
package fr.alnetix.com.sofime.reloc.app.location;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.app.AppActivator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class Country extends AbstractUpdatableRecord<ICountry> implements ICountry
{
    private final String _name;
    private final Map<Locale, String> _translations;
    
    
    
    Country(int id, Timestamp ctime, Timestamp mtime, String name, Map<Locale, String> translations) {
        super(id, ctime, mtime);
        _name = name;
        _translations = translations;
    }



    @Override
    public String getName() {
        return _name;
    }



    public Set<Locale> getTextLocales() {
        return _translations.keySet();
    }



    /**
     * Exact key lookup, so a locale without its own entry gives null rather than falling back to a
     * related locale.
     */
    public String getLocalText(Locale locale) {
        return _translations.get(locale);
    }



    public String getGlobalText() {
        return _name;
    }
    
    
    
    @Override
    public int compareTo(ICountry o) {
        // Identity or equals short-circuits to 0; otherwise the order is decided purely by
        // AppActivator.COMPARATOR applied to the two labels.
        return (this == o || equals(o)) ? 0 : AppActivator.COMPARATOR.compare(getName(), o.getName());
    }
    
    
    @Override
    public String toString() {
        return getName();
    }
    
    
    
    public static final class Cache extends AbstractUpdatableCache<ICountry>
    {
        private final Supplier<ObjectMapper> _jsonMapperDelegate;
        
        
        
        Cache(LocationService service) {
            super(service::getDataSource, service::getLogger, "country");
            _jsonMapperDelegate = service.getActivator()::getSharedJsonMapper;
        }



        protected String loadCacheSql() {
            // The table name builds both the text table and its key column: with "country" the
            // subquery reads country_text where ref_country = d.id. A country with no text rows
            // gets an empty JSON array, because array() over no rows is empty.
            return "select\n"
                    + "d.id, d.ctime, d.mtime, d.label,\n"
                    + "array_to_json(array( select json_build_object('code', locale_code, 'text', locale_text) from " + _tableName + "_text where ref_" + _tableName + " = d.id )) as translations\n"
                    + "from " + _tableName + " d";
        }



        @Override
        protected ICountry createRecord(ResultSet row) throws SQLException
        {
            return new Country(row.getInt("id"), row.getTimestamp("ctime"), row.getTimestamp("mtime"),
                    row.getString("label"), DataAccess.deserializeTranslations(_jsonMapperDelegate.get(), row.getString("translations")));
        }
        
    }
}
