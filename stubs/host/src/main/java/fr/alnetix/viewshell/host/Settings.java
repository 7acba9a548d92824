/* Stand-in for the platform host, which cannot be had: its settings. */
package fr.alnetix.viewshell.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

/**
 * The host settings: built-in defaults, then the settings file, then -D system properties (main),
 * or the defaults and the given properties (start(Properties)). Relative folders are resolved
 * against the working directory.
 */
final class Settings {
  static final String FILE = "relocation.properties";

  private final Properties values;

  Settings(Properties given) {
    values = defaults();
    values.putAll(given);
  }

  /** Defaults, the file named by -Dsettings (default relocation.properties), then -D overrides. */
  static Properties load() throws IOException {
    Properties props = new Properties();
    Path file = Paths.get(System.getProperty("settings", FILE)).toAbsolutePath().normalize();
    if (Files.isRegularFile(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        props.load(in);
      }
      LoggerFactory.getLogger(Settings.class).info("Settings from {}", file);
    } else {
      LoggerFactory.getLogger(Settings.class).warn("No settings file {}: defaults used", file);
    }
    Set<String> keys = new TreeSet<>(defaults().stringPropertyNames());
    keys.addAll(props.stringPropertyNames());
    for (String key : System.getProperties().stringPropertyNames()) {
      if (key.startsWith("config.")) {
        keys.add(key);
      }
    }
    for (String key : keys) {
      String value = System.getProperty(key);
      if (value != null) {
        props.setProperty(key, value);
      }
    }
    return props;
  }

  private static Properties defaults() {
    Properties d = new Properties();
    d.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/relocation");
    d.setProperty("db.user", "postgres");
    d.setProperty("db.password", "");
    d.setProperty("http.port", "8080");
    d.setProperty("theme.dir", "theme");
    d.setProperty("data.dir", "data");
    d.setProperty("bundles.dir", ".");
    d.setProperty("session.timeout", "1800");
    // the address-search stand-in on this machine (stubs/geosearch), not the outside service
    d.setProperty("config.009_geotag.search.endpoint", "http://127.0.0.1:8095/search/");
    return d;
  }

  String get(String key) {
    return values.getProperty(key);
  }

  int getInt(String key) {
    return Integer.parseInt(get(key).trim());
  }

  Path getPath(String key) {
    return Paths.get(get(key)).toAbsolutePath().normalize();
  }

  Properties all() {
    return values;
  }
}
