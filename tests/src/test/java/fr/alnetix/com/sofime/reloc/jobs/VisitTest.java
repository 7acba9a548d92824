/*
 * Covers the expatriate's view of their housing tours: listing visits with their places, writing
 * remarks on a place, and ranking places into three choices. The test inserts a visit with two
 * places, a and b, and checks that remarks are stored per place. Each choice PUT returns the
 * current ranking as an array of place ids in choice order. Requests on Jane Doe's visit 1 and
 * place 1 are refused.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J11 the expatriate reviews a housing tour: remarks on a place, ranking of the proposed homes.
 * Relies on the sample supplier 1, staff 2, and Jane Doe's visit 1 with its place 1 (not changed).
 */
class VisitTest {
  @Test
  void expatRemarksAndRanksPlaces() throws Exception {
    int id = Application.newExpat("j11.expat");
    int visit = (Integer) Application.value("insert into application.expat_visit (ref_expat, ref_type, ref_staff, subject,"
        + " visit_date, visit_time) values (?, 1, 2, 'Tour', current_date + 5, '09:00') returning id", id);
    // One insert statement is reused for every place; only the visit, time and summary vary, and
    // place_time is cast from text.
    String place = "insert into application.expat_visit_place (ref_expat_visit, ref_supplier, place_date, place_time, sumary,"
        + " adress, city, postcode, surface, price) values (?, 1, current_date + 5, ?::time, ?, '1 rue A', 'Paris', '75016',"
        + " 60, 2000) returning id";
    int a = (Integer) Application.value(place, visit, "10:00", "2 rooms");
    int b = (Integer) Application.value(place, visit, "11:00", "3 rooms");
    Session expat = Session.signedOn("j11.expat", "j11.expat");

    JsonNode visits = Session.parse(expat.get("/api/expat/visit/*/" + id)).path("visits");
    assertEquals(visit, visits.get(0).path("id").asInt());
    assertEquals(2, visits.get(0).path("places").size());
    assertEquals(403, expat.get("/api/expat/visit/*/1").statusCode());

    String remarks = "/api/expat/visit/1/" + id + "/" + visit + "/";
    assertEquals(204, expat.json("PUT", remarks + a, "{\"remarks\":\"Too dark\"}").statusCode());
    assertEquals(204, expat.json("PUT", remarks + b, "{\"remarks\":\"Nice view\"}").statusCode());
    assertEquals(400, expat.json("PUT", remarks + b, "{\"remarks\":5}").statusCode());
    // Visit 1 with place 1 is not found under this expatriate's path, so the PUT gets 404.
    assertEquals(404, expat.json("PUT", "/api/expat/visit/1/" + id + "/1/1", "{\"remarks\":\"x\"}").statusCode());
    assertEquals("Too dark|Nice view", Application.value("select string_agg(remarks, '|' order by id)"
        + " from application.expat_visit_place where ref_expat_visit = ?", visit));

    assertEquals("[" + a + "]", expat.json("PUT", "/api/expat/visit/choice/" + a, "{\"choice\":1}").body());
    // Ranking b first pushes a down to second, so the reply lists b then a.
    assertEquals("[" + b + "," + a + "]", expat.json("PUT", "/api/expat/visit/choice/" + b, "{\"choice\":1}").body());
    // Choice 4 is outside the three ranks kept and is rejected with 400.
    assertEquals(400, expat.json("PUT", "/api/expat/visit/choice/" + a, "{\"choice\":4}").statusCode());
    assertEquals(403, expat.json("PUT", "/api/expat/visit/choice/1", "{\"choice\":1}").statusCode());
    // Each place row keeps one flag per rank: a holds choice 2 and b holds choice 1.
    assertEquals("0 1 0|1 0 0", Application.value("select string_agg(concat_ws(' ', choice_1, choice_2, choice_3), '|'"
        + " order by id) from application.expat_visit_place where ref_expat_visit = ?", visit));
    // Choice 0 removes a from the ranking, leaving b alone.
    assertEquals("[" + b + "]", expat.json("PUT", "/api/expat/visit/choice/" + a, "{\"choice\":0}").body());
    // The ranking spans the expatriate's visits: a place of a later tour ranked first moves b to second.
    int later = (Integer) Application.value("insert into application.expat_visit (ref_expat, ref_type, ref_staff, subject,"
        + " visit_date) values (?, 1, 2, 'Second tour', current_date + 12) returning id", id);
    int c = (Integer) Application.value(place, later, "10:00", "4 rooms");
    assertEquals("[" + c + "," + b + "]", expat.json("PUT", "/api/expat/visit/choice/" + c, "{\"choice\":1}").body());
  }
}
