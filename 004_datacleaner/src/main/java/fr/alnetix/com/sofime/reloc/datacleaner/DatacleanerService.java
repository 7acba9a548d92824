/*
 * Service object registered under IDatacleanerService that exposes its activator and the logger
 * and data source it took from that activator. Both are read once, when the object is built.
 */
package fr.alnetix.com.sofime.reloc.datacleaner;

import fr.alnetix.com.sofime.reloc.api.datacleaner.IDatacleanerService;

import javax.sql.DataSource;

import org.slf4j.Logger;

final public class DatacleanerService implements IDatacleanerService
	{

		private DatacleanerServiceActivator _activator;
		private DataSource _dataSource;
		private Logger _logger;
		
		/**
		 * Package-private, so it is built only inside this package; the logger kept here is the
		 * one current at construction.
		 */
		DatacleanerService(DatacleanerServiceActivator activator)
			{
				_activator=activator;
				_logger=_activator.getLogger();
				_dataSource=_activator.getDataSource();
			}
		
		public DatacleanerServiceActivator getActivator()
			{
				return _activator;
			}

		public Logger getLogger()
			{
				return _logger;
			}

		public DataSource getDataSource()
			{
				return _dataSource;
			}

	}
