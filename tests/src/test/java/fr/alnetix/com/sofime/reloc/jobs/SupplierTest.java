/*
 * Exercises supplier contacts through the staff PUT route. A contact sent with supplier 0 creates
 * a new supplier from supplierName and supplierType, and the 200 answer returns the saved contact
 * with its supplier. A PUT on a contact id updates that contact and answers 205. Values are
 * cleaned on the way in: the name is trimmed, the phone dash dropped and an unacceptable mail
 * stored as null. The test ends with a 400 for a missing name and a 403 for an expatriate writer,
 * then one query confirms that neither refused request stored a row.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** J31 suppliers and supplier contacts. Reads the sample supplier 1 "Paris Homes", changes none. */
class SupplierTest {
  @Test
  void staffCreatesSupplierWithContactThenUpdatesAnother() throws Exception {
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    // An expatriate may read the supplier list.
    HttpResponse<String> suppliers = Session.signedOn("jane.doe", "sample-jane").get("/api/supplier/");
    assertEquals(200, suppliers.statusCode());
    // Suppliers are keyed by id inside a JSON object, hence path("1").
    assertEquals("Paris Homes", Session.parse(suppliers).path("supplier").path("1").path("name").asText());

    // Contact of a new supplier (supplier 0): the supplier is created first, the contact read back.
    HttpResponse<String> created = sf.json("PUT", "/api/supplier/contact/", "{\"name\":\" Ms Agent \",\"supplier\":0,"
        + "\"supplierName\":\"Agence J31\",\"supplierType\":2,\"email\":\"agent@j31.example\",\"tel\":\"+33 1 (2) 34-56\","
        + "\"remarks\":\"r\",\"flagMailing\":1}");
    // Passing the body as the message shows the server's answer when the status differs.
    assertEquals(200, created.statusCode(), created.body());
    JsonNode contact = Session.parse(created).path("supplierContact");
    int contactId = contact.path("id").asInt();
    assertEquals("Ms Agent", contact.path("name").asText());
    assertEquals("Agence J31", contact.path("supplier").path("name").asText());
    // flagMailing 1 in the request comes back as a boolean under flags.
    assertTrue(contact.path("flags").path("flagMailing").asBoolean());
    // Brackets and spaces are kept and the dash is dropped.
    assertEquals("+33 1 (2) 3456", Application.value("select tel from supplier_contact where id = ?", contactId));
    // The new supplier received supplierType 2 as its ref_type.
    assertEquals(2, Application.value("select s.ref_type from supplier s join supplier_contact c on c.ref_supplier = s.id where c.id = ?", contactId));

    // A second contact, on the sample supplier, then updated: an unacceptable mail is stored as null.
    int otherId = Session.parse(sf.json("PUT", "/api/supplier/contact/", "{\"name\":\"Mr Two\",\"supplier\":1,\"email\":\"two@j31.example\"}"))
        .path("supplierContact").path("id").asInt();
    // A PUT on the contact's own id updates it and answers 205 rather than 200 with a body.
    HttpResponse<String> updated = sf.json("PUT", "/api/supplier/contact/" + otherId,
        "{\"name\":\"Mr Two B\",\"supplier\":1,\"email\":\"not a mail\",\"flagIbDiploma\":1}");
    assertEquals(205, updated.statusCode());
    assertEquals("Mr Two B", Application.value("select cn from supplier_contact where id = ?", otherId));
    assertNull(Application.value("select email from supplier_contact where id = ?", otherId));
    // flagIbDiploma 1 is stored in flag_ib_diploma.
    assertEquals(1, Application.value("select flag_ib_diploma from supplier_contact where id = ?", otherId));

    JsonNode list = Session.parse(sf.get("/api/supplier/contact/"));
    // findValuesAsText gathers every "name" field anywhere under supplierContacts, nested supplier
    // names included; the check only needs "Ms Agent" among them.
    assertTrue(list.path("supplierContacts").findValuesAsText("name").contains("Ms Agent"), list.toString());

    // No name: 400, nothing stored; an expat may not write contacts.
    assertEquals(400, sf.json("PUT", "/api/supplier/contact/", "{\"supplier\":1,\"email\":\"x@j31.example\"}").statusCode());
    assertEquals(403, Session.signedOn("jane.doe", "sample-jane").json("PUT", "/api/supplier/contact/" + otherId, "{\"name\":\"x\",\"supplier\":1}").statusCode());
    // One query covers both refused writes: the 400 would have stored the x@ mail, and the 403 the
    // name "x".
    assertEquals(0L, Application.value("select count(*) from supplier_contact where email = 'x@j31.example' or cn = 'x'"));
  }
}
