/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.activation;

import fr.alnetix.viewshell.api.activation.IServiceActivator;

import java.lang.invoke.MethodHandles;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Base of the bundle activators of packages annotated with @ActivationServices.
 *
 * @param <T> the service activator the annotation names
 */
public class AnnotationActivator<T extends IServiceActivator> implements BundleActivator {
  private final Class<T> type;
  private final MethodHandles.Lookup lookup;

  /**
   * @param type the service activator class
   * @param lookup a lookup created in the bundle's package, able to reach its constructor
   */
  protected AnnotationActivator(Class<T> type, MethodHandles.Lookup lookup) {
    this.type = type;
    this.lookup = lookup;
  }

  @Override
  public void start(BundleContext context) throws Exception {
  }

  @Override
  public void stop(BundleContext context) throws Exception {
  }
}
