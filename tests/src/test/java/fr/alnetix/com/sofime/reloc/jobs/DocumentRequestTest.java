/*
 * Checks that a request from SF marks document types 1 and 3 as required for a fresh expatriate,
 * and that withdrawing them clears the flags. Type 3 already has a lease.pdf row, so that row is
 * flagged. Type 1 has none, so a new required row must appear. The withdraw then clears the flag
 * on both rows by id.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J17 SF requests documents from an expatriate and withdraws them (an expatriate of its own). */
class DocumentRequestTest {
  @Test
  void requestMarksOrCreatesRequiredRowsAndWithdrawClearsThem() throws Exception {
    int expat = StaffDocumentsTest.expat("J17");
    int lease = (Integer) Application.value("insert into application.expat_document (ref_expat, ref_type, file_name) values (?, 3, 'lease.pdf')"
        + " returning id", expat);
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    String path = "/api/doc/request/1/" + expat;
    assertEquals(200, sf.json("PUT", path, "{\"refExpat\":" + expat + ",\"documentTypeList\":[{\"refType\":1},{\"refType\":3}]}").statusCode());
    // concat_ws skips nulls, so the new passport row with no file name gives "1:1" and the
    // existing lease gives "3:1:lease.pdf", joined in ref_type order.
    assertEquals("1:1|3:1:lease.pdf", Application.value("select string_agg(concat_ws(':', ref_type, required, file_name), '|' order by ref_type)"
        + " from application.expat_document where ref_expat = ?", expat));
    // The withdraw body names rows by id, not by type, so the created passport row's id is read
    // here.
    int passport = (Integer) Application.value("select id from application.expat_document where ref_expat = ? and ref_type = 1", expat);

    assertEquals(200, sf.json("DELETE", path, "{\"refExpat\":" + expat + ",\"documentTypeList\":[{\"id\":" + passport + "},{\"id\":" + lease + "}]}")
        .statusCode());
    // The sum is 0 rather than null because both rows remain: a withdraw clears required but does
    // not delete.
    assertEquals(0L, Application.value("select sum(required) from application.expat_document where ref_expat = ?", expat));
  }
}
