/*
 * Drives the staff place and appointment endpoints over HTTP as two signed-on users and checks
 * each answer against the rows left in the database. The test builds one expatriate's housing-tour
 * visit from its first place, then edits, selects and moves that place. It then changes the
 * visit's appointment and deletes a place, each step taking its ids from the one before.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * J12 appointments and visit places. Works on an expatriate of its own, assigned to ct.consult;
 * relies on the sample supplier 1 and the visit type 1 (housing tour, with places) of data.sql.
 */
class AppointmentPlaceTest {
  @Test
  void sfAddsPlacesCtEditsAndSelectsOneAndMovesTheAppointment() throws Exception {
    int expat = Application.newExpat("h8.places");
    // Makes staff 2 the assignee; the ct.consult edits further down rely on this assignment.
    Application.update("update expat set ref_assignee = 2 where id = ?", expat);
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    // Creation POSTs go to places + "-/-"; later calls put the visit id and the place id in those
    // two segments.
    String places = "/api/sf/place/" + expat + "/";

    // The first place creates the expatriate's housing-tour visit.
    int first = created(sf.json("POST", places + "-/-", "{\"dataset\":\"record\",\"date\":\"2030-09-10\",\"time\":\"10:00\","
        + "\"supplier\":1,\"address\":\"3 rue Y\",\"city\":\"Paris\",\"postcode\":\"75015\",\"urlAd\":\"https://ex.org/ad\","
        + "\"surface\":55.5,\"price\":2100,\"floor\":\"3\",\"hasElevator\":true,\"refTransportation\":1}"));
    // A place with only a date and a summary is accepted, and the next two checks show it joins
    // the first place's visit.
    int second = created(sf.json("POST", places + "-/-", "{\"dataset\":\"record\",\"date\":\"2030-09-11\",\"summary\":\"studio\"}"));
    int visit = (Integer) Application.value("select ref_expat_visit from expat_visit_place where id = ?", first);
    assertEquals(visit, Application.value("select ref_expat_visit from expat_visit_place where id = ?", second));
    assertEquals(1, Application.value("select ref_type from expat_visit where id = ? and ref_expat = ?", visit, expat));
    // A record without a date is refused with 400.
    assertEquals(400, sf.json("POST", places + "-/-", "{\"dataset\":\"record\",\"time\":\"10:00\"}").statusCode());

    Session ct = Session.signedOn("ct.consult", "sample-ct");
    String place = places + visit + "/" + first;
    assertEquals("3 rue Y", Session.parse(ct.get(place)).at("/place/0/address").asText());
    // Rewrites the whole record; surface 60, the 11:00 time, the remarks and refTransportation 3
    // are checked below.
    assertEquals(205, ct.json("PUT", place, "{\"dataset\":\"record\",\"date\":\"2030-09-10\",\"time\":\"11:00\",\"supplier\":1,"
        + "\"address\":\"3 rue Y\",\"surface\":60,\"isOffMarket\":true,\"refTransportation\":3,\"remarks\":\"nice\"}").statusCode());
    assertEquals(205, ct.json("PUT", place, "{\"dataset\":\"selected\",\"selected\":true,\"supplier\":1}").statusCode());
    // compareTo is used because BigDecimal equals also compares scale, so 60 read back as 60.00
    // would not be equal.
    assertEquals(0, new BigDecimal(60).compareTo((BigDecimal) Application.value("select surface from expat_visit_place where id = ?", first)));
    // The expected string traces both PUTs: remarks "nice", time 11:00:00, off_market 1 from
    // isOffMarket, and is_selected 1 from the selected dataset.
    assertEquals("nice|11:00:00|1|1", Application.value("select remarks || '|' || place_time || '|' || off_market || '|' || is_selected"
        + " from expat_visit_place where id = ?", first));
    // refTransportation is stored on the visit row, not on the place.
    assertEquals(3, Application.value("select ref_transportation from expat_visit where id = ?", visit));
    // The time alone moves a place; no date is needed.
    assertEquals(205, ct.json("PUT", place, "{\"dataset\":\"time\",\"time\":\"11:30\"}").statusCode());
    // toString of the returned time gives hh:mm:ss, hence "11:30:00" for the "11:30" sent.
    assertEquals("11:30:00", Application.value("select place_time from expat_visit_place where id = ?", first).toString());

    String appointment = "/api/sf/appointment/" + visit;
    assertEquals(205, ct.json("PUT", appointment, "{\"dataset\":\"datetime\",\"date\":\"2030-09-12\",\"time\":\"14:30\"}").statusCode());
    assertEquals(205, sf.json("PUT", appointment, "{\"dataset\":\"address\",\"address\":\"5 rue X\",\"city\":\"Paris\",\"postcode\":\"75015\"}").statusCode());
    assertEquals(205, sf.json("PUT", appointment, "{\"dataset\":\"remarks\",\"remarks\":\"bring ID\"}").statusCode());
    // Unlike a place, the appointment's datetime dataset needs a date, so time alone gives 400.
    assertEquals(400, ct.json("PUT", appointment, "{\"dataset\":\"datetime\",\"time\":\"15:00\"}").statusCode());
    // Traces the three accepted PUTs; the refused 15:00 left 14:30:00 in place.
    assertEquals("2030-09-12|14:30:00|5 rue X|75015|bring ID", Application.value("select visit_date || '|' || visit_time || '|' || address"
        + " || '|' || postcode || '|' || remarks from expat_visit where id = ?", visit));

    assertEquals(205, sf.delete(places + visit + "/" + second).statusCode());
    // count(*) comes back as a Long, hence 1L; only the first place remains.
    assertEquals(1L, Application.value("select count(*) from expat_visit_place where ref_expat_visit = ?", visit));
  }

  /**
   * Asserts 201, with the body as the failure message, and returns the number after the last slash
   * of Location: ".../57" gives 57. orElseThrow fails the test when the header is missing.
   */
  private static int created(HttpResponse<String> answer) {
    assertEquals(201, answer.statusCode(), answer.body());
    String location = answer.headers().firstValue("Location").orElseThrow();
    return Integer.parseInt(location.substring(location.lastIndexOf('/') + 1));
  }
}
