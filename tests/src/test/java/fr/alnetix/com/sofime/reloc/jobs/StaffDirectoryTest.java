/*
 * Makes three checks on staff data served over HTTP. The directory is read under the caller's own
 * id only, with entries grouped by profile (SF, CT, HR). An avatar is served once a thumbnail
 * written straight into the staff row is picked up by the directory, which reloads at most every 5
 * s, so the test polls; a staff member without a thumbnail stays 404. A new HR user of client 1
 * reads its own account, updates it with cleaned values and is refused a PUT without a surname,
 * while an SF user gets 403 on that route.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * J20 staff directory, avatars and HR's own account. Reads the sample staff 1-3 and jane.doe;
 * creates the staff members it changes (an avatar holder, an HR user of the sample client 1).
 */
class StaffDirectoryTest {
  @Test
  void staffReadTheDirectoryUnderTheirOwnIdOnly() throws Exception {
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    JsonNode directory = Session.parse(sf.get("/api/staff/1"));
    // byId finds each entry by id within its profile group, so the assertions do not depend on
    // list order.
    assertEquals("sf.admin@agency.example", byId(directory.path("SF"), 1).path("mail").asText());
    assertEquals("Lucas Bernard", byId(directory.path("CT"), 2).path("cn").asText());
    assertEquals(3, byId(directory.path("HR"), 3).path("id").asInt());
    // Asking for a staff id other than one's own is refused, even for the agency admin.
    assertEquals(403, sf.get("/api/staff/2").statusCode());
  }

  @Test
  void avatarIsServedOnceTheThumbnailExists() throws Exception {
    Application.base();
    // The row starts without a thumbnail. The JPEG written next is what the avatar route must
    // serve, as the Content-Length check confirms.
    int staff = (Integer) Application.value("insert into staff (uid, sn, gn, profile, locale) values ('h8.avatar', 'Photo', 'Pat', 'CT', 'en_GB')"
        + " returning id");
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
    // The thumbnail as the photo worker (B02) stores it.
    Application.update("update staff set thumb_data = ?, thumb_type = 'image/jpeg' where id = ?", jpeg.toByteArray(), staff);
    Session jane = Session.signedOn("jane.doe", "sample-jane");
    HttpResponse<String> avatar = jane.get("/api/staff/avatar/" + staff);
    // Allows up to 30 retries 200 ms apart, 6 s in all, which covers the 5 s reload window; the
    // loop stops at the first answer that is not 404.
    for (int i = 0; i < 30 && avatar.statusCode() == 404; i++) { // the staff directory reloads at most every 5 s
      Thread.sleep(200);
      avatar = jane.get("/api/staff/avatar/" + staff);
    }
    assertEquals(200, avatar.statusCode());
    assertEquals("image/jpeg", avatar.headers().firstValue("Content-Type").orElse(""));
    // A Content-Length equal to the JPEG's size shows the stored bytes are served at full size.
    assertEquals(String.valueOf(jpeg.size()), avatar.headers().firstValue("Content-Length").orElse(""));
    assertEquals(404, jane.get("/api/staff/avatar/1").statusCode()); // sf.admin has no thumbnail
  }

  @Test
  void hrReadsAndUpdatesItsOwnAccount() throws Exception {
    Application.base();
    int hr = (Integer) Application.value("insert into staff (uid, sn, gn, mail, profile, ref_customer, locale, credentials)"
        + " values ('h8.hr', 'Hr', 'Helen', 'h8.hr@acme.example', 'HR', 1, 'en_GB', 'h8-hr-pw') returning id");
    // Waits out the reload window so the new HR user can sign on.
    Thread.sleep(5100); // the staff directory reloads its users at most every 5 s
    Session session = Session.signedOn("h8.hr", "h8-hr-pw");
    JsonNode account = Session.parse(session.get("/api/hr/account/"));
    assertEquals("h8.hr@acme.example", account.at("/account/workMail").asText());
    // clients lists the customer set on the HR row (ref_customer 1) with its name.
    assertEquals("Acme Industries", account.at("/clients/0/name").asText());

    assertEquals(205, session.json("PUT", "/api/hr/account/",
        "{\"sn\":\" Martin \",\"gn\":\"Paul\",\"workMail\":\"p.martin@acme.example\",\"workTel\":\"+33 (1) 23-45\"}").statusCode());
    // The surname is trimmed, and the phone keeps its spaces and brackets but loses its dash.
    assertEquals("Martin|Paul|p.martin@acme.example|+33 (1) 2345", Application.value("select sn || '|' || gn || '|' || mail || '|' || tel"
        + " from staff where id = ?", hr));
    // Without sn the update is refused with 400.
    assertEquals(400, session.json("PUT", "/api/hr/account/", "{\"gn\":\"Paul\"}").statusCode());
    assertEquals(403, Session.signedOn("sf.admin", "sample-sf").get("/api/hr/account/").statusCode());
  }

  /**
   * Linear search that returns MissingNode when no entry matches. Chained path() calls on it then
   * give empty text or 0, so the assertion fails on the value instead of throwing.
   */
  private static JsonNode byId(JsonNode array, int id) {
    for (JsonNode it : array) {
      if (it.path("id").asInt() == id) {
        return it;
      }
    }
    return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
  }
}
