package fr.alnetix.com.sofime.reloc.jobs;

import fr.alnetix.viewshell.host.Host;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The application as the jobs' tests use it: one host for the whole run, started with the built
 * bundles on a test database that db/setup.sh builds afresh with the sample data (name from
 * -Dtest.db.name, default relocation_test). The working folder is the project's root.
 */
final class Application {
  static final String DB = System.getProperty("test.db.name", "relocation_test");
  static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/" + DB;

  private static String base;

  private Application() {
  }

  /** The application's address, "http://127.0.0.1:port/relocation"; starts it on first use. */
  static synchronized String base() throws Exception {
    if (base == null) {
      Process setup = new ProcessBuilder("db/setup.sh", DB, "--sample").inheritIO().start();
      if (setup.waitFor() != 0) {
        throw new IllegalStateException("db/setup.sh failed");
      }
      Properties settings = new Properties();
      settings.setProperty("db.url", DB_URL);
      settings.setProperty("http.port", "0");
      settings.setProperty("data.dir", new File("tests/target/data-" + DB).getAbsolutePath());
      Host host = Host.start(settings);
      Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
      base = "http://127.0.0.1:" + host.getHttpPort() + "/relocation";
    }
    return base;
  }

  static Connection db() throws SQLException {
    return DriverManager.getConnection(DB_URL, "postgres", "");
  }

  /** The first column of the first row, or null. */
  static Object value(String sql, Object... params) throws SQLException {
    try (Connection conn = db(); PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        stmt.setObject(i + 1, params[i]);
      }
      try (ResultSet row = stmt.executeQuery()) {
        return row.next() ? row.getObject(1) : null;
      }
    }
  }

  static int update(String sql, Object... params) throws SQLException {
    try (Connection conn = db(); PreparedStatement stmt = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) {
        stmt.setObject(i + 1, params[i]);
      }
      return stmt.executeUpdate();
    }
  }
}
