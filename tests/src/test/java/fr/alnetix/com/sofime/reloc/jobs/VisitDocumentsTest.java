/*
 * Exercises the document endpoints of one visit place as ct.consult. A single SQL statement chains
 * three inserts (expat, visit, place) and returns the place id. Each file is first dropped into a
 * cache by ct.drop, and the returned id is then attached with a PUT on document 0, which adds a
 * new document. The test then lists the files, downloads the original and the thumbnail, renames a
 * document, and replaces the file of an existing one. It also checks that a PUT without cache_id
 * is refused, and finally deletes a document.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** J13 files of a visit place (an expat, visit and place of its own; ct.consult). */
class VisitDocumentsTest {
  @Test
  void consultantAttachesReplacesAndDeletesPlaceFiles() throws Exception {
    Application.base();
    int place = (Integer) Application.value("with x as (insert into application.expat (sn, gn, ref_customer) values ('Visit', 'J13', 1) returning id),"
        + " v as (insert into application.expat_visit (ref_expat, subject) select id, 'J13 tour' from x returning id)"
        + " insert into application.expat_visit_place (ref_expat_visit, sumary) select id, 'J13 place' from v returning id");
    Session ct = Session.signedOn("ct.consult", "sample-ct");
    String base = "/api/docs/visits/" + place + "/";
    byte[] png = FileDropTest.png(300, 200);
    assertEquals(205, ct.json("PUT", base + "0", "{\"cache_id\":\"" + ct.drop("a4portrait", "a.png", "image/png", png)
        + "\",\"file_name\":\"living\",\"remarks\":\"south\"}").statusCode());
    assertEquals(205, ct.json("PUT", base + "0", "{\"cache_id\":\"" + ct.drop("a4portrait", "b.pdf", "application/pdf", FileDropTest.PDF)
        + "\",\"file_name\":\"lease\",\"remarks\":\"\"}").statusCode());

    JsonNode files = Session.parse(ct.get(base)).path("files");
    assertEquals(2, files.size());
    // The listed name is the given file_name plus the extension of the uploaded file: living with
    // a.png gives living.png.
    assertEquals("living.png", files.get(0).path("name").asText());
    assertEquals("lease.pdf", files.get(1).path("name").asText());
    int doc = files.get(0).path("id").asInt();
    assertArrayEquals(png, ct.bytes(base + doc + "/original").body());
    // The thumbnail is served as JPEG even though the upload was a PNG.
    assertEquals("image/jpeg", ct.bytes(base + doc + "/thumb").headers().firstValue("Content-Type").orElse(""));

    // A POST on a document changes its name and remarks only, and the stored name keeps the .png
    // extension.
    assertEquals(205, ct.json("POST", base + doc, "{\"file_name\":\"salon\",\"remarks\":\"sunny\"}").statusCode());
    assertEquals("salon.png", Application.value("select file_name from application.expat_visit_place_pics where id = ?", doc));
    // Replacing the file of a document (its update binds every parameter).
    assertEquals(205, ct.json("PUT", base + doc, "{\"cache_id\":\"" + ct.drop("a4portrait", "c.pdf", "application/pdf", FileDropTest.PDF)
        + "\",\"file_name\":\"salon-v2\",\"remarks\":\"v2\"}").statusCode());
    // After the replacement, the name's extension, the type and the size come from the new PDF,
    // and the remarks come from the request.
    assertEquals("salon-v2.pdf application/pdf " + FileDropTest.PDF.length + " v2", Application.value("select concat_ws(' ', file_name,"
        + " file_type, file_size, remarks) from application.expat_visit_place_pics where id = ?", doc));
    // With no cache_id there is no file to attach, so the PUT gets 409.
    assertEquals(409, ct.json("PUT", base + "0", "{\"file_name\":\"no upload\"}").statusCode());

    assertEquals(200, ct.delete(base + doc + "/delete").statusCode());
    // Deleting one of the two documents leaves exactly one row for the place.
    assertEquals(1L, Application.value("select count(*) from application.expat_visit_place_pics where ref_expat_visit_place = ?", place));
  }
}
