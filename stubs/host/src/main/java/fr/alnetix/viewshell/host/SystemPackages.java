/* Stand-in for the platform host, which cannot be had: the packages the framework exports. */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.config.IConfigService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * The packages of the platform API and of the shared libraries, found by scanning their jars (or
 * class folders) on the host class path; the bundles import them with version=0.
 */
final class SystemPackages {
  /** One class of each jar. */
  private static final Class<?>[] JARS = {
    IConfigService.class, // platform-api
    com.fasterxml.jackson.databind.ObjectMapper.class,
    com.fasterxml.jackson.core.JsonFactory.class,
    com.fasterxml.jackson.annotation.JsonProperty.class,
    gnu.trove.list.array.TIntArrayList.class,
    org.apache.commons.io.IOUtils.class,
    com.itextpdf.text.Document.class,
    org.mindrot.jbcrypt.BCrypt.class,
    org.slf4j.Logger.class,
    javax.servlet.Servlet.class,
  };

  private SystemPackages() {
  }

  /** The comma-separated list for org.osgi.framework.system.packages.extra. */
  static String compute() throws IOException {
    Set<String> packages = new TreeSet<>();
    for (Class<?> c : JARS) {
      Path location;
      try {
        location = Paths.get(c.getProtectionDomain().getCodeSource().getLocation().toURI());
      } catch (URISyntaxException e) {
        throw new IOException("Location of " + c.getName(), e);
      }
      if (Files.isDirectory(location)) {
        try (Stream<Path> files = Files.walk(location)) {
          files.filter(f -> f.toString().endsWith(".class"))
              .forEach(f -> add(packages, location.relativize(f).toString().replace('\\', '/')));
        }
      } else {
        try (JarFile jar = new JarFile(location.toFile())) {
          for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
            add(packages, e.nextElement().getName());
          }
        }
      }
    }
    return String.join(",", packages);
  }

  private static void add(Set<String> packages, String entry) {
    int slash = entry.lastIndexOf('/');
    if (entry.endsWith(".class") && slash > 0 && !entry.startsWith("META-INF/")) {
      packages.add(entry.substring(0, slash).replace('/', '.'));
    }
  }
}
