/*
 * Calls two endpoints without signing on, using a bare Session: the status page and the
 * Content-Security-Policy report receiver.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** J38 health check; J39 Content-Security-Policy reports. */
class MonitoringTest {
  @Test
  void statusAnswersUpAndEchoesTheCaller() throws Exception {
    HttpResponse<String> status = new Session().get("/status?mode=echo");
    assertEquals(200, status.statusCode());
    assertTrue(status.body().startsWith("DatabaseConnector: [UP]"), status.body());
    // mode=echo makes the body include the caller's address, and the tests call the host over the
    // loopback address.
    assertTrue(status.body().contains("127.0.0.1"), status.body());
  }

  @Test
  void cspReportIsTakenWithoutSessionAndGarbageRefused() throws Exception {
    Session browser = new Session();
    // A well-formed report is accepted with 204 and no body; a body that is not JSON gets 400.
    assertEquals(204, browser.send("POST", "/direct/csp",
        BodyPublishers.ofString("{\"csp-report\":{\"violated-directive\":\"img-src\"}}"), "application/csp-report").statusCode());
    assertEquals(400, browser.send("POST", "/direct/csp", BodyPublishers.ofString("{not json"), "application/csp-report").statusCode());
  }
}
