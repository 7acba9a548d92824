/*
 * Runs the photo service's lifecycle: the constructor looks up the config service, data source and
 * image processor from the service context and starts a PhotoWorker thread, which then reads them
 * back through the getters. Two volatile flags are shared with that thread: isActive lets it do
 * work and isClosed ends its loop.
 */
package fr.alnetix.com.sofime.reloc.photo;

import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;

import javax.sql.DataSource;

import org.slf4j.Logger;

public final class PhotoActivator implements IServiceActivator {

    private final IConfigService _cs;
    private final DataSource _ds;
    private final IImageProcessor _ip;
    private final PhotoWorker _worker;
    private volatile boolean _active;
    private volatile boolean _closed = false;

    /* package */ PhotoActivator(final IServiceContext context) {
        _cs = (IConfigService) context.getService(IConfigService.class);
        _ds = (DataSource) context.getService(context.getDeclaredService(DataSource.class));
        _ip = (IImageProcessor) context.getService(context.getDeclaredService(IImageProcessor.class));
        // started stays false if the PhotoWorker constructor throws; the finally block then runs
        // close while _worker is still null and lets the exception propagate.
        boolean started = false;
        try {
            _worker = new PhotoWorker(this);
            started = true;
        } finally {
            if (started) {
                // The worker thread is already running here, so its first pass may still see
                // inactive, log standby and wait for the next minute.
                _active = true;
            } else {
                this.close();
            }
        }
    }

    public boolean isActive() {
        return _active;
    }

    public boolean isClosed() {
        return _closed;
    }

    public void close() {
        // Repeat calls return at once, so the worker is interrupted only on the first call.
        if (_closed) {
            return;
        }

        _closed = true;
        _active = false;
        if (_worker != null) _worker.interrupt();
    }

    public Logger getLogger() {
        return _cs.getUserLogger();
    }

    public DataSource getDataSource() {
        return _ds;
    }

    public IImageProcessor getImageProcessor() {
        return _ip;
    }
}
