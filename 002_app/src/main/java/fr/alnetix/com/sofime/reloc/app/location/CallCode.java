/*
 * Models a call prefix tied to a country, read from the tel_zone table by the nested cache. Each
 * record keeps only the country id and asks the owning LocationService for the country every time
 * it is needed, so that id must be resolvable through the country cache whenever records are
 * sorted or their country is read.
 */
package fr.alnetix.com.sofime.reloc.app.location;

import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableCache;
import fr.alnetix.com.sofime.reloc.api.data.impl.AbstractUpdatableRecord;
import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Objects;

public final class CallCode extends AbstractUpdatableRecord<ICallCode> implements ICallCode
{
    private final LocationService _locationService;
    private final int _refCountry;
    private final String _callPrefix;
    
    
    
    private CallCode(LocationService locationService, int id, Timestamp ctime, Timestamp mtime, int refCountry, String callPrefix) {
        super(id, ctime, mtime);
        _locationService = locationService;
        _refCountry = refCountry;
        _callPrefix = callPrefix;
    }
    
    
    
    @Override
    public int compareTo(ICallCode o) {
        // Orders by country first, then by prefix as plain strings, so "33" sorts before "4"
        // because '3' < '4'; the id breaks any remaining tie, so records with distinct ids sharing
        // country and prefix do not compare as 0.
        if (this == o || equals(o))
            return 0;
        // Throws NullPointerException with the message "country" when getCountry() yields null for
        // this record's stored country id.
        int r = Objects.requireNonNull(getCountry(), "country")
                .compareTo(o.getCountry());
        if (r == 0) {
            r = Objects.requireNonNull(getCallPrefix(), "callPrefix")
                    .compareTo(o.getCallPrefix());
        }
        return (r != 0) ? r : Integer.compare(getId(), o.getId());
    }
    
    
    @Override
    public String toString() {
        return getCallPrefix();
    }
    
    
    
    @Override
    public ICountry getCountry() {
        return _locationService.getCountry(_refCountry);
    }



    @Override
    public String getCallPrefix() {
        return _callPrefix;
    }
    
    
    
    public static final class Cache extends AbstractUpdatableCache<ICallCode>
    {
        private final LocationService _locationService;
        
        
        
        Cache(LocationService locationService) {
            super(locationService::getDataSource, locationService::getLogger, "tel_zone");
            _locationService = locationService;
        }



        protected String loadCacheSql() {
            // There is no order by here, so rows arrive in whatever order the database returns
            // them.
            return "select\n"
                    + "id, ctime, mtime, ref_country, zone_prefix\n"
                    + "from " + _tableName;
        }



        @Override
        protected ICallCode createRecord(ResultSet row) throws SQLException
        {
            return new CallCode(_locationService, row.getInt("id"), row.getTimestamp("ctime"),
                    row.getTimestamp("mtime"), row.getInt("ref_country"), row.getString("zone_prefix"));
        }
    }
}
