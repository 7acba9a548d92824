/* Stand-in for the platform host, which cannot be had: starts it with the built bundles. */
package fr.alnetix.viewshell.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Needs the bundles built (the module is last in the reactor) and the database of test.db.url
 * (default jdbc:postgresql://127.0.0.1:5432/relocation_test).
 */
class HostTest {
  @Test
  void servesStatusAndSignOn() throws Exception {
    Properties settings = new Properties();
    settings.setProperty("db.url",
        System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/relocation_test"));
    settings.setProperty("http.port", "0");
    settings.setProperty("bundles.dir", "../..");
    settings.setProperty("theme.dir", "../../theme");
    settings.setProperty("data.dir", "target/test-data");
    settings.setProperty("config.009_geotag.search.endpoint", ""); // the geocoding worker idles
    Host host = Host.start(settings);
    try {
      String base = "http://127.0.0.1:" + host.getHttpPort() + "/relocation";
      HttpClient client = HttpClient.newHttpClient();

      HttpResponse<String> status = client.send(HttpRequest.newBuilder(URI.create(base + "/status")).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(200, status.statusCode(), status.body());
      assertTrue(status.body().contains("DatabaseConnector: [UP]"), status.body());

      // SignOn answers itself (its page, or 503/500 without its template), not 404.
      HttpResponse<String> signOn = client.send(HttpRequest.newBuilder(URI.create(base + "/signon")).build(),
          HttpResponse.BodyHandlers.ofString());
      assertNotEquals(404, signOn.statusCode(), signOn.body());
    } finally {
      host.stop();
    }
  }
}
