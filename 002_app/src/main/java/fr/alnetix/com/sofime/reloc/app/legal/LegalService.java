/*
 * Gives callers legal notices by delegating lookups to a single LegalNotice.Cache, and hands that
 * cache its data source, logger and activator through the package-private getters.
 */
package fr.alnetix.com.sofime.reloc.app.legal;

import fr.alnetix.com.sofime.reloc.api.legal.ILegalNotice;
import fr.alnetix.com.sofime.reloc.api.legal.ILegalService;
import fr.alnetix.com.sofime.reloc.app.AppActivator;

import javax.sql.DataSource;

import org.slf4j.Logger;

public final class LegalService implements ILegalService
{
    private final AppActivator _activator;
    private final LegalNotice.Cache _legalNoticeCache;
    
    
    
    public LegalService(AppActivator activator) {
        // Must come before building the cache, whose constructor calls getActivator() straight
        // away to bind its JSON mapper supplier.
        _activator = activator;
        _legalNoticeCache = new LegalNotice.Cache(this);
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
    
    
    
    public long getLegalNoticesLastModified() {
        return _legalNoticeCache.getLastModified();
    }

    public ILegalNotice getLegalNotice(int id) {
        return _legalNoticeCache.get(id);
    }

    public ILegalNotice getLegalNotice(String label) {
        // Null or empty labels return null without consulting the cache; otherwise the match on
        // getName() is exact and case-sensitive.
        if (label == null || label.isEmpty())
            return null;
        return _legalNoticeCache.find(l -> label.equals(l.getName()));
    }

}
