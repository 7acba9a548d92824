/*
 * Exercises the home-search and home-settle endpoints end to end. Each test creates its own
 * expatriates through Application and signs on sample users through Session. It sends JSON with
 * PUT, then reads the expat, expat_visit and expat_service rows straight from the database to see
 * what the server stored. The first test also shows that an edit by ct.consult keeps some fields
 * and applies others, and is refused on an expatriate not assigned to it. The second test shows
 * that a refused settle request leaves the stored address as it was.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J27 home search and J28 home settle. Work on expatriates of their own, assigned to ct.consult
 * (staff 2); rely on the sample supplier 1 (tied to the home-search service 1) and on the visit
 * types 1 (tour), 10 (end of temporary housing) and 11 (moving day) of data.sql.
 */
class HomeSearchSettleTest {
  @Test
  void sfAndCtEditTheHomeSearchEachWithItsFields() throws Exception {
    int expat = Application.newExpat("h8.search");
    // Staff 2 is ct.consult, so CT's later edit of this expatriate is accepted; the second
    // expatriate gets no such update and is the one CT is refused on.
    Application.update("update expat set ref_assignee = 2 where id = ?", expat);
    int foreign = Application.newExpat("h8.search.other");
    String path = "/api/sf/expat/home/search/" + expat;
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    // The two dates are stored as visit rows, not only as expat columns: sfhs_VisitDate becomes a
    // type 1 visit and dateEndOfTemporaryHome a type 10 visit, as the string_agg check below
    // shows.
    assertEquals(205, sf.json("PUT", path, "{\"trialPeriod\":false,\"yearlyIncome\":85000,\"budget\":2200,\"companyBudget\":500.5,"
        + "\"grant\":0,\"rentMode\":1,\"agencyPaidBy\":2,\"remarks\":\"near school\",\"temporaryHomeBudget\":1500,"
        + "\"temporaryHomeDuration\":\"1 month\",\"temporaryHomeExpenses\":\"meals\",\"flagParisWest\":1,\"flagFurniture\":1,"
        + "\"sfhs_VisitDate\":\"2030-09-12\",\"dateEndOfTemporaryHome\":\"2030-10-12\",\"tempHousingActivated\":true}").statusCode());
    // concat_ws joins the columns with '|', and the flags sent as 1 read back as 1; trialPeriod is
    // not part of this string.
    assertEquals("85000|2200|500.5|1|2|near school|1500|1 month|1|1|2030-10-12", Application.value("select concat_ws('|',"
        + " housingsearch_yearlyincome, housingsearch_budget, housingsearch_company_budget, ref_expat_rent_mode, ref_agency_paid_by,"
        + " housingsearch_remarks, housingsearch_temp_budget, housingsearch_temp_duration, housingsearch_pariswest,"
        + " housingsearch_furnished, dt_end_temp) from expat where id = ?", expat));
    assertEquals("1:2030-09-12,10:2030-10-12", Application.value("select string_agg(ref_type || ':' || visit_date, ',' order by ref_type)"
        + " from expat_visit where ref_expat = ?", expat));
    JsonNode fields = Session.parse(sf.get(path)).path("fields");
    assertEquals(85000, fields.path("yearlyIncome").asInt());
    assertEquals("near school", fields.path("remarks").asText());
    // The field named tour is read back from the type 1 visit written by sfhs_VisitDate.
    assertEquals("2030-09-12|2030-10-12", fields.path("tour").asText() + "|" + fields.path("dateEndOfTemporaryHome").asText());

    // CT changes the trial period, areas and dates only, and only for its own expatriates.
    Session ct = Session.signedOn("ct.consult", "sample-ct");
    assertEquals(205, ct.json("PUT", path, "{\"trialPeriod\":true,\"flagParisCenter\":1,\"yearlyIncome\":1,"
        + "\"dateEndOfTemporaryHome\":\"2030-11-01\"}").statusCode());
    // CT sent yearlyIncome 1, but the income stays 85000. The trial period, the Paris-centre flag
    // and the end date are applied, and the Paris-west flag, which CT did not send, now reads 0.
    assertEquals("85000|1|1|0|2030-11-01", Application.value("select concat_ws('|', housingsearch_yearlyincome, has_trial_period,"
        + " housingsearch_pariscenter, housingsearch_pariswest, dt_end_temp) from expat where id = ?", expat));
    assertEquals(403, ct.json("PUT", "/api/sf/expat/home/search/" + foreign, "{\"trialPeriod\":true}").statusCode());
    assertEquals(403, ct.get("/api/sf/expat/home/search/" + foreign).statusCode());
  }

  @Test
  void sfSettlesTheHomeWithAHomeSearchSupplier() throws Exception {
    Application.base();
    // This supplier is never linked to a service; its id is the one refused at the end of the
    // test.
    int lone = (Integer) Application.value("insert into supplier (ref_type, label) values (1, 'h8 supplier of no service') returning id");
    // Taken before the settle request so that the sleep below ends 5.1 s after this moment. For
    // example, if setup and checks took 1.2 s, the sleep lasts 3.9 s.
    long created = System.currentTimeMillis();
    int expat = Application.newExpat("h8.settle");
    Application.update("update expat set ref_assignee = 2 where id = ?", expat);
    // Links the home-search service 1 to this expatriate; the settle request later sets its
    // ref_supplier.
    Application.update("insert into expat_service (ref_expat, ref_service, ref_staff) values (?, 1, 2)", expat);
    String path = "/api/sf/expat/home/settle/" + expat;
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    assertEquals(205, sf.json("PUT", path, "{\"addressFinal\":\"3 rue Y 75015 Paris\",\"homeSearchSupplier\":1,\"surface\":55,"
        + "\"rentPrice\":2100,\"deposit\":2100,\"housingMgr\":\"Agence Z\",\"floor\":\"3\",\"furnished\":true,\"rentTypeLoiAlur\":true,"
        + "\"insurance\":\"AXA\",\"remarks\":\"ok\",\"settlingDate\":\"2030-10-01\",\"pmrAccess\":true,\"commuteTime\":\"20 min\","
        + "\"energyClass\":3,\"rentGuarantee\":1}").statusCode());
    assertEquals("3 rue Y 75015 Paris|55|2100|Agence Z|1|1|ok|2030-10-01|1|20 min|3|1", Application.value("select concat_ws('|',"
        + " address_final, surface, rent_price, housing_mgr, furnished, rent_type_loi_alur, place_remarks, dt_moving, pmraccess,"
        + " commute_time, ref_energy_class, ref_rent_guarantee) from expat where id = ?", expat));
    assertEquals(1, Application.value("select ref_supplier from expat_service where ref_expat = ? and ref_service = 1", expat));
    // settlingDate is stored twice: as dt_moving on the expat and as a type 11 visit.
    assertEquals("2030-10-01", String.valueOf(Application.value("select visit_date from expat_visit where ref_expat = ? and ref_type = 11", expat)));
    JsonNode answer = Session.parse(Session.signedOn("ct.consult", "sample-ct").get(path));
    assertEquals("3 rue Y 75015 Paris", answer.at("/fields/addressFinal").asText());
    // Suppliers come back as an object keyed by id; the name comes from the sample data, not from
    // the request.
    assertEquals("Paris Homes", answer.at("/supplier/1/name").asText());

    // A supplier tied to no home-search service is refused; the supplier cache reloads at most every 5 s.
    Thread.sleep(Math.max(0, created + 5100 - System.currentTimeMillis()));
    // The sleep guarantees the supplier cache has reloaded since the new supplier was inserted, so
    // the refusal reflects its missing service link.
    assertEquals(400, sf.json("PUT", path, "{\"addressFinal\":\"elsewhere\",\"homeSearchSupplier\":" + lone + "}").statusCode());
    // The refused request wrote nothing, not even the address sent with it.
    assertEquals("3 rue Y 75015 Paris", Application.value("select address_final from expat where id = ?", expat));
  }
}
