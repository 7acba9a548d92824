/*
 * Checks the HR planning endpoint, whose path holds a range, an expat id and a visit type, with -
 * meaning no filter. The test builds an in-progress expat with two visits through visit: one five
 * days ahead of type 1 and one five days ago of type 2. As hr.acme, it expects range f to return
 * only the future visit, b only the past one, type 2 only the past one, and no range both. An
 * unknown type or range gives 404, and a consultant gets 403.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J36 HR planning of visits. Creates its own expat of the sample client 1 (status 2, in progress)
 * with an upcoming housing tour (visit type 1) and a past prefecture appointment (type 2); relies
 * on hr.acme.
 */
class VisitPlanningTest {
  @Test
  void hrListsUpcomingAndPastVisitsFilteredByExpatAndType() throws Exception {
    Application.base();
    int expat = RelocationTrackingTest.expat(1, 2, "Planning");
    int future = visit(expat, 1, "current_date + 5");
    int past = visit(expat, 2, "current_date - 5");

    Session hr = Session.signedOn("hr.acme", "sample-hr");
    JsonNode upcoming = Session.parse(hr.get("/api/relocation/planning/f/" + expat + "/-"));
    assertEquals(1, upcoming.path("events").size(), upcoming.toString());
    JsonNode event = upcoming.path("events").path(0);
    assertEquals(future, event.path("id").asInt());
    assertEquals("J36 tour", event.path("subject").asText());
    // localeTime is the time written by visit, 10:30, shown as hours and minutes.
    assertEquals("10:30", event.path("localeTime").asText());
    assertEquals(1, event.path("client").asInt());
    // The ranges list starts with f, the range requested.
    assertEquals("f", upcoming.path("ranges").path(0).path("k").asText());
    assertTrue(RelocationTrackingTest.find(upcoming.path("expats"), expat).has("cn"));

    JsonNode before = Session.parse(hr.get("/api/relocation/planning/b/" + expat + "/-")).path("events");
    assertEquals(1, before.size());
    assertEquals(past, before.path(0).path("id").asInt());
    JsonNode both = Session.parse(hr.get("/api/relocation/planning/-/" + expat + "/2")).path("events");
    assertEquals(1, both.size());
    assertEquals(past, both.path(0).path("id").asInt());
    assertEquals(2, Session.parse(hr.get("/api/relocation/planning/-/" + expat + "/-")).path("events").size());

    // Unknown visit type and bad range: 404; not HR: 403.
    assertEquals(404, hr.get("/api/relocation/planning/-/-/999").statusCode());
    // The unknown range x is rejected with 404.
    assertEquals(404, hr.get("/api/relocation/planning/x/-/-").statusCode());
    assertEquals(403, Session.signedOn("ct.consult", "sample-ct").get("/api/relocation/planning/f/-/-").statusCode());
  }

  /**
   * Inserts a visit of the given type; date is spliced into the SQL as written, so it can be an
   * expression such as current_date + 5, and the subject follows the type.
   */
  private static int visit(int expat, int type, String date) throws Exception {
    return (Integer) Application.value("insert into expat_visit (ref_expat, ref_type, subject, visit_date, visit_time)"
        + " values (?, ?, ?, " + date + ", time '10:30') returning id", expat, type, type == 1 ? "J36 tour" : "J36 prefecture");
  }
}
