/* Stand-in for the platform host, which cannot be had: starts Felix, the platform services, the
   project's bundles and HTTP. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.activation.ActivationServices;
import fr.alnetix.viewshell.api.activation.ProvideService;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.locale.ILocaleService;
import fr.alnetix.viewshell.api.themes.ITemplateFunction;
import fr.alnetix.viewshell.api.themes.ITemplateSystem;
import fr.alnetix.viewshell.api.themes.IThemeService;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host: Felix with the platform API and shared libraries as system packages, the platform
 * services (DataSource, IConfigService, ILocaleService, IThemeService, ITemplateSystem name=ftl)
 * on the system bundle, the bundles <bundles.dir>/0*_*&#47;target/0*_*-1.0.0.jar, and HTTP under
 * /relocation. Settings: see {@link Settings}.
 */
public final class Host {
  private static final Logger LOG = LoggerFactory.getLogger(Host.class);
  /** How long start() waits for the bundles to register their declared services. */
  private static final long SERVICES_WAIT_MS = 60_000;

  private final Settings settings;
  private HikariDataSource dataSource;
  private Felix felix;
  private ServiceTracker<ITemplateFunction, ITemplateFunction> functions;
  private HttpHost http;

  private Host(Settings settings) {
    this.settings = settings;
  }

  /** Starts with the settings file (-Dsettings, default relocation.properties) and -D overrides. */
  public static void main(String[] args) {
    try {
      Host host = start(Settings.load());
      Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "host-stop"));
    } catch (Exception e) {
      LOG.error("The host did not start", e);
      System.exit(1);
    }
  }

  /** Starts with the built-in defaults overridden by the given settings. */
  public static Host start(Properties properties) throws Exception {
    Host host = new Host(new Settings(properties));
    try {
      host.run();
    } catch (Exception e) {
      host.stop();
      throw e;
    }
    return host;
  }

  /** The port HTTP listens on. */
  public int getHttpPort() {
    return http.getPort();
  }

  private void run() throws Exception {
    Path dataDir = settings.getPath("data.dir");
    Path homeDir = Files.createDirectories(dataDir.resolve("home"));
    Path uploadDir = Files.createDirectories(dataDir.resolve("uploads"));
    Path themeDir = settings.getPath("theme.dir");
    if (!Files.isDirectory(themeDir)) {
      LOG.warn("Theme folder {} is missing", themeDir);
    }
    int sessionTimeout = settings.getInt("session.timeout");

    HikariConfig db = new HikariConfig();
    db.setPoolName("relocation");
    db.setDriverClassName("org.postgresql.Driver");
    db.setJdbcUrl(settings.get("db.url"));
    db.setUsername(settings.get("db.user"));
    db.setPassword(settings.get("db.password"));
    db.setMaximumPoolSize(10);
    // Start even when the database is down (/status then says so).
    db.setInitializationFailTimeout(-1);
    dataSource = new HikariDataSource(db);

    Map<String, Object> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_STORAGE, dataDir.resolve("felix-cache").toString());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SystemPackages.compute());
    config.put(FelixConstants.LOG_LEVEL_PROP, "2");
    config.put(FelixConstants.LOG_LOGGER_PROP, new FelixLogger());
    for (String key : settings.all().stringPropertyNames()) {
      if (key.startsWith("config.")) {
        config.put(key, settings.get(key));
      }
    }
    felix = new Felix(config);
    felix.init();
    felix.start();
    BundleContext system = felix.getBundleContext();
    system.addBundleListener(event -> {
      if (event.getType() == BundleEvent.STARTED) {
        LOG.info("Bundle {} is ACTIVE", name(event.getBundle()));
      } else if (event.getType() == BundleEvent.STOPPED) {
        LOG.info("Bundle {} stopped", name(event.getBundle()));
      }
    });

    functions = new ServiceTracker<>(system, ITemplateFunction.class, null);
    functions.open();
    ThemeService theme = new ThemeService(themeDir);
    system.registerService(DataSource.class, dataSource, null);
    system.registerService(IConfigService.class, new ConfigService(homeDir.toString(), sessionTimeout), null);
    system.registerService(ILocaleService.class, new LocaleService(), null);
    system.registerService(IThemeService.class, theme, null);
    system.registerService(ITemplateSystem.class,
        new TemplateSystem(theme, () -> new ArrayList<>(functions.getTracked().values())),
        new Hashtable<>(Map.of("name", TemplateSystem.NAME)));
    LOG.info("Platform services registered: DataSource ({}), IConfigService, ILocaleService, "
        + "IThemeService ({}), ITemplateSystem name=ftl", settings.get("db.url"), themeDir);

    http = new HttpHost(system, settings.getInt("http.port"), sessionTimeout, theme, uploadDir);
    http.start();

    List<Bundle> bundles = new ArrayList<>();
    for (Path jar : findBundles(settings.getPath("bundles.dir"))) {
      bundles.add(system.installBundle(jar.toUri().toString()));
    }
    for (Bundle bundle : bundles) {
      try {
        bundle.start();
      } catch (BundleException | RuntimeException e) {
        LOG.error("Bundle {} did not start", name(bundle), e);
      }
    }
    waitForServices(bundles);
    LOG.info("Relocation host listening on http://127.0.0.1:{}{}/", getHttpPort(), HttpHost.MOUNT);
  }

  /** <dir>/0*_*&#47;target/0*_*-1.0.0.jar, sorted. */
  private static List<Path> findBundles(Path dir) throws IOException {
    List<Path> jars = new ArrayList<>();
    try (DirectoryStream<Path> modules = Files.newDirectoryStream(dir, "0*_*")) {
      for (Path module : modules) {
        Path target = module.resolve("target");
        if (Files.isDirectory(target)) {
          try (DirectoryStream<Path> files = Files.newDirectoryStream(target, "0*_*-1.0.0.jar")) {
            files.forEach(jars::add);
          }
        }
      }
    }
    if (jars.isEmpty()) {
      throw new IOException("No bundle in " + dir + "/0*_*/target: build the project first");
    }
    jars.sort(null);
    return jars;
  }

  /**
   * Waits until each bundle has registered a service of every type its package-info.java
   * provides, and logs it per bundle.
   */
  private void waitForServices(List<Bundle> bundles) throws InterruptedException {
    Map<Bundle, Set<String>> pending = new LinkedHashMap<>();
    for (Bundle bundle : bundles) {
      Set<String> types = declaredServices(bundle);
      if (types.isEmpty()) {
        LOG.info("Bundle {}: {}, provides no service", name(bundle), state(bundle));
      } else {
        pending.put(bundle, types);
      }
    }
    long deadline = System.currentTimeMillis() + SERVICES_WAIT_MS;
    while (true) {
      pending.entrySet().removeIf(e -> {
        Set<String> missing = missing(e.getKey(), e.getValue());
        if (missing.isEmpty()) {
          LOG.info("Bundle {}: {}, every declared service registered: {}", name(e.getKey()),
              state(e.getKey()), simpleNames(e.getValue()));
        }
        return missing.isEmpty();
      });
      if (pending.isEmpty() || System.currentTimeMillis() > deadline) {
        break;
      }
      Thread.sleep(100);
    }
    for (Map.Entry<Bundle, Set<String>> e : pending.entrySet()) {
      LOG.warn("Bundle {}: {}, declared services not registered: {}", name(e.getKey()),
          state(e.getKey()), simpleNames(missing(e.getKey(), e.getValue())));
    }
    long active = bundles.stream().filter(b -> b.getState() == Bundle.ACTIVE).count();
    if (active == bundles.size() && pending.isEmpty()) {
      LOG.info("All {} bundles ACTIVE with every declared service registered", bundles.size());
    } else {
      LOG.warn("{} of {} bundles ACTIVE; {} with missing services", active, bundles.size(), pending.size());
    }
  }

  /** The service types of the @ProvideService entries of the bundle's package-info classes. */
  private static Set<String> declaredServices(Bundle bundle) {
    Set<String> types = new LinkedHashSet<>();
    Enumeration<URL> entries = bundle.findEntries("/", "package-info.class", true);
    while (entries != null && entries.hasMoreElements()) {
      String path = entries.nextElement().getPath();
      String className = path.substring(1, path.length() - ".class".length()).replace('/', '.');
      try {
        ActivationServices services = bundle.loadClass(className).getAnnotation(ActivationServices.class);
        if (services != null) {
          for (ProvideService provide : services.provide()) {
            types.add(provide.type().getName());
          }
        }
      } catch (ClassNotFoundException | RuntimeException | LinkageError e) {
        LOG.warn("Bundle {}: cannot read {}", name(bundle), className, e);
      }
    }
    return types;
  }

  private static Set<String> missing(Bundle bundle, Set<String> types) {
    Set<String> missing = new LinkedHashSet<>(types);
    ServiceReference<?>[] refs = bundle.getState() == Bundle.ACTIVE ? bundle.getRegisteredServices() : null;
    if (refs != null) {
      for (ServiceReference<?> ref : refs) {
        for (String type : (String[]) ref.getProperty(Constants.OBJECTCLASS)) {
          missing.remove(type);
        }
      }
    }
    return missing;
  }

  private static List<String> simpleNames(Set<String> types) {
    List<String> names = new ArrayList<>();
    for (String type : types) {
      names.add(type.substring(type.lastIndexOf('.') + 1));
    }
    return names;
  }

  private static String name(Bundle bundle) {
    String name = bundle.getHeaders().get(Constants.BUNDLE_NAME);
    return name != null ? name : bundle.getSymbolicName();
  }

  private static String state(Bundle bundle) {
    switch (bundle.getState()) {
      case Bundle.ACTIVE:
        return "ACTIVE";
      case Bundle.RESOLVED:
        return "RESOLVED";
      case Bundle.INSTALLED:
        return "INSTALLED";
      case Bundle.STARTING:
        return "STARTING";
      case Bundle.STOPPING:
        return "STOPPING";
      default:
        return "UNINSTALLED";
    }
  }

  /** Stops HTTP, the framework (and so the bundles) and the database pool. */
  public void stop() {
    try {
      if (http != null) {
        http.stop();
      }
    } catch (Exception e) {
      LOG.warn("Stopping HTTP", e);
    }
    try {
      if (felix != null) {
        felix.stop();
        felix.waitForStop(30_000);
      }
    } catch (Exception e) {
      LOG.warn("Stopping the framework", e);
    }
    if (dataSource != null) {
      dataSource.close();
    }
    LOG.info("Relocation host stopped");
  }

  /** Felix's own log, into slf4j. */
  private static final class FelixLogger extends org.apache.felix.framework.Logger {
    private static final Logger FELIX = LoggerFactory.getLogger("felix");

    @Override
    protected void doLogOut(int level, String message, Throwable throwable) {
      if (level <= LOG_ERROR) {
        FELIX.error(message, throwable);
      } else if (level == LOG_WARNING) {
        FELIX.warn(message, throwable);
      } else if (level == LOG_INFO) {
        FELIX.info(message, throwable);
      } else {
        FELIX.debug(message, throwable);
      }
    }
  }
}
