/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.activation;

import fr.alnetix.viewshell.api.Event;
import fr.alnetix.viewshell.api.config.IConfigStore;
import fr.alnetix.viewshell.api.config.IConfigStoreEventContext;
import fr.alnetix.viewshell.api.locale.IDictionary;

import java.util.List;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * What the platform gives a service activator.
 */
public interface IServiceContext {
  BundleContext getBundleContext();

  /** The best ranked service of the type, or null. */
  <T> T getService(Class<T> type);

  <T> T getService(IServiceDefinition<T> definition);

  <T> IServiceDefinition<T> getDeclaredService(Class<T> type);

  <T> IServiceDefinition<T> defineService(Class<T> type);

  /** Highest ranking first; never null. */
  <T> List<IRankedService<T>> getRankedServices(Class<T> type);

  <T> List<IRankedService<T>> getRankedServices(IServiceDefinition<T> definition);

  <T> ServiceRegistration<T> register(Class<T> type, T service);

  <T> ServiceRegistration<T> register(Class<T> type, T service, int ranking);

  <T> ServiceRegistration<T> register(IServiceDefinition<T> definition, T service, int ranking);

  void unregister(ServiceRegistration<?> registration);

  IConfigStore getConfigStore();

  void setConfigStoreEventListener(Consumer<Event<IConfigStoreEventContext>> listener);

  IDictionary getDictionary(String name);
}
