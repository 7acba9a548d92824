/**
 * Declares the module's activation: DirectoryActivator runs with a configuration and requires a
 * DataSource and a template system filtered on name equal to ftl. In return the module provides
 * the authentication service, the client, expat and staff directories, and addressable HTTP
 * services. Its texts come from the dictionary named directory.
 */
@ActivationServices(serviceActivator = DirectoryActivator.class, configuration = @Configuration, require = {@RequireService(type = DataSource.class),
        @RequireService(type = ITemplateSystem.class, filter = @ServiceFilter(key = "name", value = "ftl"))}, provide = {@ProvideService(type = IAuthnService.class),
        @ProvideService(type = IClientDirectory.class), @ProvideService(type = IExpatDirectory.class),
        @ProvideService(type = IStaffDirectory.class), @ProvideService(type = IAddressableService.class)}, dictionary = @Dictionary(name = "directory"))
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.Dictionary;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.activation.ServiceFilter;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.themes.ITemplateSystem;

import javax.sql.DataSource;
