/*
 * Walks a new expatriate through the welcome stages using the account and welcome endpoints. A
 * POST with stageDone marks a known stage done, while an unknown stage gives 400. The account then
 * reports the current, previous and next stages and the stages already shown. Reset deletes the
 * expatriate's expat_welcome_stage row, so the current stage is welcome again.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** J08 onboarding: the welcome stages an expatriate goes through, marked done one by one, then reset. */
class WelcomeStageTest {
  @Test
  void stagesAreMarkedDoneThenReset() throws Exception {
    int id = Application.newExpat("j08.expat");
    Session expat = Session.signedOn("j08.expat", "j08.expat");
    JsonNode account = Session.parse(expat.get("/api/expat/account/"));
    assertEquals(6, account.path("stages").size());
    assertEquals("welcome", account.path("welcome").path("stage").asText());

    assertEquals(205, expat.json("POST", "/api/expat/welcome", "{\"stageDone\":\"welcome\"}").statusCode());
    assertEquals(205, expat.json("POST", "/api/expat/welcome", "{\"stageDone\":\"profile\"}").statusCode());
    assertEquals(400, expat.json("POST", "/api/expat/welcome", "{\"stageDone\":\"nowhere\"}").statusCode());
    JsonNode welcome = Session.parse(expat.get("/api/expat/account/")).path("welcome");
    assertEquals("survey", welcome.path("stage").asText());
    assertEquals("profile", welcome.path("previous").asText());
    assertEquals("document", welcome.path("next").asText());
    assertEquals(2, welcome.path("shown").size());
    // With welcome and profile done, the flags read 1|1|0 and the current stage has moved on to
    // survey.
    assertEquals("1|1|0", Application.value("select concat_ws('|', show_welcome, show_profile, show_survey)"
        + " from application.expat_welcome_stage where ref_expat = ?", id));

    assertEquals(205, expat.json("POST", "/api/expat/welcome", "{\"reset\":true}").statusCode());
    assertEquals("welcome", Session.parse(expat.get("/api/expat/account/")).path("welcome").path("stage").asText());
    assertEquals(0L, Application.value("select count(*) from application.expat_welcome_stage where ref_expat = ?", id));
  }
}
