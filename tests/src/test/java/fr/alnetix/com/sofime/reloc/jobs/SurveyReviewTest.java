/*
 * Drives one survey response through the staff review endpoints from start to finish. A new
 * expatriate starts and completes survey 1, and the test reads the response and answer ids
 * straight from the database. sf.admin then reads the survey metadata and the review handles,
 * locks and hides the response, unlocks it, writes a review and a remark on one answer, and undoes
 * the completion. Each step checks both the HTTP status and the row it should have written, so the
 * order matters: the lock id comes from the POST reply, and the answer must exist before a remark
 * can name it.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * J10 staff review an expatriate's survey answers: list, lock, hide, comment, undo. Relies on the
 * sample survey 1 (section 1: mandatory questions 1 text and 3 radio) and on sf.admin.
 */
class SurveyReviewTest {
  @Test
  void staffLockHideCommentAndUndoAResponse() throws Exception {
    int id = Application.newExpat("j10.expat");
    Session expat = Session.signedOn("j10.expat", "j10.expat");
    assertEquals(201, expat.json("POST", "/api/survey/" + id + "/1", "").statusCode());
    // Question 1 is answered as a list of text values and question 3 as a radio option; done:true
    // matters because the query below only finds the respondent row once is_done is 1.
    assertEquals(205, expat.json("PUT", "/api/survey/" + id + "/1/1",
        "{\"surveyQuestions\":{\"1\":[{\"value\":\"Acme\"}],\"3\":{\"option\":1}},\"done\":true}").statusCode());
    int response = (Integer) Application.value(
        "select id from application.survey_respondent where ref_respondent = ? and is_done = 1", id);
    int answer = (Integer) Application.value(
        "select id from application.survey_answer where ref_respondent = ? and ref_question = 1", response);

    Session staff = Session.signedOn("sf.admin", "sample-sf");
    assertEquals(403, expat.get("/api/survey/md").statusCode());
    JsonNode md = Session.parse(staff.get("/api/survey/md"));
    assertEquals("Arrival survey", md.path("survey").path("1").path("name").asText());
    assertEquals("j10.expat Test", md.path("expat").path(String.valueOf(id)).path("cn").asText());
    String review = "/api/survey/review/" + id + "/-/1";
    JsonNode handle = Session.parse(staff.get(review)).path("handles").get(0);
    assertEquals(response, handle.path("response").asInt());
    assertTrue(handle.path("done").asBoolean());

    // One POST both locks and hides the response, with lock and hide at 0; the reply's lockId is
    // the survey_locked row checked next and reused later to unlock it.
    JsonNode ids = Session.parse(staff.json("POST", review, "{\"locked\":true,\"lock\":0,\"hidden\":true,\"hide\":0}"));
    int lock = ids.path("lockId").asInt();
    assertEquals(1, Application.value("select is_locked from application.survey_locked where id = ? and ref_expat = ?", lock, id));
    assertEquals(1, Application.value("select is_hidden from application.survey_hidden where ref_expat = ?", id));
    // While the response is locked, the expatriate may not change its state, hence 403.
    assertEquals(403, expat.json("PUT", "/api/survey/state/" + id + "/1", "{\"done\":false}").statusCode());
    // Offsetting the real lock id by 1000 names a row that does not exist, so the unlock gets 404.
    assertEquals(404, staff.json("POST", review, "{\"locked\":false,\"lock\":" + (lock + 1000) + "}").statusCode());
    assertEquals(200, staff.json("POST", review, "{\"locked\":false,\"lock\":" + lock + "}").statusCode());
    assertEquals(0, Application.value("select is_locked from application.survey_locked where id = ?", lock));

    // The review text is sent with surrounding spaces and stored trimmed; each remark sits under
    // an arbitrary key and names its answer by id.
    assertEquals(205, staff.json("PUT", "/api/survey/" + id + "/1", "{\"review\":\" Please add pets \",\"remarks\":"
        + "{\"a\":{\"answerId\":" + answer + ",\"text\":\"Which site?\"}},\"undo\":false}").statusCode());
    assertEquals("Please add pets", Application.value(
        "select remarks from application.survey_review where ref_respondent = ? and ref_staff = 1", response));
    assertEquals("Which site?", Application.value("select remarks from application.survey_remark where ref_answer = ?", answer));
    JsonNode reviewed = Session.parse(staff.get("/api/survey/" + id + "/1")).path("response").path("survey");
    assertEquals("Please add pets", reviewed.path("reviews").elements().next().path("text").asText());

    // Undo with the response id reopens the survey, which sets is_done back to 0.
    assertEquals(200, staff.json("POST", review, "{\"response\":" + response + ",\"undo\":true}").statusCode());
    assertEquals(0, Application.value("select is_done from application.survey_respondent where id = ?", response));
  }
}
