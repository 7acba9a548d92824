/* Stand-in for the platform (fr.alnetix.viewshell), which cannot be had. */
package fr.alnetix.viewshell.activation;

import fr.alnetix.viewshell.api.Event;
import fr.alnetix.viewshell.api.config.IConfigStore;
import fr.alnetix.viewshell.api.config.IConfigStoreEventContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Consumer;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A bundle's persistent settings: a properties file in the bundle's data area
 * ({@code config.properties}). A framework property {@code config.<folder>.<key>}, where
 * {@code <folder>} is the bundle symbolic name after its last '.', wins over the stored value.
 */
public final class BundleConfigStore implements IConfigStore {
  private static final Logger LOG = LoggerFactory.getLogger(BundleConfigStore.class);

  private final BundleContext bundleContext;
  private final File file;
  private final String prefix;
  private final Properties properties = new Properties();
  private boolean autoStore;
  private volatile Consumer<Event<IConfigStoreEventContext>> listener;

  public BundleConfigStore(BundleContext bundleContext) {
    this.bundleContext = bundleContext;
    this.file = bundleContext.getDataFile("config.properties");
    String name = bundleContext.getBundle().getSymbolicName();
    this.prefix = "config." + name.substring(name.lastIndexOf('.') + 1) + ".";
    load();
  }

  /** Re-reads the file, then tells the listener (with a null event). */
  public void reload() {
    load();
    Consumer<Event<IConfigStoreEventContext>> l = listener;
    if (l != null) {
      l.accept(null);
    }
  }

  /** The single listener reload() calls; null for none. */
  void setListener(Consumer<Event<IConfigStoreEventContext>> listener) {
    this.listener = listener;
  }

  @Override
  public String getString(String key) {
    String value = null;
    try {
      value = bundleContext.getProperty(prefix + key);
    } catch (IllegalStateException e) {
      // the bundle is stopped: only the stored value is left
    }
    return value != null ? value : properties.getProperty(key);
  }

  @Override
  public synchronized void setString(String key, String value) {
    if (value == null) {
      properties.remove(key);
    } else {
      properties.setProperty(key, value);
    }
    if (autoStore) {
      store();
    }
  }

  @Override
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  @Override
  public int getInt(String key, int defaultValue) {
    String value = getString(key);
    if (value != null) {
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        LOG.warn("{}: {}={} is not an integer", file, key, value);
      }
    }
    return defaultValue;
  }

  @Override
  public synchronized void store() {
    if (file == null) {
      return;
    }
    try (OutputStream out = Files.newOutputStream(file.toPath())) {
      properties.store(out, null);
    } catch (IOException e) {
      LOG.error("Cannot write {}", file, e);
    }
  }

  @Override
  public synchronized void setAutoStoreEnabled(boolean enabled) {
    autoStore = enabled;
  }

  private synchronized void load() {
    properties.clear();
    if (file == null || !file.isFile()) {
      return;
    }
    try (InputStream in = Files.newInputStream(file.toPath())) {
      properties.load(in);
    } catch (IOException e) {
      LOG.error("Cannot read {}", file, e);
    }
  }
}
