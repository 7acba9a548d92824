/*
 * Checks the forgotten-password flow on rows made by the test. Posting an address to /iforgot
 * creates a nonce row for the matching staff member or expatriate. A GET with that address and
 * nonce validates it and replaces the credentials. The staff test follows the nonce through
 * validation and the new password, then a reuse and malformed input. The expatriate test only
 * checks that an expatriate address opens a row in expat_forgot.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** J02 forgotten password: the reset row, then the nonce sets a new password. Uses its own rows. */
class ForgotPasswordTest {
  @Test
  void resetByNonceSetsANewPassword() throws Exception {
    // base() is called before any direct insert.
    Application.base();
    Number id = (Number) Application.value("insert into application.staff (uid, sn, gn, mail, profile, locale, credentials)"
        + " values ('forgot.staff', 'For', 'Got', 'forgot.staff@example.test', 'CT', 'en_GB', 'old-pw') returning id");
    Session browser = new Session();
    assertEquals(200, browser.get("/iforgot").statusCode());
    assertEquals(200, browser.form("/iforgot", Map.of("email", "forgot.staff@example.test")).statusCode());
    // nonce_notified = 0 selects the row just opened by the form post.
    Object nonce = Application.value("select nonce from application.staff_forgot where ref_staff = ? and nonce_notified = 0", id.intValue());
    assertNotNull(nonce);

    String reset = "/iforgot?email=forgot.staff@example.test&nonce=" + nonce;
    // Opening the reset link is the step that validates the nonce and writes the new password.
    assertEquals(200, browser.get(reset).statusCode());
    assertEquals(1, Application.value("select nonce_validated from application.staff_forgot where ref_staff = ?", id.intValue()));
    assertEquals(0, Application.value("select credentials_notified from application.staff where id = ?", id.intValue()));
    String password = (String) Application.value("select credentials from application.staff where id = ?", id.intValue());
    assertNotEquals("old-pw", password);
    // The new credentials are 12 characters long and not yet sent: credentials_notified is 0.
    assertEquals(12, password.length());

    // a used nonce changes nothing; a malformed one or a malformed address is refused
    assertEquals(200, browser.get(reset).statusCode());
    // A second use of the same nonce still answers 200 but keeps the password set by the first.
    assertEquals(password, Application.value("select credentials from application.staff where id = ?", id.intValue()));
    // "xyz" does not have the form of a nonce, and "nobody" is not an address; both answer 400.
    assertEquals(400, browser.get("/iforgot?email=forgot.staff@example.test&nonce=xyz").statusCode());
    assertEquals(400, browser.form("/iforgot", Map.of("email", "nobody")).statusCode());
  }

  @Test
  void expatAddressOpensAnExpatReset() throws Exception {
    Application.base();
    Number id = (Number) Application.value("insert into application.expat (uid, mail, sn, gn, locale, credentials)"
        + " values ('forgot.expat', 'forgot.expat@example.test', 'For', 'Got', 'en_GB', 'old-xp') returning id");
    // The address belongs to an expatriate, so the reset row goes to expat_forgot, not
    // staff_forgot.
    assertEquals(200, new Session().form("/iforgot", Map.of("email", "forgot.expat@example.test")).statusCode());
    assertNotNull(Application.value("select nonce from application.expat_forgot where ref_expat = ?", id.intValue()));
  }
}
