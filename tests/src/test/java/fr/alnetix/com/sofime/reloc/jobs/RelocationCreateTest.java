package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J23 SF creates a relocation. Relies on the sample client 1, its HR contact (staff 3) and the
 * service 16 of data.sql added at start.
 */
class RelocationCreateTest {
  @Test
  void sfCreatesARelocationOnceForAWorkMail() throws Exception {
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    String body = "{\"gender\":1,\"client\":1,\"contactRh\":3,\"sn\":\"Smith\",\"gn\":\"Anna\",\"workMail\":\"anna.smith@h8.example\"}";
    JsonNode created = Session.parse(sf.json("PUT", "/api/expat/sfRelocationCreate/", body));
    int id = created.path("newId").asInt();
    assertTrue(id > 0, created.toString());
    assertFalse(created.has("alreadyExists"));
    assertEquals("1|1|1|3|Smith|Anna|anna.smith@h8.example|anna.smith@h8.example|anna.smith@h8.example",
        Application.value("select concat_ws('|', ref_assignee, ref_gender, ref_customer, ref_customer_contact, sn, gn, mail, uid,"
            + " pro_email_adress) from expat where id = ?", id));
    assertEquals(1L, Application.value("select count(*) from expat_service where ref_expat = ? and ref_service = 16 and ref_staff = 1", id));

    // The same work mail again: the known relocation is answered, nothing is created.
    JsonNode again = Session.parse(sf.json("PUT", "/api/expat/sfRelocationCreate/", body));
    assertEquals(id, again.path("newId").asInt());
    assertTrue(again.path("alreadyExists").asBoolean());
    assertEquals(1L, Application.value("select count(*) from expat where mail = 'anna.smith@h8.example'"));
  }
}
