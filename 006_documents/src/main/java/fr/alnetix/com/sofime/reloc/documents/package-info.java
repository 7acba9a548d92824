/**
 * Registers the documents package with the activation framework. Its DocumentsActivator declares
 * that it requires a DataSource, an ITrackingService and an IImageProcessor, and that it provides
 * the generic, visit and expat document services. The package also declares an empty configuration
 * and names its dictionary "documents".
 */
@ActivationServices(serviceActivator = DocumentsActivator.class, configuration = @Configuration, require = {@RequireService(type = DataSource.class),
        @RequireService(type = ITrackingService.class), @RequireService(type = IImageProcessor.class)}, provide = {@ProvideService(type = IGenericDocumentService.class),
        @ProvideService(type = IVisitDocumentService.class), @ProvideService(type = IExpatDocumentService.class)}, dictionary = @Dictionary(name = "documents"))
package fr.alnetix.com.sofime.reloc.documents;

import fr.alnetix.com.sofime.reloc.api.documents.IExpatDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IGenericDocumentService;
import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocumentService;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;
import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.Configuration;
import fr.alnetix.viewshell.api.activation.Dictionary;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;

import javax.sql.DataSource;
