/*
 * Checks the staff memo and to-do task endpoints with two signed-on users. Setup assigns a fresh
 * expatriate to staff 2 with service 1 and inserts one task, due in three days, directly into
 * expat_task. sf.admin then sees both sample memos while ct.consult sees only its own. sf.admin
 * creates a memo for staff 2, whose id is taken from the Location header. ct.consult then updates
 * and completes the task, and sf.admin marks the memo with the na action. Closed tasks leave the
 * to-do list, as the final 404 shows.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * J29 to-do tasks and memos. Works on an expatriate of its own, assigned to ct.consult (staff 2)
 * with the home-search service 1; relies on the task 1 of data.sql and the sample memo tasks 100
 * (sf.admin) and 101 (ct.consult).
 */
class TasksMemosTest {
  @Test
  void sfWritesAMemoAndCtWorksThroughItsTasks() throws Exception {
    int expat = Application.newExpat("h8.todo");
    Application.update("update expat set ref_assignee = 2 where id = ?", expat);
    Application.update("insert into expat_service (ref_expat, ref_service, ref_staff, task_created) values (?, 1, 2, 1)", expat);
    int task = (Integer) Application.value("insert into expat_task (ref_expat, ref_task, ref_staff, ref_service, task_order, deadline)"
        + " values (?, 1, 2, 1, 1, current_date + 3) returning id", expat);
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    Session ct = Session.signedOn("ct.consult", "sample-ct");

    String sfMemo = sf.get("/api/staff/memo/").body();
    // These are substring checks on the raw JSON, so they rely on id being the first key of each
    // memo; the body doubles as the failure message.
    assertTrue(sfMemo.contains("{\"id\":100,") && sfMemo.contains("{\"id\":101,") && sfMemo.contains("\"delegation\""), sfMemo);
    String ctMemo = ct.get("/api/staff/memo/").body();
    assertTrue(ctMemo.contains("{\"id\":101,") && !ctMemo.contains("{\"id\":100,"), ctMemo);

    HttpResponse<String> created = sf.json("POST", "/api/staff/memo/",
        "{\"staff\":2,\"expat\":" + expat + ",\"task\":101,\"deadline\":\"2030-10-01\",\"remarks\":\" call HR \"}");
    assertEquals(201, created.statusCode(), created.body());
    String location = created.headers().firstValue("Location").orElseThrow();
    // The new memo id is the last path segment of Location: a header ending in /memo/345 gives
    // 345.
    int memo = Integer.parseInt(location.substring(location.lastIndexOf('/') + 1));
    // The request names no service, yet the stored row holds 9; the remarks are stored trimmed,
    // and concat_ws joins the four columns with bars.
    assertEquals("101|9|2030-10-01|call HR", Application.value("select concat_ws('|', ref_task, ref_service, deadline, remarks)"
        + " from expat_task where id = ? and ref_expat = ?", memo, expat));
    JsonNode listed = Session.parse(sf.get("/api/staff/tasks/todo/" + memo)).path("tasksTodo");
    assertEquals("call HR", listed.path(0).path("remarks").asText());

    String item = "/api/staff/tasks/todo/" + task;
    assertEquals(expat, Session.parse(ct.get(item)).at("/tasksTodo/0/expat/id").asInt());
    // The update action rewrites both remarks and deadline, as the row read next shows.
    assertEquals(205, ct.json("POST", item, "{\"action\":\"update\",\"remarks\":\"called back\",\"deadline\":\"2030-01-05\"}").statusCode());
    assertEquals("called back|2030-01-05", Application.value("select remarks || '|' || deadline from expat_task where id = ?", task));
    // An action the endpoint does not know is rejected with 400.
    assertEquals(400, ct.json("POST", item, "{\"action\":\"later\"}").statusCode());
    // With updateRemarks, marking the task done also replaces its remarks, which the DONE|done
    // check below confirms.
    assertEquals(205, ct.json("POST", item, "{\"action\":\"done\",\"remarks\":\"done\",\"updateRemarks\":true}").statusCode());
    // The na action closes the memo and records NA in auto_action.
    assertEquals(205, sf.json("POST", "/api/staff/tasks/todo/" + memo, "{\"action\":\"na\"}").statusCode());
    assertEquals("DONE|done", Application.value("select auto_action || '|' || remarks from expat_task where id = ? and done is not null", task));
    assertEquals("NA", Application.value("select auto_action from expat_task where id = ? and done is not null", memo));
    assertEquals(404, ct.get(item).statusCode()); // no longer to do
  }
}
