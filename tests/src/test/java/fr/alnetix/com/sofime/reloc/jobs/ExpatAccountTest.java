/*
 * Checks that an expatriate can edit their own record through one PUT of the account body. The
 * same body adds, updates and removes family members; the test then sets the arrival date and asks
 * for GDPR deletion. Each PUT is checked against the stored columns. A refused request must leave
 * everything unchanged. Another expatriate's record or arrival is refused.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** J07 the expatriate keeps their own record: identity, contacts, family, arrival, GDPR request. */
class ExpatAccountTest {
  /**
   * The two %s slots take the body of familyMembers and the removedFamilyMemberIds list. The
   * padded surname, the malformed workMail and the punctuated tel1 test how input is cleaned.
   */
  private static final String ACCOUNT = "{\"gender\":2,\"sn\":\" Smith \",\"gn\":\"Al\",\"birthDate\":\"1985-03-04\","
      + "\"birthPlace\":\"Leeds\",\"birthCountry\":2,\"homeMail\":\"al@home.example\",\"workMail\":\"not a mail\","
      + "\"telZone1\":2,\"tel1\":\"+44 (0)7700-900002 x\",\"telZone2\":0,\"tel2\":null,\"jobAddress\":\"1 rue X\","
      + "\"jobCity\":\"Paris\",\"jobPostCode\":\"75001\",\"arrivalDate\":\"2030-09-01\",\"oldAddress\":\"Leeds\","
      + "\"newAddress\":\"Paris\",\"familyMembers\":[%s],\"removedFamilyMemberIds\":[%s]}";

  @Test
  void expatUpdatesOwnRecordFamilyArrivalAndAsksDeletion() throws Exception {
    int id = Application.newExpat("j07.expat");
    Session expat = Session.signedOn("j07.expat", "j07.expat");
    // Record 1 belongs to another expatriate, so this session is refused.
    assertEquals(403, expat.get("/api/expat/1").statusCode()); // sample expat Jane Doe

    // An id of 0 marks a new family member; Bea sets workingInFrance and Cy leaves it out.
    String two = "{\"id\":0,\"familyRelation\":1,\"sn\":\"Smith\",\"gn\":\"Bea\",\"birthDate\":\"1986-01-01\","
        + "\"remarks\":\"spouse\",\"workingInFrance\":true},"
        + "{\"id\":0,\"familyRelation\":2,\"sn\":\"Smith\",\"gn\":\"Cy\",\"birthDate\":\"2015-05-05\"}";
    assertEquals(205, expat.json("PUT", "/api/expat/account/", String.format(ACCOUNT, two, "")).statusCode());
    // Traced: " Smith " is stored trimmed; "not a mail" is stored as null, shown as 'null' by
    // coalesce; "+44 (0)7700-900002 x" loses its hyphen and trailing letter but keeps the space
    // before them.
    assertEquals("Smith|al@home.example|null|+44 (0)7700900002 |2030-09-01|Leeds|Paris", Application.value(
        "select concat_ws('|', sn, perso_email_adress, coalesce(pro_email_adress, 'null'), tel_main, dt_arrival,"
            + " address_start, address_final) from application.expat where id = ?", id));
    int bea = (Integer) Application.value("select id from application.expat_family where ref_expat = ? and gn = 'Bea'", id);
    int cy = (Integer) Application.value("select id from application.expat_family where ref_expat = ? and gn = 'Cy'", id);

    String updated = "{\"id\":" + bea + ",\"familyRelation\":1,\"sn\":\"Smith\",\"gn\":\"Beatrix\",\"birthDate\":\"1986-01-01\"}";
    // Bea's id updates her as Beatrix, and Cy's id in the removed list deletes him, leaving one
    // member.
    assertEquals(205, expat.json("PUT", "/api/expat/account/", String.format(ACCOUNT, updated, cy)).statusCode());
    JsonNode family = Session.parse(expat.get("/api/expat/" + id)).path("expat").path("familyMembers");
    assertEquals(1, family.size());
    assertEquals("Beatrix", family.get(0).path("gn").asText());
    // The update omits workingInFrance, and the column reads 0: the member is overwritten, not
    // merged.
    assertEquals(0, Application.value("select work_in_france from application.expat_family where id = ?", bea));

    // no surname: refused, nothing written
    assertEquals(400, expat.json("PUT", "/api/expat/account/", "{\"gender\":2,\"gn\":\"X\"}").statusCode());
    // Still one member after the 400, so the refused PUT wrote nothing.
    assertEquals(1L, Application.value("select count(*) from application.expat_family where ref_expat = ?", id));

    assertEquals(205, expat.json("PUT", "/api/expat/arrival/" + id, "{\"arrivalDate\":\"2030-10-02\"}").statusCode());
    // Arrival for record 1, not this expatriate's own, answers 404.
    assertEquals(404, expat.json("PUT", "/api/expat/arrival/1", "{\"arrivalDate\":\"2030-10-02\"}").statusCode());
    assertEquals("2030-10-02", Application.value("select dt_arrival::text from application.expat where id = ?", id));

    // The deletion answers 202 and only stamps gdpr_dt_clear_request with today; the row stays.
    assertEquals(202, expat.delete("/api/expat/account/").statusCode());
    assertEquals(true, Application.value(
        "select gdpr_dt_clear_request = current_date from application.expat where id = ?", id));
  }
}
