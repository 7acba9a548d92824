/*
 * Covers HR's relocation tracking. It inserts expatriates directly with expat(), then lists
 * current and done relocations and reads one, picking list entries by id with find(). Both helpers
 * are package-visible, and HrStatisticsTest reuses expat().
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J35 HR tracks relocations. Creates its own expats: two of the sample client 1 (one in progress,
 * one finished) and one of a client of its own; relies on hr.acme (HR of client 1), staff 2 and
 * the sample statuses 2 (in progress) and 3 (finished).
 */
class RelocationTrackingTest {
  @Test
  void hrListsCurrentAndDoneRelocationsOfItsClientAndReadsOne() throws Exception {
    Application.base();
    int current = expat(1, 2, "Current");
    int done = expat(1, 3, "Done");
    // A client that hr.acme is not HR of, so its expatriate must stay out of every answer.
    int client = (Integer) Application.value("insert into customer (label) values ('J35 Other') returning id");
    int foreign = expat(client, 2, "Foreign");
    // One required document for the current expatriate, counted below as missing.
    Application.update("insert into expat_document (ref_expat, ref_type, required) values (?, 1, 1)", current);

    Session hr = Session.signedOn("hr.acme", "sample-hr");
    JsonNode list = Session.parse(hr.get("/api/relocation/track/current")).path("current");
    JsonNode mine = find(list, current);
    assertEquals("Current Track", mine.path("cn").asText());
    // The arrival is the dt_arrival written by expat().
    assertEquals("2027-03-01", mine.path("arrival").asText());
    assertEquals(1, mine.path("missingRequiredDocuments").asInt());
    // The current list excludes the finished expatriate and the other client's one.
    assertTrue(find(list, done).isMissingNode() && find(list, foreign).isMissingNode(), list.toString());

    JsonNode doneList = Session.parse(hr.get("/api/relocation/track/done")).path("done");
    assertEquals("Done Track", find(doneList, done).path("cn").asText());
    assertTrue(find(doneList, current).isMissingNode());

    JsonNode one = Session.parse(hr.get("/api/relocation/track/" + current));
    assertEquals(current, one.path("expat").path("id").asInt());
    assertEquals(2, one.path("expat").path("relocationStatus").path("id").asInt());
    // The welcomer is the ref_assignee 2 written by expat().
    assertEquals(2, one.path("welcomer").path("id").asInt());
    assertEquals(1, one.path("clients").path("1").path("id").asInt());

    // Another client's expat is not found; the lists are the HR's only.
    assertEquals(404, hr.get("/api/relocation/track/" + foreign).statusCode());
    assertEquals(403, Session.signedOn("sf.admin", "sample-sf").get("/api/relocation/track/current").statusCode());
  }

  static int expat(int client, int status, String gn) throws Exception {
    return (Integer) Application.value("insert into expat (ref_customer, ref_expat_status, sn, gn, mail, begins, dt_arrival, ref_assignee)"
        + " values (?, ?, 'Track', ?, ?, date '2026-01-10', date '2027-03-01', 2) returning id", client, status, gn,
        gn.toLowerCase() + "." + System.nanoTime() + "@j35.example");
  }

  /**
   * Scans the array in order. When no entry matches, it returns MissingNode rather than null, so
   * callers can chain path() or test isMissingNode().
   */
  static JsonNode find(JsonNode array, int id) {
    for (JsonNode it : array) {
      if (it.path("id").asInt() == id) {
        return it;
      }
    }
    return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
  }
}
