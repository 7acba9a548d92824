/*
 * OSGi bundle activator that hands startup and shutdown to the generic annotation activator.
 * DirectoryActivator is the annotated descriptor, and the lookup object carries this class's
 * access rights.
 */
package fr.alnetix.com.sofime.reloc.directory;

import fr.alnetix.com.sofime.reloc.api.identity.IClientDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IExpatDirectory;
import fr.alnetix.com.sofime.reloc.api.identity.IStaffDirectory;
import fr.alnetix.viewshell.api.auth.IAuthnService;
import fr.alnetix.viewshell.api.http.IAddressableService;
import fr.alnetix.viewshell.api.themes.ITemplateSystem;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import javax.sql.DataSource;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activateur du bundle de l'annuaire, piloté par les annotations de
 * {@link DirectoryActivator}
 */
public class AnnotationActivator
        extends fr.alnetix.viewshell.activation.AnnotationActivator<DirectoryActivator>
        implements BundleActivator {

    public AnnotationActivator() {
        // The lookup is created here so it holds the access rights of this class's package.
        super(DirectoryActivator.class, MethodHandles.lookup());

        /**
         * Références explicites aux types de services utilisés par le bundle
         */
        Objects.requireNonNull(IClientDirectory.class);
        Objects.requireNonNull(IExpatDirectory.class);
        Objects.requireNonNull(IStaffDirectory.class);
        Objects.requireNonNull(IAuthnService.class);
        Objects.requireNonNull(IAddressableService.class);
        Objects.requireNonNull(ITemplateSystem.class);
        // Class literals are never null, so these checks never throw.
        Objects.requireNonNull(DataSource.class);
    }

    @Override
    public void start(BundleContext context) throws Exception {
        // start and stop only delegate; any extra bundle work would go after or before these
        // calls.
        super.start(context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }
}
