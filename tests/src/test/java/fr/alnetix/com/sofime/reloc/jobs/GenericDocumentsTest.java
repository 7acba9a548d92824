/*
 * Checks the generic document library on three inserted documents. A guide and an after-moving
 * document are published from yesterday for 30 days, and a third ended yesterday. The guides and
 * after lists show only the current documents of their section. Listing fills missing thumb_data,
 * the PDF's included. Single items, originals and thumbnails are then fetched by id.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** J18 the generic library: two published documents of its own (a guide, an after-moving one) and an expired one. */
class GenericDocumentsTest {
  @Test
  void libraryListsPublishedGuidesWithThumbnailsAndServesFiles() throws Exception {
    Application.base();
    byte[] png = FileDropTest.png(300, 400);
    // pub_begins is today minus the first number and pub_ends today plus the second. The last two
    // values are the guide and after-moving visibility flags.
    String insert = "insert into application.generic_document (ref_type, file_name, file_data, file_type, file_size, pub_begins,"
        + " pub_ends, visibility_myguides, visibility_aftermoving) values (3, ?, ?, ?, ?, current_date - ?, current_date + ?, ?, ?) returning id";
    int guide = (Integer) Application.value(insert, "j18-guide.png", png, "image/png", png.length, 1, 30, 1, 0);
    int after = (Integer) Application.value(insert, "j18-after.pdf", FileDropTest.PDF, "application/pdf", FileDropTest.PDF.length, 1, 30, 0, 1);
    // Started 30 days ago and ended yesterday, since adding -1 gives current_date - 1.
    int expired = (Integer) Application.value(insert, "j18-old.png", png, "image/png", png.length, 30, -1, 1, 1);
    Session raj = Session.signedOn("raj.patel", "sample-raj");

    String guides = Session.parse(raj.get("/api/docs/generic/guides/")).path("files").toString();
    assertTrue(guides.contains("\"id\":" + guide + ","), guides);
    // The guides list leaves out the after-moving-only document and the expired one.
    assertFalse(guides.contains("\"id\":" + after + ",") || guides.contains("\"id\":" + expired + ","), guides);
    String afterMoving = Session.parse(raj.get("/api/docs/generic/after/")).path("files").toString();
    assertTrue(afterMoving.contains("\"id\":" + after + ","), afterMoving);
    // The section-less list also holds the after-moving document.
    assertTrue(Session.parse(raj.get("/api/docs/generic/")).path("files").toString().contains("\"id\":" + after + ","));
    // An unknown section name answers 400.
    assertEquals(400, raj.get("/api/docs/generic/other/").statusCode());

    // Listing made the missing thumbnails (the PDF's through Ghostscript).
    assertEquals(2L, Application.value("select count(thumb_data) from application.generic_document where id in (?, ?)", guide, after));
    JsonNode item = Session.parse(raj.get("/api/docs/generic/" + guide));
    assertTrue(item.path("has_thumb").asBoolean(), item.toString());
    assertArrayEquals(png, raj.bytes("/api/docs/generic/" + guide + "/original").body());
    assertEquals("image/jpeg", raj.bytes("/api/docs/generic/" + after + "/thumb").headers().firstValue("Content-Type").orElse(""));
    // An id 1000 past the expired one belongs to no inserted document and answers 404.
    assertEquals(404, raj.get("/api/docs/generic/" + (expired + 1000) + "/original").statusCode());
  }
}
