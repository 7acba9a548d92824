package fr.alnetix.com.sofime.reloc.jobs;

import fr.alnetix.geosearch.GeoSearch;
import fr.alnetix.viewshell.host.Host;

import java.io.File;
import java.net.ServerSocket;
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
  static final File DATA_DIR = new File("tests/target/data-" + DB).getAbsoluteFile();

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
      settings.setProperty("data.dir", DATA_DIR.getPath());
      // The workers that act once as the host starts (B04, B05) find their tests' rows there.
      RetentionAlertTest.beforeHostStart();
      ConstraintSweepTest.beforeHostStart();
      // The address-search stand-in (stubs/geosearch) on a free port, for the geotag worker (B01).
      int geosearch;
      try (ServerSocket free = new ServerSocket(0)) {
        geosearch = free.getLocalPort();
      }
      GeoSearch.main(new String[] {String.valueOf(geosearch)});
      settings.setProperty("config.009_geotag.search.endpoint", "http://127.0.0.1:" + geosearch + "/search/");
      Host host = Host.start(settings);
      Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
      base = "http://127.0.0.1:" + host.getHttpPort() + "/relocation";
    }
    return base;
  }

  /** Whether value(sql, params) becomes true within the given seconds (for background workers). */
  static boolean await(int seconds, String sql, Object... params) throws Exception {
    for (long end = System.nanoTime() + seconds * 1_000_000_000L; ; Thread.sleep(500)) {
      if (Boolean.TRUE.equals(value(sql, params))) {
        return true;
      } else if (System.nanoTime() > end) {
        return false;
      }
    }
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

  /**
   * A new expatriate of the sample client Acme (id 1), relocation in progress, whose sign-on name
   * and password are both uid, for tests that change an expatriate's own rows; returns its id. The
   * expatriate directory re-reads its table at most every 5 s, so this waits until the application
   * knows the newcomer (a staff survey look-up by expatriate id stops answering 404).
   */
  static int newExpat(String uid) throws Exception {
    base();
    int id = (Integer) value("insert into application.expat (uid, mail, sn, gn, credentials, locale, ref_customer,"
        + " ref_expat_status) values (?, ?, 'Test', ?, ?, 'en_GB', 1, 2) returning id", uid, uid + "@mail.example", uid, uid);
    Session staff = Session.signedOn("sf.admin", "sample-sf");
    for (int i = 0; i < 50 && staff.get("/api/survey/review/" + id + "/-/-").statusCode() == 404; i++) {
      Thread.sleep(200);
    }
    return id;
  }
}
