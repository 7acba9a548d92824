/*
 * Wires the geotag service together. It takes the configuration service and the declared
 * DataSource from the service context, and it creates one shared Jackson mapper, the HTTP client
 * and the background worker. It also keeps the search endpoint URL in step with the config store.
 * The worker thread polls isActive and isClosed, and on each pass it borrows the data source,
 * mapper and client from here.
 */
package fr.alnetix.com.sofime.reloc.geotag;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.CommonServices;
import fr.alnetix.viewshell.api.Event;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.config.IConfigStore;
import fr.alnetix.viewshell.api.config.IConfigStoreEventContext;

import java.net.URL;

import javax.sql.DataSource;

import org.slf4j.Logger;

public final class GeotagActivator implements IServiceActivator {
    
    public static final String KEY_ENDPOINT = "search.endpoint";
    
    public final static String DEFAULT_ENDPOINT = "https://api-adresse.data.gouv.fr/search/";
    
    
    private final IServiceContext _serviceContext;
    private final IConfigService _cs; private final IConfigStore _options;
    private final DataSource _ds; private final ObjectMapper _sharedJsonMapper;
    /**
     * These fields are volatile because the worker thread reads them while the config listener and
     * close write them from other threads.
     */
    private final GeotagWorker _worker;private final GeotagClient _client; private volatile URL _endPoint;private volatile boolean _active;
    
    private volatile boolean _closed;
    
    /**
     * The worker thread starts before the options are loaded, but _active stays false until the
     * finally block, so the worker only idles in standby until construction succeeds; an exception
     * calls close, which interrupts it.
     */
    GeotagActivator(IServiceContext context) {
        _serviceContext = context;
        _cs = context.getService(IConfigService.class);
        _ds = context.getService(context.getDeclaredService(DataSource.class));
        _sharedJsonMapper = new ObjectMapper();
        _client = new GeotagClient(this);
        _endPoint = null;
        boolean done = false;
        try {
            _worker = new GeotagWorker(this);
            
            _options = context.getConfigStore();
            CommonServices.getAndSetDefault(_options, KEY_ENDPOINT, DEFAULT_ENDPOINT);
            _options.store();
            context.setConfigStoreEventListener(this::updateOptions);
            updateOptions(null);
            done = true;
        } finally {
            // activate only once fully initialized, otherwise release what was started
            if(done) {_active = true; }else{ close(); }
        }
    }
    
    /**
     * Runs once at startup and again on each config store event. A null or empty value, or one
     * that is not a valid URL, leaves _endPoint null, so the client reports itself unconfigured
     * and each worker pass returns at once.
     */
    private void updateOptions(Event<IConfigStoreEventContext> evt) {
        try {
            String endPoint = _options.getString(KEY_ENDPOINT);
            if(endPoint==null || endPoint.isEmpty())
                _endPoint = null;
            else
                _endPoint = new URL(endPoint);
        } catch (Exception e) {
            getLogger().error("{} configuration fault", KEY_ENDPOINT, e);
            _endPoint = null;            
        }
    }
    
    public Logger getLogger() { return _cs.getUserLogger();}
    
    public DataSource getDataSource() { return _ds;}

    IServiceContext getServiceContext() {
        return _serviceContext;
    }
    
    GeotagClient getApiClient() {
        return _client;
    }
    
    URL getApiEndPoint() {
        return _endPoint;
    }
    
    public ObjectMapper getSharedJsonMapper() { return _sharedJsonMapper; }
    
    public boolean isActive() { return _active; }
    
    public boolean isClosed() { return _closed; }
    
    @Override
    public void close() {
        // Repeat calls return here, so the worker is interrupted only once.
        if(_closed)
            return;
        _closed = true;
        _active = false;
        if (_worker != null) _worker.interrupt();
    }

}
