/*
 * Walks one new expatriate through survey 1. The survey is listed without a response and answers
 * 404 until a POST opens it with 201 and a Location. It is then answered section by section with
 * PUT, and is_done is checked after each step. The state route at the end answers 205 when it
 * changes the done flag, 204 when the flag already holds the asked value and 400 when done is
 * absent.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * J09 the expatriate answers a survey section by section, then marks it unfinished. Relies on the
 * sample survey 1: section 1 holds questions 1 (text, mandatory), 2 (date), 3 (radio, mandatory,
 * options 1-2); section 2 holds 4 (checkbox, options 3-5 and "other") and 5 (integer).
 */
class SurveyAnswerTest {
  @Test
  void expatOpensAnswersAndReopensSurvey() throws Exception {
    int id = Application.newExpat("j09.expat");
    Session expat = Session.signedOn("j09.expat", "j09.expat");
    String survey = "/api/survey/" + id + "/1";
    JsonNode listed = Session.parse(expat.get("/api/survey/" + id + "/")).path("surveys").get(0);
    assertEquals(1, listed.path("id").asInt());
    // The listed survey has no response field until it is opened.
    assertTrue(listed.path("response").isMissingNode());
    // GET on the survey is 404 before the POST below opens it.
    assertEquals(404, expat.get(survey).statusCode());
    // Opening a survey under another expatriate's id is refused.
    assertEquals(403, expat.json("POST", "/api/survey/1/1", "").statusCode()); // sample expat Jane Doe

    HttpResponse<String> created = expat.json("POST", survey, "");
    assertEquals(201, created.statusCode());
    // Location carries the /relocation prefix before the API path.
    assertEquals("/relocation" + survey, created.headers().firstValue("Location").orElse(""));
    // This respondent id links the answers and choices checked below.
    int response = (Integer) Application.value(
        "select id from application.survey_respondent where ref_respondent = ? and ref_survey = 1", id);

    // mandatory radio question 3 left out: answers stored, not done yet
    assertEquals(205, expat.json("PUT", survey + "/1",
        "{\"surveyQuestions\":{\"1\":[{\"value\":\"Acme\"}],\"2\":[{\"value\":\"2030-01-07\"}]},\"done\":true}").statusCode());
    // done was requested but mandatory question 3 was left out, so is_done stays 0 while the two
    // answers are kept.
    assertEquals(0, Application.value("select is_done from application.survey_respondent where id = ?", response));
    // Resending section 1 with question 3 replaces the text answer, which reads "Acme SA" below.
    // The radio answer is an object holding one option id.
    assertEquals(205, expat.json("PUT", survey + "/1", "{\"surveyQuestions\":{\"1\":[{\"value\":\"Acme SA\"}],"
        + "\"2\":[{\"value\":\"2030-01-07\"}],\"3\":{\"option\":2}},\"done\":true}").statusCode());
    // The checkbox answer lists option ids plus free "other" text, and question 5 takes an
    // integer.
    assertEquals(205, expat.json("PUT", survey + "/2",
        "{\"surveyQuestions\":{\"4\":{\"options\":[3,5],\"other\":\"Vincennes\"},\"5\":[{\"value\":3}]}}").statusCode());
    // is_done reads 1 only now, after both sections are saved, although this PUT carries no done
    // flag.
    assertEquals(1, Application.value("select is_done from application.survey_respondent where id = ?", response));
    // coalesce picks whichever typed column holds each answer: text for question 1, date for 2 and
    // integer for 5, ordered by question id.
    assertEquals("Acme SA|2030-01-07|3", Application.value("select string_agg(coalesce(answer_text, answer_date::text,"
        + " answer_int::text), '|' order by ref_question) from application.survey_answer where ref_respondent = ?"
        + " and ref_question in (1, 2, 5)", response));
    // The radio option 2 and the checkbox options 3 and 5 are survey_choice rows, and "Vincennes"
    // is the row with a null ref_option. An ascending order puts nulls last in PostgreSQL, so the
    // text comes at the end.
    assertEquals("2,3,5,Vincennes", Application.value("select string_agg(coalesce(c.ref_option::text, c.other_text), ','"
        + " order by c.ref_option) from application.survey_choice c join application.survey_answer a on a.id = c.ref_answer"
        + " where a.ref_respondent = ?", response));
    JsonNode sections = Session.parse(expat.get(survey)).path("response").path("survey").path("sections");
    assertEquals("Acme SA", sections.path("1").path("surveyQuestions").get(0).path("answers").get(0).path("value").asText());

    String state = "/api/survey/state/" + id + "/1";
    // A body without done is refused with 400.
    assertEquals(400, expat.json("PUT", state, "{}").statusCode());
    assertEquals(204, expat.json("PUT", state, "{\"done\":true}").statusCode()); // leaves the finished survey done
    // The flag changes from done to not done, so the answer is 205.
    assertEquals(205, expat.json("PUT", state, "{\"done\":false}").statusCode());
    // Repeating the same value changes nothing, so the answer is 204.
    assertEquals(204, expat.json("PUT", state, "{\"done\":false}").statusCode());
    assertEquals(0, Application.value("select is_done from application.survey_respondent where id = ?", response));
  }
}
