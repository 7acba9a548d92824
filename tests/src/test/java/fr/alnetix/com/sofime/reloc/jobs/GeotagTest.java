package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * B01 geocoding: the worker sends the addresses of expats, visits and visit places to the
 * address-search stand-in (started by Application) on the whole minute and writes its points.
 */
class GeotagTest {
  /** Ids far above the sequences: a located visit place shares its id with the new expat. */
  static final int EXPAT = 910001, VISIT = 910001, LOCATED_PLACE = 910001, PLACE = 910002, UNKNOWN_EXPAT = 910002;

  @Test
  void addressesGetTheirPointsAndShowAsCoords() throws Exception {
    Application.base();
    // All pending in one cycle: rows of different tables sharing an id keep their own points.
    try (Connection conn = Application.db(); Statement sql = conn.createStatement()) {
      conn.setAutoCommit(false);
      sql.executeUpdate("insert into application.expat (id, uid, sn, gn, ref_customer, ref_expat_status, job_address, job_city,"
          + " job_postcode) values (" + EXPAT + ", 'b01.geo', 'Geo', 'Tag', 1, 2, '10 rue de la République', 'Lyon', '69002')");
      sql.executeUpdate("insert into application.expat (id, uid, sn, gn, ref_customer, ref_expat_status, job_address, job_city,"
          + " job_postcode) values (" + UNKNOWN_EXPAT + ", 'b01.nowhere', 'No', 'Where', 1, 2, '1 rue Nulle', 'Nulleville', '99999')");
      sql.executeUpdate("insert into application.expat_visit (id, ref_expat, ref_type, ref_staff, subject, address, city, postcode,"
          + " visit_date) values (" + VISIT + ", " + EXPAT + ", 1, 2, 'Tour', '5 cours Mirabeau', 'Aix-en-Provence', '13100', current_date + 9)");
      sql.executeUpdate("insert into application.expat_visit_place (id, ref_expat_visit, place_date, sumary, adress, city, postcode)"
          + " values (" + PLACE + ", " + VISIT + ", current_date + 9, 'Flat', '22 rue de Passy', 'Paris', '75016')");
      sql.executeUpdate("insert into application.expat_visit_place (id, ref_expat_visit, place_date, sumary, adress, city, postcode,"
          + " geotag, geotag_queried, mtime) values (" + LOCATED_PLACE + ", " + VISIT + ", current_date + 9, 'Located', '3 promenade"
          + " des Anglais', 'Nice', '06000', 'SRID=4326;POINT(7.26 43.7)', 1, '2000-01-01')");
      conn.commit();
    }
    assertTrue(Application.await(70, "select (select job_geotag_queried from application.expat where id = ?) = 1"
        + " and (select geotag_queried from application.expat_visit where id = ?) = 1"
        + " and (select geotag_queried from application.expat_visit_place where id = ?) = 1"
        + " and (select job_geotag_queried from application.expat where id = ?) = 1", EXPAT, VISIT, PLACE, UNKNOWN_EXPAT));
    // An address the stand-in does not know is marked as asked, with no point, and is not asked again.
    assertEquals(null, Application.value("select job_geotag from application.expat where id = ?", UNKNOWN_EXPAT));
    // The stand-in's places.csv: 69002 Lyon, 13100 Aix-en-Provence, 75016 Paris.
    assertEquals("POINT(4.832 45.7578)", Application.value("select ST_AsText(job_geotag) from application.expat where id = ?", EXPAT));
    assertEquals("POINT(5.4474 43.5297)", Application.value("select ST_AsText(geotag) from application.expat_visit where id = ?", VISIT));
    assertEquals("POINT(2.275 48.855)", Application.value("select ST_AsText(geotag) from application.expat_visit_place where id = ?", PLACE));
    assertEquals("POINT(7.26 43.7)", Application.value("select ST_AsText(geotag) from application.expat_visit_place where id = ?", LOCATED_PLACE));

    Session sf = Session.signedOn("sf.admin", "sample-sf");
    JsonNode visits = Session.parse(sf.get("/api/expat/visit/*/" + EXPAT));
    assertEquals("{\"lat\":45.7578,\"lon\":4.832}", visits.at("/expat/job/location/coords").toString(), visits.toString());
    JsonNode visit = visits.at("/visits/0");
    assertEquals(2, visit.path("places").size(), visits.toString());
    assertEquals("{\"lat\":43.5297,\"lon\":5.4474}", visit.at("/location/coords").toString(), visits.toString());
    for (JsonNode place : visit.path("places")) {
      assertEquals(place.path("id").asInt() == PLACE ? "{\"lat\":48.855,\"lon\":2.275}" : "{\"lat\":43.7,\"lon\":7.26}",
          place.at("/location/coords").toString(), visits.toString());
    }

    // Changed addresses lose their points and are located again; a postcode followed by its town is
    // read by its digits and stops neither its table nor the next one.
    assertEquals(205, sf.json("PUT", "/api/sf/appointment/" + VISIT, "{\"dataset\":\"address\",\"address\":\"10 La Canebi\u00e8re\","
        + "\"city\":\"Marseille\",\"postcode\":\"13001 Marseille\"}").statusCode());
    Application.update("update application.expat_visit_place set adress = '1 place Bellecour', city = 'Lyon', postcode = '69002'"
        + " where id = ?", PLACE);
    assertTrue(Application.await(70, "select (select geotag_queried from application.expat_visit where id = ?) = 1"
        + " and (select geotag_queried from application.expat_visit_place where id = ?) = 1", VISIT, PLACE));
    assertEquals("POINT(5.381 43.299)", Application.value("select ST_AsText(geotag) from application.expat_visit where id = ?", VISIT));
    assertEquals("POINT(4.832 45.7578)", Application.value("select ST_AsText(geotag) from application.expat_visit_place where id = ?", PLACE));
  }
}
