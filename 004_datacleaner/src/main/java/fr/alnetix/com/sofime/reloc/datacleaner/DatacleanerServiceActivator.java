/*
 * Starts the datacleaner module. The constructor takes the data source, config and tracking
 * services from the context. It then builds the resource manager, the service and its worker, and
 * registers the service. The finally block marks the module active on success and calls close
 * otherwise, while any exception still propagates. close can run more than once, and a static
 * helper closes any number of AutoCloseables and ignores their failures.
 */
package fr.alnetix.com.sofime.reloc.datacleaner;

import fr.alnetix.com.sofime.reloc.api.datacleaner.IDatacleanerService;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;

import javax.sql.DataSource;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

final public class DatacleanerServiceActivator implements IServiceActivator
	{
		private final IConfigService _configService;
		private final DataSource _dataSource;

		private final BundleContext _bundleContext;		
		private final RessourceManager _ressouceMgr;
		private final ITrackingService _trackingService;
		private final DatacleanerWorker _worker;
		
		/**
		 * Volatile so that state changed by close is seen by other threads reading isActive or
		 * isClosed.
		 */
		private volatile boolean _active;
		private volatile boolean _closed = false;
		
		DatacleanerServiceActivator(IServiceContext context)
			{
				_bundleContext = context.getBundleContext();
				_dataSource = context.getService(DataSource.class);
				
				_configService = context.getService(IConfigService.class);
				_trackingService = context.getService(ITrackingService.class);
				_ressouceMgr = new RessourceManager(this, _bundleContext);
				getLogger().debug("DATACLEANER module started");
				
				boolean started = false;
				try {
					// Registering the DATACLEANER service
					DatacleanerService service = new DatacleanerService(this);
					// The worker is built before registration, so a failed registration still
					// leaves a worker for close to interrupt.
					_worker= new DatacleanerWorker(service);
					context.register(IDatacleanerService.class, service);
					// Has started
					started = true;
				} finally {
					if (started) _active = true;
					else close();
				}
			}

		public boolean isActive()
			{
				return _active;
			}
		
		public boolean isClosed() {
			return _closed;
		}
		
		public BundleContext getBundleContext() {
			return _bundleContext;
		}
		
		public Logger getLogger() {		
			// Fetched from the config service on every call rather than kept.
			return _configService.getUserLogger();
			}
	
		public DataSource getDataSource() {		
			return _dataSource;
		}
	
		public RessourceManager getRessouceMgr() {		
			return _ressouceMgr;
		}
		
		@Override
		public void close()
			{
				
				// Repeat calls return at once, so shutdown work runs only once.
				if (_closed) return;
				
				getLogger().debug("DATACLEANER module is shutting down");
				_closed = true;
				_active = false;

				// _worker is still null if the constructor failed before assigning it.
				if (_worker != null) _worker.interrupt();
			}

		/**
		 * A null first argument, a null or empty varargs array and null entries are all skipped;
		 * an exception from one close is ignored so that the rest are still closed.
		 */
		public static void close(AutoCloseable closeable, AutoCloseable...more) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch(Exception ex) {
					// ignored on close
				}
			}
			if (more == null || more.length == 0) return;
			for (AutoCloseable it : more) {
				if (it != null) {
					try {
						it.close();
					} catch(Exception ex) {
						// ignored on close
					}
				}
			}
		}
		public ITrackingService getTrackingService() {
			return _trackingService;
			}
		


		

	}
