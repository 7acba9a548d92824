/*
 * Reads the localised text bundle without signing on, picking the language by Accept-Language, and
 * checks that a staff member can switch their stored locale. texts sends an anonymous request and
 * fails the test on any status other than 200 before parsing the reply. The second test inserts
 * its own staff row, waits for the directories to reload, then switches to fr_FR. It expects both
 * the database and the bundle served to that session to follow the switch. An unsupported locale
 * gives 404, and an anonymous session gets 403.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** J04 the texts in both languages (no sign-on) and the user's language switch. Uses its own staff row. */
class TextsTest {
  private static JsonNode texts(String language) throws Exception {
    HttpResponse<String> answer = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(Application.base() + "/api/l20n/text.json")).header("Accept-Language", language).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, answer.statusCode());
    return Session.parse(answer);
  }

  @Test
  void textsInBothLanguagesWithGdprMessages() throws Exception {
    // Only the language part of the tag comes back in lang: en-GB gives en, and fr-FR gives fr.
    JsonNode en = texts("en-GB");
    assertEquals("en", en.get("lang").asText());
    assertEquals("January", en.get("mf1").asText());
    assertEquals("Relocation", en.get("appName").asText());
    assertTrue(en.get("gdpr").size() > 0, en.toString());
    JsonNode fr = texts("fr-FR");
    assertEquals("fr", fr.get("lang").asText());
    assertEquals(",", fr.get("decimalSeparator").asText());
    assertEquals("janvier", fr.get("mf1").asText());
    assertTrue(fr.get("gdpr").size() > 0, fr.toString());
  }

  @Test
  void userSwitchesLocale() throws Exception {
    Application.base();
    Number id = (Number) Application.value("insert into application.staff (uid, sn, gn, mail, profile, locale, credentials)"
        + " values ('locale.staff', 'Lo', 'Cale', 'locale.staff@example.test', 'CT', 'en_GB', 'locale-pw') returning id");
    Thread.sleep(5100); // the directories reload their users at most every 5 s
    Session staff = Session.signedOn("locale.staff", "locale-pw");
    // The switch sends no body; success is 205 with a Location ending in /relocation/.
    HttpResponse<String> put = staff.send("PUT", "/locale/fr_FR", BodyPublishers.noBody(), null);
    assertEquals(205, put.statusCode());
    assertTrue(put.headers().firstValue("Location").orElse("").endsWith("/relocation/"));
    assertEquals("fr_FR", Application.value("select locale from application.staff where id = ?", id.intValue()));
    // After the switch, the bundle served to this session comes in French.
    assertEquals("fr", Session.parse(staff.get("/api/l20n/text.json")).get("lang").asText());

    assertEquals(404, staff.send("PUT", "/locale/de_DE", BodyPublishers.noBody(), null).statusCode());
    assertEquals(403, new Session().send("PUT", "/locale/en_GB", BodyPublishers.noBody(), null).statusCode());
  }
}
