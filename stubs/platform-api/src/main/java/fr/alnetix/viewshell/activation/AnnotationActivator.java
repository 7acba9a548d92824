/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.activation;

import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.IServiceActivator;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.activation.Implementation;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.activation.RequireService;
import fr.alnetix.viewshell.api.activation.ServiceFilter;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the bundle activators of packages annotated with @ActivationServices.
 * <p>
 * start() tracks every required service. While every mandatory one is present, the service
 * activator is constructed with a new {@link ServiceContext}, and the provided implementation
 * classes are registered through that context. When a mandatory service goes away, or on stop(),
 * the activator is closed and everything registered through its context is unregistered; it is
 * built again once all mandatory services are back.
 * <p>
 * The state changes run in the tracker callbacks, on the thread that fired the service event. A
 * change requested while one is running (re-entrantly on the same thread, or from another thread)
 * is run by that running one afterwards, so no thread ever waits here.
 *
 * @param <T> the service activator the annotation names
 */
public class AnnotationActivator<T extends IServiceActivator> implements BundleActivator {
  private final Class<T> type;
  private final MethodHandles.Lookup lookup;
  private final Logger log;

  private final List<ServiceTracker<?, ?>> trackers = new ArrayList<>();
  /** Required entries without a service (only mandatory entries count). */
  private final AtomicInteger missing = new AtomicInteger();
  /** Pending state change requests; the caller that raises it from 0 runs them. */
  private final AtomicInteger requests = new AtomicInteger();
  private volatile boolean started;
  /** A mandatory service went away: rebuild the activator (it may hold that service). */
  private volatile boolean mandatoryRemoved;
  /** A mandatory service came or went: retry after a failed activation. */
  private volatile boolean mandatoryChanged;

  // Touched only by the thread running the state changes.
  private BundleContext bundleContext;
  private ActivationServices services;
  private ServiceContext serviceContext;
  private IServiceActivator activator;
  private boolean failed;

  /**
   * @param type the service activator class
   * @param lookup a lookup created in the bundle's package, able to reach its constructor
   */
  protected AnnotationActivator(Class<T> type, MethodHandles.Lookup lookup) {
    this.type = type;
    this.lookup = lookup;
    this.log = LoggerFactory.getLogger(type);
  }

  @Override
  public void start(BundleContext context) throws Exception {
    services = type.getPackage().getAnnotation(ActivationServices.class);
    if (services == null) {
      log.error("No @ActivationServices on package {}: {} stays inactive", type.getPackage().getName(),
          type.getName());
      return;
    }
    bundleContext = context;
    failed = false;
    for (RequireService require : services.require()) {
      ServiceDefinition<?> definition = new ServiceDefinition<>(require.type());
      for (ServiceFilter filter : require.filter()) {
        definition.with(filter.key(), filter.value());
      }
      if (!require.optional()) {
        missing.incrementAndGet();
      }
      trackers.add(new ServiceTracker<>(context, context.createFilter(definition.toFilter()),
          new Customizer(!require.optional())));
    }
    for (ServiceTracker<?, ?> tracker : trackers) {
      tracker.open();
    }
    started = true;
    update();
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    started = false;
    update();
    for (ServiceTracker<?, ?> tracker : trackers) {
      tracker.close();
    }
    trackers.clear();
    missing.set(0);
  }

  /** Runs the pending state changes, unless a caller up the stack or another thread is at it. */
  private void update() {
    if (requests.getAndIncrement() != 0) {
      return;
    }
    int done = 1;
    do {
      boolean ready = started && missing.get() == 0;
      boolean removed = mandatoryRemoved;
      mandatoryRemoved = false;
      if (mandatoryChanged) {
        mandatoryChanged = false;
        failed = false;
      }
      if (activator != null && (!ready || removed)) {
        deactivate();
      }
      if (ready && activator == null && !failed) {
        activate();
      }
      done = requests.addAndGet(-done);
    } while (done != 0);
  }

  private void activate() {
    ServiceContext context = new ServiceContext(bundleContext, services.require());
    // The module is built with its bundle's class loader as the context class loader, so threads
    // it starts inherit it and class-path lookups by shared libraries (iText fonts) see the bundle.
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(type.getClassLoader());
    try {
      MethodHandle constructor = lookup.findConstructor(type,
          MethodType.methodType(void.class, IServiceContext.class));
      activator = type.cast(constructor.invoke(context));
      serviceContext = context;
      for (ProvideService provide : services.provide()) {
        for (Implementation implementation : provide.implementation()) {
          Object service = lookup.findConstructor(implementation.type(), MethodType.methodType(void.class))
              .invoke();
          register(context, provide.type(), service);
        }
      }
    } catch (Throwable e) {
      log.error("Cannot activate {}", type.getName(), e);
      failed = true;
      if (activator != null) {
        deactivate();
      } else {
        context.close();
      }
      return;
    } finally {
      thread.setContextClassLoader(previous);
    }
    log.info("Activated {}: registered services {}", type.getName(),
        new LinkedHashSet<>(context.getRegisteredTypes()));
  }

  private static <S> void register(ServiceContext context, Class<S> type, Object service) {
    context.register(type, type.cast(service));
  }

  private void deactivate() {
    try {
      activator.close();
    } catch (RuntimeException e) {
      log.error("Error closing {}", type.getName(), e);
    } finally {
      activator = null;
      serviceContext.close();
      serviceContext = null;
      log.info("Deactivated {}", type.getName());
    }
  }

  /** Counts the services of one required entry; changes of mandatory ones trigger update(). */
  private final class Customizer implements ServiceTrackerCustomizer<Object, ServiceReference<Object>> {
    private final boolean mandatory;
    private final AtomicInteger count = new AtomicInteger();

    Customizer(boolean mandatory) {
      this.mandatory = mandatory;
    }

    @Override
    public ServiceReference<Object> addingService(ServiceReference<Object> reference) {
      if (count.getAndIncrement() == 0 && mandatory) {
        missing.decrementAndGet();
      }
      changed(false);
      return reference;
    }

    @Override
    public void modifiedService(ServiceReference<Object> reference, ServiceReference<Object> service) {
    }

    @Override
    public void removedService(ServiceReference<Object> reference, ServiceReference<Object> service) {
      if (count.decrementAndGet() == 0 && mandatory) {
        missing.incrementAndGet();
      }
      changed(true);
    }

    private void changed(boolean removed) {
      if (mandatory && started) {
        if (removed) {
          mandatoryRemoved = true;
        }
        mandatoryChanged = true;
        update();
      }
    }
  }
}
