package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * J34 HR orders a relocation. Relies on the sample client 1, its HR hr.acme, the default welcomer
 * sf.admin (staff 1), services 1 (home search), 2 (temporary housing), 3 (bank), 16 (added at start)
 * and the expat jane.doe.
 */
class RelocationOrderTest {
  @Test
  void hrOrdersRelocationsWithTheSectionsTheirServicesNeed() throws Exception {
    Session hr = Session.signedOn("hr.acme", "sample-hr");
    HttpResponse<String> first = hr.json("POST", "/api/relocation/setup", "{\"client\":1,\"services\":[1,2],\"gender\":1,"
        + "\"sn\":\"Order\",\"gn\":\"One\",\"mail\":\" One.Order@J34.example \",\"telZone1\":2,\"tel1\":\"+44 1\",\"reason\":2,"
        + "\"trialPeriod\":true,\"arrivalSalary\":85000,\"leaseType\":2,\"agencyPayer\":2,\"housingBudget\":2200,\"housingCompanyBudget\":9,"
        + "\"housingTempBudget\":1500,\"housingTempDuration\":30,\"housingStart\":\"2027-01-05\",\"housingEnd\":\"2027-02-04\",\"remarks\":\"r\"}");
    assertEquals(205, first.statusCode(), first.body());
    int id = Integer.parseInt(first.headers().firstValue("Location").orElseThrow().replaceAll(".*/api/relocation/", ""));
    assertEquals("one.order@j34.example", Application.value("select uid from expat where id = ? and ref_customer = 1 and ref_customer_contact = 3 and ref_assignee = 1", id));
    assertEquals(new BigDecimal("2200"), Application.value("select housingsearch_budget from expat where id = ?", id));
    assertNull(Application.value("select housingsearch_company_budget from expat where id = ?", id)); // lease type 2 has no company budget
    assertEquals("30", Application.value("select housingsearch_temp_duration from expat where id = ?", id));
    assertEquals("1,2,16", services(id));

    // Bank only: the home-search section is not read.
    HttpResponse<String> second = hr.json("POST", "/api/relocation/setup",
        "{\"client\":1,\"services\":[3],\"gender\":2,\"sn\":\"Order\",\"gn\":\"Two\",\"mail\":\"two.order@j34.example\",\"reason\":2,\"housingBudget\":5}");
    assertEquals(205, second.statusCode());
    int id2 = Integer.parseInt(second.headers().firstValue("Location").orElseThrow().replaceAll(".*/", ""));
    assertNull(Application.value("select coalesce(ref_relo_cause, housingsearch_budget) from expat where id = ?", id2));
    assertEquals("3,16", services(id2));

    // The new expats have no locale: the expat directory must still load (sign-on of another
    // expat after its cache window of 5 s).
    Thread.sleep(5100);
    assertEquals(200, Session.signedOn("jane.doe", "sample-jane").get("/api/supplier/").statusCode());

    // Unknown service: 400; not HR: 403; nothing stored.
    String other = "{\"client\":1,\"services\":[999],\"gender\":1,\"sn\":\"Order\",\"gn\":\"Bad\",\"mail\":\"bad.order@j34.example\"}";
    assertEquals(400, hr.json("POST", "/api/relocation/setup", other).statusCode());
    assertEquals(403, Session.signedOn("sf.admin", "sample-sf").json("POST", "/api/relocation/setup", other.replace("999", "3")).statusCode());
    assertEquals(0L, Application.value("select count(*) from expat where mail = 'bad.order@j34.example'"));
  }

  private static Object services(int expat) throws Exception {
    return Application.value("select string_agg(ref_service::text, ',' order by ref_service) from expat_service where ref_expat = ?", expat);
  }
}
