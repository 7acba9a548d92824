/*
 * Gives callers cached countries and call prefixes, each served by its own cache built over the
 * activator's data source and logger. Call prefix records reach back into this service through
 * getCountry to resolve their country, so both caches live on the same instance.
 */
package fr.alnetix.com.sofime.reloc.app.location;

import fr.alnetix.com.sofime.reloc.api.location.ICallCode;
import fr.alnetix.com.sofime.reloc.api.location.ICountry;
import fr.alnetix.com.sofime.reloc.api.location.ILocationService;
import fr.alnetix.com.sofime.reloc.app.AppActivator;

import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;

public final class LocationService implements ILocationService
{
    private final AppActivator _activator;
    private final Country.Cache _countryCache;
    private final CallCode.Cache _callCodeCache;
    
    
    
    public LocationService(AppActivator activator) {
        // Set before either cache is built, because Country.Cache calls getActivator() in its
        // constructor to bind its JSON mapper supplier.
        _activator = activator;
        _countryCache = new Country.Cache(this);
        _callCodeCache = new CallCode.Cache(this);
    }
    
    
    
    AppActivator getActivator() {
        return _activator;
    }
    
    DataSource getDataSource() {
        return _activator.getDataSource();
    }
    
    
    
    Logger getLogger() {
        return _activator.getLogger();
    }
    
    
    
    public long getCountriesLastModified() {
        return _countryCache.getLastModified();
    }
    
    public List<ICountry> listCountries() {
        return _countryCache.list(null);
    }
    
    /**
     * Backs CallCode.getCountry(), so the country lookup of each call prefix goes through this
     * cache.
     */
    public ICountry getCountry(int id) {
        return _countryCache.get(id);
    }


    public long getCallCodesLastModified() {
        return _callCodeCache.getLastModified();
    }

    public List<ICallCode> listCallCodes() {
        return _callCodeCache.list(null);
    }

    public ICallCode getCallCode(int id) {
        return _callCodeCache.get(id);
    }
}
