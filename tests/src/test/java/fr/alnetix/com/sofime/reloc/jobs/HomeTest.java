/*
 * Checks the HTML shell served at "/" and the routes.json map for two profiles, an expatriate (XP)
 * and an HR user. The test compares which named URIs each profile receives.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** J03 the page shell and the route map of each profile. Relies on the sample users jane.doe and hr.acme. */
class HomeTest {
  @Test
  void homePageAndRoutesOfAnExpatAndOfHr() throws Exception {
    Session jane = Session.signedOn("jane.doe", "sample-jane");
    HttpResponse<String> home = jane.get("/");
    assertEquals(200, home.statusCode());
    assertTrue(home.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
    // The report address is the path that MonitoringTest posts CSP reports to.
    assertTrue(home.headers().firstValue("Content-Security-Policy").orElse("").contains("report-uri /relocation/direct/csp"));
    assertTrue(home.body().contains("/relocation/signoff"), home.body());
    // An unknown path answers 404 rather than the page shell.
    assertEquals(404, jane.get("/elsewhere").statusCode());

    JsonNode routes = Session.parse(jane.get("/api/routes/routes.json"));
    assertEquals("jane.doe", routes.at("/user/uid").asText());
    assertEquals("XP", routes.at("/user/profile").asText());
    assertEquals("/relocation/api/expat/home", routes.at("/uri/expatHome").asText());
    // Expatriates get their own routes but not the staff ones.
    assertFalse(routes.at("/uri").has("staffData"));

    JsonNode hr = Session.parse(Session.signedOn("hr.acme", "sample-hr").get("/api/routes/routes.json"));
    assertEquals("HR", hr.at("/user/profile").asText());
    assertEquals(1, hr.at("/user/client/id").asInt());
    assertTrue(hr.at("/uri").has("reloTrack") && hr.at("/uri").has("staffData"));
    // HR gets neither the expatriate's home route nor the SF task route.
    assertFalse(hr.at("/uri").has("expatHome") || hr.at("/uri").has("sfTaskTodo"));
  }
}
