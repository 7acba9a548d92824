package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J37 HR statistics. Creates its own expats of the sample client 1 that began in 2011 (statuses 2,
 * 3 and 4 = abandoned) using service 13 and the internal service 9; relies on hr.acme.
 */
class HrStatisticsTest {
  @Test
  void hrCountsRelocationsByYearAndServiceUsage() throws Exception {
    Application.base();
    for (int status : new int[] {2, 3, 4}) {
      int expat = RelocationTrackingTest.expat(1, status, "Stats");
      Application.update("update expat set begins = date '2011-05-01', dt_arrival = null where id = ?", expat);
      Application.update("insert into expat_service (ref_expat, ref_service) values (?, 13), (?, 9)", expat, expat);
    }

    Session hr = Session.signedOn("hr.acme", "sample-hr");
    JsonNode stats = Session.parse(hr.get("/api/relocation/stats/hr/"));
    assertEquals(2, stats.path("relocation").path("totalByYear").path("2011").asInt(), stats.toString()); // abandoned left out
    assertEquals(Application.value("select count(*) from expat_service xs join expat xp on xs.ref_expat = xp.id"
        + " where xs.ref_service = 13 and xp.ref_customer = 1"), stats.path("services").path("totalByService").path("13").asLong());
    assertTrue(stats.path("services").path("totalByService").path("9").isMissingNode()); // internal service hidden from HR
    assertTrue(stats.path("relocation").path("meanSatisfactionByYear").isObject());

    assertEquals(403, Session.signedOn("sf.admin", "sample-sf").get("/api/relocation/stats/hr/").statusCode());
  }
}
