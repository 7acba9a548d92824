/*
 * Drives the staff edit route for one expatriate's record. A full PUT is sent, then the stored
 * expat row and family table are checked with SQL, and the record is read back through GET.
 * Finally, a PUT without a surname is shown to leave the row unchanged. The request deliberately
 * carries values that the server must clean before storing.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** J22 SF edits an expatriate's record. Works on an expatriate of its own. */
class SfExpatRecordTest {
  @Test
  void sfRewritesTheRecordAndAddsAFamilyMember() throws Exception {
    int expat = Application.newExpat("h8.record");
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    // 205 is this route's success answer. The body contains spaces around the surname, a dash in
    // the phone number and a work mail that is not an address, all of which the next checks expect
    // to be cleaned.
    assertEquals(205, sf.json("PUT", "/api/expat/sf/" + expat, "{\"locale\":\"fr_FR\",\"gender\":2,\"sn\":\" Patel \",\"gn\":\"Raj\","
        + "\"birthDate\":\"1990-09-03\",\"birthPlace\":\"Mumbai\",\"birthCountry\":5,\"homeMail\":\"raj@home.example\","
        + "\"workMail\":\"not a mail\",\"telZone1\":5,\"tel1\":\"+91 (22) 9000-0002\",\"iban\":\"FR7630006000011234567890189\","
        + "\"addressStart\":\"1 MG Road\",\"addressJob\":\"2 place de la Défense\",\"jobPostcode\":\"92800\",\"jobCity\":\"Puteaux\","
        + "\"remarks\":\"vip\",\"familyMembers\":[{\"familyRelation\":2,\"sn\":\"Patel\",\"gn\":\"Ravi\",\"birthDate\":\"2015-05-05\"}],"
        + "\"removedFamilyMemberIds\":[]}").statusCode());
    // The stored surname has lost its spaces and the phone its dash, while the brackets and inner
    // spaces stay. concat_ws skips null columns, so a null would shorten the string rather than
    // leave an empty field.
    assertEquals("fr_FR|2|Patel|Raj|Mumbai|raj@home.example|+91 (22) 90000002|1 MG Road|Puteaux|92800|vip",
        Application.value("select concat_ws('|', locale, ref_gender, sn, gn, birth_place, perso_email_adress, tel_main, address_start,"
            + " job_city, job_postcode, remarks) from expat where id = ?", expat));
    assertEquals(null, Application.value("select pro_email_adress from expat where id = ?", expat)); // refused mail stored as null
    // The familyMembers entry is stored as an expat_family row against this expat, with its given
    // name and birth date.
    assertEquals("Ravi|2015-05-05", Application.value("select gn || '|' || birth_date from expat_family where ref_expat = ?", expat));
    // The relocation reason is its own, not the reason whose id is the expatriate's.
    Application.update("update expat set ref_relo_cause = 2 where id = ?", expat);
    JsonNode record = Session.parse(sf.get("/api/expat/sf/" + expat));
    // ReloReasonId must read back as 2, the value just written to ref_relo_cause.
    assertEquals("Patel|2", record.at("/expat/sn").asText() + "|" + record.at("/expat/ReloReasonId").asInt());

    // The surname is required: the record stays as it was.
    assertEquals(400, sf.json("PUT", "/api/expat/sf/" + expat, "{\"gn\":\"Other\"}").statusCode());
    // The given name from the first PUT survives the refused one.
    assertEquals("Raj", Application.value("select gn from expat where id = ?", expat));
  }
}
