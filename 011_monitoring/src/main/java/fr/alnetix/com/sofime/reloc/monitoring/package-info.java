/**
 * Declares MonitoringActivator as this package's activator, needing an optional DataSource and
 * providing an IAddressableService, so the probe must tolerate an absent DataSource.
 */
@ActivationServices(serviceActivator = MonitoringActivator.class, require = @RequireService(type = DataSource.class, optional = true), provide = @ProvideService(type = IAddressableService.class))
package fr.alnetix.com.sofime.reloc.monitoring;

import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.http.IAddressableService;

import javax.sql.DataSource;
