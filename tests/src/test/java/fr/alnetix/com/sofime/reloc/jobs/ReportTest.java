/*
 * Requests a final report through the API and queues a planning report directly in the table. It
 * then waits for the background report worker to process both, checks the stored PDF documents and
 * downloads one.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J33 request of the final report and B03 the report worker (minute + 3 s), which renders it and
 * a planning report as PDFs stored as expat documents (an expatriate of its own; sample report
 * types 1 finalReport, 2 planningReport and their document types 5, 6).
 */
class ReportTest {
  @Test
  void requestedReportsAreRenderedWithTheBundleFontAndDownloadable() throws Exception {
    int expat = StaffDocumentsTest.expat("J33");
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    assertEquals(200, sf.json("PUT", "/api/expat/requestReport/" + expat, "").statusCode());
    // A second request replaces the pending one, so exactly one unprocessed type 1 request
    // remains.
    assertEquals(200, sf.json("PUT", "/api/expat/requestReport/" + expat, "").statusCode()); // replaces the pending one
    assertEquals(1L, Application.value("select count(*) from application.report_request where mountpoint_id = ? and ref_report_type = 1"
        + " and dt_processed is null", expat));
    Application.newExpat("j33.other");
    // A signed-on expatriate cannot request a report for another expatriate.
    assertEquals(403, Session.signedOn("j33.other", "j33.other").json("PUT", "/api/expat/requestReport/" + expat, "").statusCode());
    // The planning report (type 2) is queued straight into the request table beside the final one.
    Application.update("insert into application.report_request (ref_report_type, mountpoint_id, dt_request) values (2, ?, now())", expat);

    // Waits until every request of this expatriate has dt_processed set.
    assertTrue(Application.await(70, "select bool_and(dt_processed is not null) from application.report_request where mountpoint_id = ?", expat));
    // Each report type is stored under its own document type: 5 for the final report and 6 for the
    // planning report.
    assertEquals("5 generated-finalReport_J33_Test.pdf|6 20000101-planningreport_J33_Test.pdf", Application.value("select string_agg("
        + "ref_type || ' ' || file_name, '|' order by ref_type) from application.expat_document where ref_expat = ? and file_type = 'application/pdf'", expat));
    int doc = (Integer) Application.value("select id from application.expat_document where ref_expat = ? and ref_type = 5", expat);
    HttpResponse<byte[]> pdf = sf.bytes("/api/docs/expats/" + expat + "/" + doc + "/original");
    assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
    // ISO-8859-1 maps each byte to one character, so binary PDF content becomes a searchable
    // string without decoding errors.
    String text = new String(pdf.body(), StandardCharsets.ISO_8859_1);
    assertTrue(text.startsWith("%PDF-"));
    // Embedded font subsets are named with a tag followed by "+", so this finds the DejaVuSerif
    // font inside the file.
    assertTrue(text.contains("+DejaVuSerif"), "the bundle's media/fonts/georgia.ttf is embedded");
  }
}
