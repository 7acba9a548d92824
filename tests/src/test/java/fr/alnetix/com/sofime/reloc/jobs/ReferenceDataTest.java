/*
 * Reads master data, a legal notice and the service-pack list as two sample users. It compares
 * counts and texts against the application schema in the database.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J05 reference data, legal notices and service packs. Relies on data.sql (genders, countries,
 * legal notice cgu) and the sample's jane.doe, hr.acme and the client Acme's pack (services 1,3,4,6).
 */
class ReferenceDataTest {
  @Test
  void masterDataLegalNoticeAndServicePacks() throws Exception {
    Session jane = Session.signedOn("jane.doe", "sample-jane");
    JsonNode md = Session.parse(jane.get("/api/md/?no-cache=1"));
    // count(*) comes back from the database as a Long, so the size is cast to long for the two
    // objects to be equal.
    assertEquals(Application.value("select count(*) from application.gender"), (long) md.get("gender").size());
    // Call codes are keyed by id.
    assertEquals("+33", md.at("/callCode/1/callPrefix").asText());
    assertTrue(md.get("service").size() > 0 && md.get("visitType").size() > 0 && md.get("country").size() > 0);

    JsonNode legal = Session.parse(jane.get("/api/md/legal/cgu"));
    assertEquals("cgu", legal.at("/legalNotice/name").asText());
    // The expected text is the cgu text in jane.doe's own locale, so the answer depends on the
    // signed-on expatriate's locale.
    assertEquals(Application.value("select t.locale_text from application.legal_notice_text t join application.legal_notice n"
        + " on n.id = t.ref_legal_notice where n.label = 'cgu'"
        + " and t.locale_code = (select locale from application.expat where uid = 'jane.doe')"), legal.at("/legalNotice/text").asText());
    assertEquals(404, jane.get("/api/md/legal/none").statusCode());

    // service packs are for staff only
    assertEquals(403, jane.get("/api/service-pack/").statusCode());
    JsonNode packs = Session.parse(Session.signedOn("hr.acme", "sample-hr").get("/api/service-pack/"));
    assertEquals("Acme Industries", packs.at("/clients/1/name").asText());
    // The services of the first pack compare as a JSON array, so both their order and their values
    // must match.
    assertEquals("[1,3,4,6]", packs.at("/clients/1/servicePacks/0/services").toString());
  }
}
