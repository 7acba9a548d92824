/*
 * Checks that staff see only the expatriates they may see, and that viewing one leaves a per-staff
 * trace. Two new expatriates are made; only "mine" gets ref_assignee 2, and "other" stays
 * unassigned. The admin session then sees both in the active list, while the consultant sees only
 * "mine", both in the list and in single reads. The consultant's POSTs to the view endpoints write
 * rows to the checked tables. The checked list read back for each session shows the mark belongs
 * to staff 2 alone.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest.BodyPublishers;

import org.junit.jupiter.api.Test;

/**
 * J21 staff browse expatriates and mark them checked. Creates two expatriates: one assigned to
 * ct.consult (staff 2), one that get_staff_expats gives to no consultant.
 */
class BrowseExpatsTest {
  @Test
  void ctSeesOnlyItsExpatsAndMarksThemChecked() throws Exception {
    int mine = Application.newExpat("h8.browse.ct");
    // The assignee is set before sign-on, so the consultant's first list already reflects it.
    Application.update("update expat set ref_assignee = 2 where id = ?", mine);
    int other = Application.newExpat("h8.browse.sf");
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    Session ct = Session.signedOn("ct.consult", "sample-ct");

    String sfList = Session.parse(sf.get("/api/expat/active/")).path("expatriates").toString();
    // The trailing comma in "\"id\":N," stops an id such as 12 from matching inside 123.
    assertTrue(sfList.contains("\"id\":" + mine + ",") && sfList.contains("\"id\":" + other + ","), sfList);
    String ctList = Session.parse(ct.get("/api/expat/active/")).path("expatriates").toString();
    assertTrue(ctList.contains("\"id\":" + mine + ","), ctList);
    assertFalse(ctList.contains("\"id\":" + other + ","), ctList);
    assertEquals(other, Session.parse(sf.get("/api/expat/" + other)).at("/expat/id").asInt());
    assertEquals(mine, Session.parse(ct.get("/api/expat/" + mine)).at("/expat/id").asInt());
    // An expatriate outside the consultant's reach answers 404, not 403.
    assertEquals(404, ct.get("/api/expat/" + other).statusCode());

    JsonNode lookup = Session.parse(ct.get("/api/expat/lookup/mail/h8.browse.sf@mail.example")).path("expat");
    assertEquals(other, lookup.path("match").asInt());
    // An unknown address still returns an expat object; its match field is JSON null.
    assertTrue(Session.parse(ct.get("/api/expat/lookup/mail/nobody@h8.example")).at("/expat/match").isNull());

    assertEquals(204, ct.send("POST", "/api/staff/view/details/" + mine, BodyPublishers.noBody(), null).statusCode());
    assertEquals(204, ct.send("POST", "/api/staff/view/documents/" + mine, BodyPublishers.noBody(), null).statusCode());
    // Only details and documents are viewable sections; visits answers 404.
    assertEquals(404, ct.get("/api/staff/view/visits/" + mine).statusCode());
    // count(*) is bigint, so the driver returns a Long and the expected value must be 1L.
    assertEquals(1L, Application.value("select count(*) from expat_checked_staff where ref_expat = ? and ref_staff = 2", mine));
    assertEquals(1L, Application.value("select count(*) from expat_document_checked_staff where ref_expat = ? and ref_staff = 2", mine));
    String checked = ct.get("/api/staff/expats/checked").body();
    assertTrue(checked.contains("{\"id\":" + mine + ","), checked);
    // Marks are per staff: sf.admin never posted a view, so "mine" is absent from its list.
    assertFalse(sf.get("/api/staff/expats/checked").body().contains("{\"id\":" + mine + ","));
  }
}
