@ActivationServices(serviceActivator = TrackingActivator.class, configuration = @Configuration, require = @RequireService(type = DataSource.class), provide = @ProvideService(type = ITrackingService.class), dictionary = @Dictionary(name = "tracking"))
package fr.alnetix.com.sofime.reloc.tracking;

import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.Dictionary;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
