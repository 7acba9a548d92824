/* Stand-in for the platform (fr.alnetix.viewshell), which cannot be had. */
package fr.alnetix.viewshell.activation;

import fr.alnetix.viewshell.api.Event;
import fr.alnetix.viewshell.api.activation.IRankedService;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.activation.IServiceDefinition;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.activation.ServiceFilter;
import fr.alnetix.viewshell.api.config.IConfigStoreEventContext;
import fr.alnetix.viewshell.api.locale.IDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * What AnnotationActivator gives one activation of a service activator. Lookups go to the OSGi
 * service registry on every call; registrations made here are removed by {@link #close()}.
 */
public final class ServiceContext implements IServiceContext {
  private final BundleContext bundleContext;
  private final RequireService[] required;
  private final List<ServiceRegistration<?>> registrations = new ArrayList<>();
  private final Map<String, IDictionary> dictionaries = new ConcurrentHashMap<>();
  private BundleConfigStore configStore;
  private boolean closed;

  ServiceContext(BundleContext bundleContext, RequireService[] required) {
    this.bundleContext = bundleContext;
    this.required = required;
  }

  @Override
  public BundleContext getBundleContext() {
    return bundleContext;
  }

  @Override
  public <T> T getService(Class<T> type) {
    return getService(new ServiceDefinition<>(type));
  }

  @Override
  public <T> T getService(IServiceDefinition<T> definition) {
    for (ServiceReference<T> reference : getReferences(definition)) {
      T service = bundleContext.getService(reference);
      if (service != null) {
        return service;
      }
    }
    return null;
  }

  /** The @RequireService declaration of the type (with its filter), else an unfiltered one. */
  @Override
  public <T> IServiceDefinition<T> getDeclaredService(Class<T> type) {
    ServiceDefinition<T> definition = new ServiceDefinition<>(type);
    for (RequireService require : required) {
      if (require.type() == type) {
        for (ServiceFilter filter : require.filter()) {
          definition.with(filter.key(), filter.value());
        }
        break;
      }
    }
    return definition;
  }

  @Override
  public <T> IServiceDefinition<T> defineService(Class<T> type) {
    return new ServiceDefinition<>(type);
  }

  @Override
  public <T> List<IRankedService<T>> getRankedServices(Class<T> type) {
    return getRankedServices(new ServiceDefinition<>(type));
  }

  @Override
  public <T> List<IRankedService<T>> getRankedServices(IServiceDefinition<T> definition) {
    List<IRankedService<T>> services = new ArrayList<>();
    for (ServiceReference<T> reference : getReferences(definition)) {
      T service = bundleContext.getService(reference);
      if (service != null) {
        services.add(new RankedService<>(service));
      }
    }
    return services;
  }

  /** The matching references, highest service.ranking first. */
  private <T> List<ServiceReference<T>> getReferences(IServiceDefinition<T> definition) {
    ServiceDefinition<T> def = (ServiceDefinition<T>) definition;
    List<ServiceReference<T>> references;
    try {
      references = new ArrayList<>(bundleContext.getServiceReferences(def.getType(), def.toFilter()));
    } catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException(def.toFilter(), e);
    } catch (IllegalStateException e) {
      return Collections.emptyList(); // the bundle is stopped
    }
    references.sort(Collections.reverseOrder());
    return references;
  }

  @Override
  public <T> ServiceRegistration<T> register(Class<T> type, T service) {
    return register(new ServiceDefinition<>(type), service, 0);
  }

  @Override
  public <T> ServiceRegistration<T> register(Class<T> type, T service, int ranking) {
    return register(new ServiceDefinition<>(type), service, ranking);
  }

  @Override
  public <T> ServiceRegistration<T> register(IServiceDefinition<T> definition, T service, int ranking) {
    ServiceDefinition<T> def = (ServiceDefinition<T>) definition;
    Hashtable<String, Object> properties = new Hashtable<>(def.getProperties());
    properties.put(Constants.SERVICE_RANKING, ranking);
    synchronized (this) {
      if (closed) {
        throw new IllegalStateException("Service context closed: cannot register " + def.getType().getName());
      }
    }
    // Registering fires service events, so it must not happen while holding the lock.
    ServiceRegistration<T> registration = bundleContext.registerService(def.getType(), service, properties);
    synchronized (this) {
      if (!closed) {
        registrations.add(registration);
        return registration;
      }
    }
    unregisterQuietly(registration); // closed meanwhile
    return registration;
  }

  @Override
  public void unregister(ServiceRegistration<?> registration) {
    synchronized (this) {
      registrations.remove(registration);
    }
    unregisterQuietly(registration);
  }

  @Override
  public synchronized BundleConfigStore getConfigStore() {
    if (configStore == null) {
      configStore = new BundleConfigStore(bundleContext);
    }
    return configStore;
  }

  @Override
  public void setConfigStoreEventListener(Consumer<Event<IConfigStoreEventContext>> listener) {
    getConfigStore().setListener(listener);
  }

  @Override
  public IDictionary getDictionary(String name) {
    return dictionaries.computeIfAbsent(name, n -> new BundleDictionary(bundleContext.getBundle(), n));
  }

  /** The types (class names) of the services registered through this context, in order. */
  synchronized List<String> getRegisteredTypes() {
    List<String> types = new ArrayList<>();
    for (ServiceRegistration<?> registration : registrations) {
      try {
        types.addAll(Arrays.asList((String[]) registration.getReference().getProperty(Constants.OBJECTCLASS)));
      } catch (IllegalStateException e) {
        // unregistered meanwhile
      }
    }
    return types;
  }

  /** Unregisters every service registered through this context, newest first. */
  void close() {
    List<ServiceRegistration<?>> toRemove;
    synchronized (this) {
      closed = true;
      toRemove = new ArrayList<>(registrations);
      registrations.clear();
      if (configStore != null) {
        configStore.setListener(null);
      }
    }
    Collections.reverse(toRemove);
    toRemove.forEach(ServiceContext::unregisterQuietly);
  }

  private static void unregisterQuietly(ServiceRegistration<?> registration) {
    try {
      registration.unregister();
    } catch (IllegalStateException e) {
      // already unregistered
    }
  }
}
