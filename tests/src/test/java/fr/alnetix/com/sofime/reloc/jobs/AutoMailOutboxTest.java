/*
 * Exercises the outbox endpoints for one waiting message. Staff list and read it, edit its
 * recipients and attachments, request and cancel its sending, fetch an attachment, resend a copy
 * and delete it; a second test creates a mail request. Fixtures are inserted straight into the
 * database. Each step is checked through row(), which packs subject, body and send flag into one
 * string.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * J30 and B09 the auto-mail outbox (an expatriate of its own, assigned to ct.consult, with one
 * document and one message waiting; sample parameter expat_housingsearch).
 */
class AutoMailOutboxTest {
  @Test
  void staffReviewEditSendCancelResendAndDelete() throws Exception {
    int expat = StaffDocumentsTest.expat("J30");
    byte[] png = FileDropTest.png(100, 100);
    // A type 3 document holding the PNG bytes; its id is expected among the message's available
    // documents and, later, as an attachment.
    int doc = (Integer) Application.value("insert into application.expat_document (ref_expat, ref_type, file_name, file_data, file_type,"
        + " file_size) values (?, 3, 'lease.png', ?, 'image/png', ?) returning id", expat, png, png.length);
    int mail = (Integer) Application.value("insert into application.automail_outbox (ref_expat, automailtype, sender, subject, mailbody,"
        + " ref_staff_service_manager) values (?, 1, 'sf.admin@agency.example', 'Welcome', 'Hello', 2) returning id", expat);
    // One recipient in position "to"; the edit below adds a cc, so two rows remain.
    Application.update("insert into application.automail_outbox_recipient (ref_automail_outbox, recipient, position) values (?, 'a@x.example', 'to')", mail);
    Session ct = Session.signedOn("ct.consult", "sample-ct");
    Session sf = Session.signedOn("sf.admin", "sample-sf");

    // The trailing comma in the match keeps id 12 from matching 123.
    assertTrue(Session.parse(ct.get("/api/sf/am/outbox/pending")).path("outbox").toString().contains("\"id\":" + mail + ","));
    JsonNode message = Session.parse(sf.get("/api/sf/am/outbox/" + mail)).path("message");
    assertEquals("Welcome", message.path("subject").asText());
    assertEquals(doc, message.path("availableDocuments").path("expat").get(0).path("sourceId").asInt(), message.toString());

    // Template for the edit, with the action filled in by String.format. Recipient id 0 and
    // attachmentId 0 add new rows, and the subject carries padding spaces.
    String edit = "{\"action\":\"%s\",\"sender\":\"ct.consult@agency.example\",\"subject\":\" Your lease \",\"body\":\"Signed\","
        + "\"recipients\":[{\"id\":0,\"address\":\"j30@mail.example\",\"position\":\"cc\"}],"
        + "\"attachements\":[{\"attachmentId\":0,\"source\":\"expat\",\"sourceId\":" + doc + "}],\"removedAttachment\":[],\"removedIds\":[]}";
    assertEquals(205, sf.json("PUT", "/api/sf/am/outbox/" + mail, String.format(edit, "update")).statusCode());
    // concat_ws joins with single spaces, so an untrimmed subject would give " Your lease  Signed
    // 0"; the server trims it. The final 0 is sendrequested.
    assertEquals("Your lease Signed 0", row(mail));
    // The original recipient stays and the cc is appended; the rows are ordered by id.
    assertEquals("a@x.example to|j30@mail.example cc", Application.value("select string_agg(recipient || ' ' || position, '|' order by id)"
        + " from application.automail_outbox_recipient where ref_automail_outbox = ?", mail));
    // The attachment from the edit becomes a link row between the outbox message and the document.
    assertEquals(1L, Application.value("select count(*) from application.automail_outbox_expat_doc where ref_automail_outbox = ? and ref_expat_document = ?", mail, doc));
    HttpResponse<byte[]> attachment = ct.bytes("/api/sf/am/outbox/attachment/" + mail + "/expat/" + doc);
    // The attachment endpoint returns the document's bytes unchanged.
    assertArrayEquals(png, attachment.body());
    assertEquals(205, ct.json("PUT", "/api/sf/am/outbox/" + mail, String.format(edit, "send")).statusCode());
    // "send" saves the same edit and sets sendrequested to 1; "cancel" then sets it back to 0.
    assertEquals("Your lease Signed 1", row(mail));
    assertEquals(205, ct.json("PUT", "/api/sf/am/outbox/" + mail, "{\"action\":\"cancel\"}").statusCode());
    assertEquals("Your lease Signed 0", row(mail));
    // A body without a subject is refused for both update and send, and the row stays as it was.
    assertEquals(400, ct.json("PUT", "/api/sf/am/outbox/" + mail, "{\"action\":\"update\",\"body\":\"no subject\"}").statusCode());
    assertEquals(400, ct.json("PUT", "/api/sf/am/outbox/" + mail, "{\"action\":\"send\",\"body\":\"no subject\"}").statusCode());
    assertEquals("Your lease Signed 0", row(mail)); // not sent

    // Resend takes a full message in the body and answers with the new row's id in reSentMailId.
    HttpResponse<String> resent = ct.json("PUT", "/api/sf/am/resend/" + mail, "{\"refExpat\":" + expat + ",\"autoMailType\":1,"
        + "\"refStaffServiceManager\":2,\"refMountPoint\":0,\"sender\":\"ct.consult@agency.example\",\"subject\":\"Again\",\"body\":\"Resent\","
        + "\"recipients\":[{\"id\":0,\"position\":\"to\",\"address\":\"j30@mail.example\"}],\"attachments\":[],\"removedAttachment\":[],\"removedIds\":[]}");
    int copy = Session.parse(resent).path("reSentMailId").asInt();
    // The copy carries the new subject and body and is not marked for sending.
    assertEquals("Again Resent 0", row(copy));
    assertEquals(405, ct.get("/api/sf/am/resend/" + mail).statusCode()); // only PUT resends

    // Delete answers 200; afterwards the row is gone and a read gives 410.
    assertEquals(200, sf.delete("/api/sf/am/outbox/" + mail).statusCode());
    assertEquals(0L, Application.value("select count(*) from application.automail_outbox where id = ?", mail));
    assertEquals(410, sf.get("/api/sf/am/outbox/" + mail).statusCode());
    // A client HR user may not list the outbox.
    assertEquals(403, Session.signedOn("hr.acme", "sample-hr").get("/api/sf/am/outbox/pending").statusCode());
  }

  @Test
  void staffRequestTheHousingSearchMail() throws Exception {
    int expat = StaffDocumentsTest.expat("J30r");
    HttpResponse<String> created = Session.signedOn("ct.consult", "sample-ct").json("POST", "/api/sf/am/outbox/request/",
        "{\"expat\":" + expat + ",\"comments\":\"3 visits planned\"}");
    assertEquals(201, created.statusCode());
    String location = created.headers().firstValue("Location").orElse("");
    // The request id is the last segment of Location; an absent header gives "", and parseInt then
    // fails the test.
    int request = Integer.parseInt(location.substring(location.lastIndexOf('/') + 1));
    // The request is bound to the expat_housingsearch parameter, and its mount point id is the
    // expatriate id.
    assertEquals("expat_housingsearch " + expat, Application.value("select p.automailtype || ' ' || r.mount_point_id from application.automail_request r"
        + " join application.automail_parameters p on r.ref_parameter = p.id where r.id = ?", request));
    assertEquals("3 visits planned", Application.value("select housingsearch_mailremarks from application.expat where id = ?", expat));
  }

  /**
   * Subject, body and sendrequested joined by single spaces, as in "Your lease Signed 1".
   */
  private static Object row(int mail) throws Exception {
    return Application.value("select concat_ws(' ', subject, mailbody, sendrequested) from application.automail_outbox where id = ?", mail);
  }
}
