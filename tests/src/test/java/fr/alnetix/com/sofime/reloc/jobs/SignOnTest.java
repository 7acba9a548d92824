/*
 * Creates one staff user and one expat user with plain-text credentials in @BeforeAll, then waits
 * for the user directories to reload. A wrong password leaves the stored credential untouched. A
 * right one replaces it with a "$2a$" bcrypt hash and records a connection row. The staff test
 * also covers sign-off, after which API calls get 403. A third test shows a browser without a
 * session getting 403 on API calls and a redirect on pages, with sign-on then leading back to the
 * page first asked for. Each test uses its own Session, so cookies are not shared between them.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J01 sign on / sign off, and the guard on addresses without a session. Uses its own rows. */
class SignOnTest {
  private static int staffId;
  private static int expatId;

  @BeforeAll
  static void users() throws Exception {
    Application.base();
    staffId = ((Number) Application.value("insert into application.staff (uid, sn, gn, mail, profile, locale, credentials)"
        + " values ('signon.staff', 'Sign', 'On', 'signon.staff@example.test', 'CT', 'en_GB', 'clear-pw') returning id")).intValue();
    expatId = ((Number) Application.value("insert into application.expat (uid, mail, sn, gn, locale, credentials)"
        + " values ('signon.expat', 'signon.expat@example.test', 'Sign', 'On', 'en_GB', 'clear-xp') returning id")).intValue();
    // 5100 ms is the 5 s reload window plus a 100 ms margin; signing on sooner could fail because
    // the new users are not yet known.
    Thread.sleep(5100); // the directories reload their users at most every 5 s
  }

  /**
   * Returns "" when there is no Location, so endsWith fails with a readable message instead of
   * throwing.
   */
  private static String location(HttpResponse<String> answer) {
    return answer.headers().firstValue("Location").orElse("");
  }

  @Test
  void staffSignsOnWithClearPasswordRehashedThenSignsOff() throws Exception {
    int id = staffId;
    Session browser = new Session();
    assertEquals(200, browser.get("/signon").statusCode());

    HttpResponse<String> wrong = browser.form("/signon", Map.of("principal", "signon.staff", "credentials", "wrong"));
    assertEquals(302, wrong.statusCode());
    // A refused sign-on is still a 302, told apart only by the fail query on its target.
    assertTrue(location(wrong).endsWith("/signon?fail=authentication"), location(wrong));
    // The failed attempt does not rehash, so the clear value is still stored.
    assertEquals("clear-pw", Application.value("select credentials from application.staff where id = ?", id));

    HttpResponse<String> ok = browser.form("/signon",
        Map.of("principal", "signon.staff", "credentials", "clear-pw", "hashUri", "#/home"));
    assertEquals(302, ok.statusCode());
    assertTrue(location(ok).endsWith("/relocation/#/home"), location(ok));
    // Right after the first good sign-on, the clear password has been replaced in place by its
    // hash.
    assertTrue(((String) Application.value("select credentials from application.staff where id = ?", id)).startsWith("$2a$"));
    assertNotNull(Application.value("select id from application.staff_connection where ref_staff = ?", id));
    assertEquals(200, browser.get("/").statusCode());
    // signed on: the form redirects home
    assertTrue(location(browser.get("/signon")).endsWith("/relocation/"));

    // the hashed password still signs on
    Session.signedOn("signon.staff", "clear-pw");

    HttpResponse<String> off = browser.get("/signoff");
    assertEquals(302, off.statusCode());
    assertTrue(location(off).endsWith("/signon"), location(off));
    // After sign-off the browser's cookie no longer opens a session, so the API answers 403.
    assertEquals(403, browser.get("/api/badge").statusCode());
  }

  @Test
  void expatSignsOnWithClearPasswordRehashed() throws Exception {
    int id = expatId;
    Session browser = Session.signedOn("signon.expat", "clear-xp");
    assertTrue(((String) Application.value("select credentials from application.expat where id = ?", id)).startsWith("$2a$"));
    assertNotNull(Application.value("select id from application.expat_connection where ref_expat = ?", id));
    assertEquals(200, browser.get("/api/badge").statusCode());
  }

  @Test
  void withoutSessionXhrGets403AndPageIsSentToSignOn() throws Exception {
    Session anonymous = new Session();
    assertEquals(403, anonymous.get("/api/routes/routes.json").statusCode());
    HttpResponse<String> page = anonymous.get("/some/page");
    assertEquals(302, page.statusCode());
    assertTrue(location(page).endsWith("/signon"), location(page));
    // the page asked first is where the sign-on leads
    HttpResponse<String> signOn = anonymous.form("/signon", Map.of("principal", "jane.doe", "credentials", "sample-jane"));
    assertTrue(location(signOn).endsWith("/relocation/some/page"), location(signOn));
  }
}
