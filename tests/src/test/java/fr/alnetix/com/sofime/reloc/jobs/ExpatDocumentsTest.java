/*
 * Walks an expatriate through the life of their own documents, all through the docs endpoints.
 * Four files are dropped into the cache, and each PUT to document "0" turns one cache id into a
 * new document. The test then lists, downloads, renames and replaces them. Deletion empties a
 * required document but removes any other, recording both in audit_log and in the tracking table.
 * The ids read from the listings carry the later steps, so the order of steps matters.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * J15 an expatriate's own documents (an expatriate of its own; sample document types 1 passport
 * (personal, required by HR), 2 residence permit (personal), 3 lease (relocation), 4 invoice
 * (hidden from expatriates)).
 */
class ExpatDocumentsTest {
  @Test
  void expatAddsListsReplacesDownloadsAndDeletes() throws Exception {
    int expat = Application.newExpat("j15.expat");
    Session me = Session.signedOn("j15.expat", "j15.expat");
    String base = "/api/docs/expats/" + expat + "/";
    byte[] png = FileDropTest.png(300, 200);
    // "0" in the path creates a document; the cache_id returned by drop tells the server which
    // upload to store.
    assertEquals(205, put(me, expat, "0", me.drop("a4portrait", "p.png", "image/png", png), 2, "permit", false).statusCode());
    assertEquals(205, put(me, expat, "0", me.drop("a4portrait", "l.pdf", "application/pdf", FileDropTest.PDF), 3, "lease", false).statusCode());
    assertEquals(205, put(me, expat, "0", me.drop("a4portrait", "i.png", "image/png", png), 4, "invoice", false).statusCode());
    assertEquals(205, put(me, expat, "0", me.drop("a4portrait", "q.png", "image/png", png), 1, "passport", true).statusCode());

    JsonNode all = Session.parse(me.get(base + "all"));
    // Four documents were added but three are listed: type 4 is hidden from expatriates.
    assertEquals(3, all.path("files").size(), all.toString()); // not the invoice
    // The test relies on the lease being second in this list; its thumbnail is made from the PDF.
    assertTrue(all.path("files").get(1).path("has_thumb").asBoolean()); // the PDF's first page
    JsonNode personal = Session.parse(me.get(base + "is_personal")).path("files");
    // The stored name is the given name plus the upload's extension: "permit" becomes permit.png.
    assertEquals("permit.png passport.png", personal.get(0).path("name").asText() + " " + personal.get(1).path("name").asText());
    int permit = personal.get(0).path("id").asInt();
    int passport = personal.get(1).path("id").asInt();
    // The lease id is taken from the full list, since it is not personal.
    int lease = all.path("files").get(1).path("id").asInt();

    HttpResponse<byte[]> original = me.bytes(base + permit + "/original");
    assertArrayEquals(png, original.body());
    // original is sent as an attachment, while print below is sent inline.
    assertTrue(original.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
    assertTrue(me.bytes(base + permit + "/print").headers().firstValue("Content-Disposition").orElse("").startsWith("inline"));
    assertEquals("image/jpeg", me.bytes(base + lease + "/thumb").headers().firstValue("Content-Type").orElse(""));
    // With an mtime query the thumbnail is cacheable for a day and marked immutable.
    assertEquals("max-age=86400, immutable", me.bytes(base + lease + "/thumb?mtime=1").headers().firstValue("Cache-Control").orElse(""));

    // A POST changes only the details: "titre" keeps the stored extension and becomes titre.png.
    assertEquals(205, me.json("POST", base + permit, "{\"ref_expat\":" + expat + ",\"ref_type\":2,\"file_name\":\"titre\","
        + "\"remarks\":\"until 2030\",\"required\":false}").statusCode());
    // A PUT on an existing id with a new cache id replaces the file; name and type follow the new
    // PNG upload.
    assertEquals(205, put(me, expat, lease, me.drop("a4portrait", "m.png", "image/png", png), 3, "lease-signed", false).statusCode());
    assertEquals("titre.png until 2030", Application.value("select file_name || ' ' || remarks from application.expat_document where id = ?", permit));
    assertEquals("lease-signed.png image/png", Application.value("select file_name || ' ' || file_type from application.expat_document where id = ?", lease));
    // A new document with no cache_id has nothing to store and answers 409.
    assertEquals(409, me.json("PUT", base + "0", "{\"ref_type\":2,\"file_name\":\"no upload\"}").statusCode());

    // Deleting: a required document is emptied, any other removed; both are written to audit_log.
    assertEquals(200, me.delete(base + passport + "/delete").statusCode());
    assertEquals(200, me.delete(base + permit + "/delete").statusCode());
    // The passport is required, so it is kept with required 1 and its file_data nulled.
    assertEquals("1 true", Application.value("select required || ' ' || (file_data is null) from application.expat_document where id = ?", passport));
    assertEquals(0L, Application.value("select count(*) from application.expat_document where id = ?", permit));
    // One audit row per deletion: two in all for this expatriate.
    assertEquals(2L, Application.value("select count(*) from application.audit_log where ref_expat = ?", expat));
    // Both deletions are tracked, with no staff member named for the expatriate's action.
    assertEquals("2 0", Application.value("select count(*) || ' ' || count(ref_staff) from application.expat_document_tracking"
        + " where ref_document in (?, ?) and action_type = 4", passport, permit));
  }

  /**
   * Builds the document JSON by concatenation, so name and cacheId must need no JSON escaping;
   * required prints as true or false.
   */
  private static HttpResponse<String> put(Session session, int expat, Object doc, String cacheId, int type, String name,
      boolean required) throws Exception {
    return session.json("PUT", "/api/docs/expats/" + expat + "/" + doc, "{\"cache_id\":\"" + cacheId + "\",\"ref_expat\":" + expat
        + ",\"ref_type\":" + type + ",\"file_name\":\"" + name + "\",\"remarks\":\"\",\"required\":" + required + "}");
  }
}
