package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J32 and B14 storage statistics of 014_statistics. Creates a client of its own with one client
 * document (type 3, 2 bytes) and an expat (status 2) with a photo (8 bytes); relies on sf.admin,
 * ct.consult, hr.acme and the sample document type 3 "Lease".
 */
class StorageStatisticsTest {
  @Test
  void agencyStaffReadStorageByClientTypeAndStatus() throws Exception {
    Application.base();
    int client = (Integer) Application.value("insert into customer (label) values ('J32 Storage') returning id");
    int expat = RelocationTrackingTest.expat(client, 2, "Storage");
    Application.update("insert into customer_document (ref_customer, ref_type, file_name, file_data) values (?, 3, 'k.pdf', '\\x0102'::bytea)", client);
    Application.update("insert into expat_photo (ref_expat, file_data) values (?, '\\x0102030405060708'::bytea)", expat);
    Thread.sleep(5100); // the client directory's cache window, so that it knows the new client

    JsonNode stats = Session.parse(Session.signedOn("ct.consult", "sample-ct").get("/api/staff/statistics/"));
    JsonNode byClient = stats.path("storage").path("client");
    assertTrue(byClient.toString().contains("{\"set\":\"cd\",\"files\":1,\"usage\":2,\"client\":" + client + "}"), byClient.toString());
    assertTrue(byClient.toString().contains("{\"set\":\"xp\",\"files\":1,\"usage\":8,\"client\":" + client + "}"), byClient.toString());
    assertEquals("J32 Storage", stats.path("client").path(Integer.toString(client)).path("name").asText());
    // A photo has no document type: it is flagged, and the type map still lists the others.
    assertTrue(stats.path("storage").path("documentType").toString().contains("\"set\":\"xp\""), stats.toString());
    assertEquals("Lease", stats.path("documentType").path("3").path("name").asText());
    assertEquals(Application.value("select count(*) from expat_photo f join expat x on f.ref_expat = x.id where x.ref_expat_status = 2"),
        find(stats.path("storage").path("relocationStatus"), "xp", 2).path("files").asLong());

    assertEquals(200, Session.signedOn("sf.admin", "sample-sf").get("/api/staff/statistics/").statusCode());
    assertEquals(403, Session.signedOn("hr.acme", "sample-hr").get("/api/staff/statistics/").statusCode());
  }

  private static JsonNode find(JsonNode array, String set, int status) {
    for (JsonNode it : array) {
      if (set.equals(it.path("set").asText()) && it.path("status").asInt() == status) {
        return it;
      }
    }
    return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
  }
}
