package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * J16 staff work on an expatriate's documents (an expatriate of its own, of the sample client Acme,
 * assigned to ct.consult for the home search; sample type 3 "Lease": seen by HR and consultants).
 */
class StaffDocumentsTest {
  /** An expatriate of Acme (id 1) assigned to ct.consult (id 2), home search (service 1) by ct.consult. */
  static int expat(String name) throws Exception {
    Application.base();
    int id = (Integer) Application.value("insert into application.expat (sn, gn, ref_customer, ref_assignee, ref_expat_status)"
        + " values ('Test', ?, 1, 2, 2) returning id", name);
    Application.update("insert into application.expat_service (ref_expat, ref_service, ref_staff) values (?, 1, 2)", id);
    return id;
  }

  @Test
  void hrUploadNotifiesTheAssigneeAndEveryProfileListsIt() throws Exception {
    int expat = expat("J16");
    Session hr = Session.signedOn("hr.acme", "sample-hr");
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    HttpResponse<String> added = put(hr, "/api/docs/staff/3/" + expat + "/0", expat, "contract");
    assertEquals(200, added.statusCode(), added.body());
    int doc = Session.parse(added).path("newId").asInt();
    assertEquals("contract.png 3 " + expat, Application.value("select concat_ws(' ', file_name, ref_type, ref_expat)"
        + " from application.expat_document where id = ?", doc));
    // The upload by HR (not SF) is announced to the expatriate's assignee in the auto-mail outbox.
    assertEquals("1 J16 Test/Bail/Emma Green ct.consult@agency.example to", Application.value("select concat_ws(' ', o.sendrequested,"
        + " o.subject, r.recipient, r.position) from application.automail_outbox o join application.automail_outbox_recipient r"
        + " on r.ref_automail_outbox = o.id where o.ref_expat = ?", expat));
    // A path without a document id adds one too.
    assertEquals(200, put(sf, "/api/docs/staff/1/" + expat, expat, "lease").statusCode());
    assertEquals(1L, Application.value("select count(*) from application.automail_outbox where ref_expat = ?", expat));
    // An expatriate is refused this route and stores nothing: every list below holds the two files.
    assertEquals(403, put(Session.signedOn("jane.doe", "sample-jane"), "/api/docs/staff/1/" + expat + "/0", expat, "x").statusCode());

    for (Object[] it : new Object[][] {{hr, 3}, {Session.signedOn("ct.consult", "sample-ct"), 2}, {sf, 1}}) {
      JsonNode files = Session.parse(((Session) it[0]).get("/api/docs/staff/" + it[1] + "/" + expat)).path("files");
      assertEquals(2, files.size(), files.toString());
      assertEquals(doc, files.get(0).path("id").asInt());
      assertEquals("J16 Test", files.get(0).path("expatCn").asText());
    }
    assertTrue(Session.parse(hr.get("/api/docs/staff/")).has("files"));
  }

  private static HttpResponse<String> put(Session session, String path, int expat, String name) throws Exception {
    String cacheId = session.drop("a4portrait", "c.png", "image/png", FileDropTest.png(200, 200));
    return session.json("PUT", path, "{\"cache_id\":\"" + cacheId + "\",\"ref_expat\":" + expat + ",\"ref_type\":3,"
        + "\"file_name\":\"" + name + "\",\"remarks\":\"\",\"required\":false}");
  }
}
