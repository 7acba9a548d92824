/*
 * Checks the status endpoint for one new expatriate. Setup writes bank and residence data on the
 * expat row and links three services. Only the services with task_created set to 1 are expected
 * back as reports. The expatriate reads its own status through the bare path and is refused the id
 * form. Agency staff read it through the id form and are refused the bare path.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J19 service progress status computed by 015_status for the services whose task was created.
 * Relies on the reference service codes, the sample supplier 1 (main contact Claire Petit) and sf.admin.
 */
class ServiceStatusTest {
  @Test
  void statusOfEachStartedService() throws Exception {
    int id = Application.newExpat("j19.expat");
    // These values are the ones read back below: the IBAN and the resident id verbatim, and the
    // bank date reformatted as day/month/year.
    Application.update("update application.expat set iban = 'FR76 0001', dt_bank = '2030-01-05', resident_id = 'R-42'"
        + " where id = ?", id);
    // One statement inserts one expat_service row per matching service code. The CASE expressions
    // give only bank a supplier (1) and set task_created to 0 for moving alone, so moving is the
    // service expected to drop out of the reports.
    Application.update("insert into application.expat_service (ref_expat, ref_service, ref_staff, ref_supplier, task_created)"
        + " select ?, id, 2, case when service_code = 'bank' then 1 end, case when service_code = 'moving' then 0 else 1 end"
        + " from application.service where service_code in ('bank', 'tax_id', 'moving')", id);
    Session expat = Session.signedOn("j19.expat", "j19.expat");

    JsonNode own = Session.parse(expat.get("/api/status/"));
    List<String> codes = new ArrayList<>();
    own.path("reports").forEach(report -> codes.add(report.path("code").asText()));
    // Sorting with a null comparator uses natural String order, so the assertion does not depend
    // on the order in which the server returns reports.
    codes.sort(null);
    assertEquals(List.of("bank", "tax_id"), codes);
    assertEquals("FR76 0001", own.path("bank").get(0).path("value").asText());
    assertEquals("05/01/2030", own.path("bank").get(1).path("value").asText());
    // The third bank entry is the supplier's main contact, rendered as name, phone and mail joined
    // with ", ".
    assertEquals("Claire Petit, +33 6 11 11 11 11, claire@parishomes.example", own.path("bank").get(2).path("value").asText());
    assertEquals("R-42", own.path("tax_id").get(0).path("value").asText());
    // The expatriate may not use the id form of the path, even with its own id.
    assertEquals(403, expat.get("/api/status/" + id).statusCode());

    Session staff = Session.signedOn("sf.admin", "sample-sf");
    assertEquals("R-42", Session.parse(staff.get("/api/status/" + id)).path("tax_id").get(0).path("value").asText());
    // The bare path answers only for a signed-on expatriate, so staff get 403 there.
    assertEquals(403, staff.get("/api/status/").statusCode());
  }
}
