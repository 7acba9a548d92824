/*
 * Wires the auto-mail service into the host's activation framework. On construction it resolves
 * the declared DataSource and the config service from the context. It then registers an
 * AutoMailService that reads both back through the package-private getters.
 */
package fr.alnetix.com.sofime.reloc.automail;

import fr.alnetix.com.sofime.reloc.api.automail.IAutoMailService;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;

import javax.sql.DataSource;

/**
 * Activator of the {@link IAutoMailService} service.
 * 
 */
public final class AutoMailActivator implements IServiceActivator {
	private final DataSource _ds;
	private final IConfigService _cs;

	AutoMailActivator(final IServiceContext context) {
		this._ds = context.getService(context.getDeclaredService(DataSource.class));
		this._cs = context.getService(IConfigService.class);
		// Both fields are assigned before this line, so the AutoMailService, handed this
		// activator, can already read them.
		context.register(IAutoMailService.class, new AutoMailService(this));
	}

	DataSource getDataSource() {
		return this._ds;
	}

	IConfigService getConfigService() {
		return this._cs;
	}
	
	

	public void close() {
		// Nothing to be done
	}
}
