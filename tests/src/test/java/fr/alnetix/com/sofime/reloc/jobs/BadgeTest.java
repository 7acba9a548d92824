/*
 * Checks dashboard counters and seen markers from both sides. An expatriate's own counters drop
 * after it marks appointments, visits and documents as seen. Staff counters are read after an
 * expatriate's survey is marked done and its document given content. Each test builds a fresh
 * expatriate through expat() by direct inserts, then signs on and compares HTTP answers with
 * database rows.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest.BodyPublishers;

import org.junit.jupiter.api.Test;

/**
 * J06 dashboard counters and "seen" markers. Uses its own expat (client 1, assignee ct.consult)
 * with an upcoming visit, a missing required document and an open answer to the sample survey 1.
 */
class BadgeTest {
  /**
   * Inserts an expatriate with password badge-pw and assignee 2. It adds a type 1 visit five days
   * ahead with one place, a required document with no file and an open answer to survey 1. The id
   * is read through Number, so any integer type the driver returns will do.
   */
  private static int expat(String uid) throws Exception {
    Application.base();
    int id = ((Number) Application.value("insert into application.expat (uid, mail, sn, gn, locale, credentials, ref_customer,"
        + " ref_expat_status, ref_assignee) values (?, ?, 'Bad', 'Ge', 'en_GB', 'badge-pw', 1, 2, 2) returning id",
        uid, uid + "@example.test")).intValue();
    Object visit = Application.value("insert into application.expat_visit (ref_expat, ref_type, subject, visit_date, visit_time)"
        + " values (?, 1, 'Tour', current_date + 5, '10:00') returning id", id);
    Application.update("insert into application.expat_visit_place (ref_expat_visit, place_date) values (?, current_date + 5)", visit);
    Application.update("insert into application.expat_document (ref_expat, ref_type, required) values (?, 1, 1)", id);
    Application.update("insert into application.survey_respondent (ref_respondent, ref_survey) values (?, 1)", id);
    return id;
  }

  @Test
  void expatCountersFallOnceSeen() throws Exception {
    int id = expat("badge.expat");
    Thread.sleep(5100); // the directories reload their users at most every 5 s
    Session expat = Session.signedOn("badge.expat", "badge-pw");
    // Every counter is exactly 1 for the single visit and the single missing document that expat()
    // built.
    assertEquals("{\"expatRelocation\":1,\"otherVisits\":1,\"expatVisits\":1,\"expatDocs\":1}", expat.get("/api/badge").body());
    // The badge call also records the expatriate's connection time.
    assertNotNull(Application.value("select atime from application.expat_connection where ref_expat = ?", id));

    JsonNode home = Session.parse(expat.get("/api/expat/home"));
    assertEquals(1, home.at("/indicator/visits/info").asInt());
    assertEquals(1, home.get("plannedVisits").size());
    // welcomer is 2, the assignee set in expat().
    assertEquals(2, home.get("welcomer").asInt());
    // An appointment without a type is listed too.
    Application.update("insert into application.expat_visit (ref_expat, subject, visit_date) values (?, 'Call', current_date + 6)", id);
    // The visit from expat() plus the newly inserted call gives 2.
    assertEquals(2, Session.parse(expat.get("/api/expat/home")).get("plannedVisits").size());

    for (String seen : new String[] {"appointments", "visits", "documents"}) {
      // Each kind answers 204 with no body and adds one row to its own checked table, as the next
      // loop verifies.
      assertEquals(204, expat.send("POST", "/api/expat/view/" + seen, BodyPublishers.noBody(), null).statusCode());
    }
    for (String table : new String[] {"expat_appointment_checked", "expat_visit_checked", "expat_document_checked"}) {
      assertEquals(1L, Application.value("select count(*) from application." + table + " where ref_expat = ?", id), table);
    }
    JsonNode badge = Session.parse(expat.get("/api/badge"));
    // Once marked seen, both visit counters fall to 0. The relocation and document counters are
    // not asserted. A marker for another expatriate's id, taken as id + 1000, is refused with 403.
    assertEquals(0, badge.get("otherVisits").asInt());
    assertEquals(0, badge.get("expatVisits").asInt());
    // another expat's id is refused
    assertEquals(403, expat.send("POST", "/api/expat/view/visits/" + (id + 1000), BodyPublishers.noBody(), null).statusCode());
  }

  @Test
  void staffCountersAndSeenMarkerForAnExpat() throws Exception {
    int id = expat("badge.staff");
    // Marks the survey answer done and gives the document content before the staff counters are
    // read.
    Application.update("update application.survey_respondent set is_done = 1 where ref_respondent = ?", id);
    Application.update("update application.expat_document set file_data = 'x'::bytea where ref_expat = ?", id);
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    JsonNode badge = Session.parse(sf.get("/api/badge"));
    // The checks use >= 1 rather than an exact count, because sample data and other tests'
    // expatriates are counted too.
    assertTrue(badge.get("activeSurveys").asInt() >= 1, badge.toString());
    assertTrue(badge.get("sfRelos").asInt() >= 1, badge.toString());

    // Staff put the expatriate's id in the path, and the marker lands on that expatriate's rows.
    assertEquals(204, sf.send("POST", "/api/expat/view/documents/" + id, BodyPublishers.noBody(), null).statusCode());
    assertEquals(1L, Application.value("select count(*) from application.expat_document_checked where ref_expat = ?", id));
    // staff must name the expat
    assertEquals(403, sf.send("POST", "/api/expat/view/documents", BodyPublishers.noBody(), null).statusCode());
  }
}
