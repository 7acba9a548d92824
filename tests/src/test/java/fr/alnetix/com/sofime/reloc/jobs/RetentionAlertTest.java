/*
 * Seeds ended, archived relocations before the host starts, so the retention worker's start-up run
 * finds them. The test then checks how many alerts each relocation got and which free tasks and
 * auto-mail requests were created.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * B04 data-retention alerts, run as the worker starts (then daily at 01:00 UTC): relocations ended
 * 150 and 180 days ago get a free task for their assignee, the first alert an auto-mail request.
 */
class RetentionAlertTest {
  /** Before the host starts: finished, archived relocations of the sample client, assignee ct.consult (staff 2). */
  static void beforeHostStart() throws Exception {
    // The relocations ended 100, 160 and 200 days ago, measured against the thresholds of 150 and
    // 180 days. The one at 100 gets no alert, the one at 160 gets the first alert and the one at
    // 200 gets both. The skip_gdpr 1 row gets none despite its 200 days.
    Application.update("insert into application.expat (uid, sn, gn, ref_customer, ref_expat_status, is_archived, ref_assignee, ends,"
        + " skip_gdpr) values ('b04.ended160', 'Ended', 'OneSixty', 1, 3, 1, 2, current_date - 160, 0),"
        + " ('b04.ended200', 'Ended', 'TwoHundred', 1, 3, 1, 2, current_date - 200, 0),"
        + " ('b04.skipped', 'Ended', 'Skipped', 1, 3, 1, 2, current_date - 200, 1),"
        + " ('b04.ended100', 'Ended', 'OneHundred', 1, 3, 1, 2, current_date - 100, 0)");
  }

  @Test
  void endedRelocationsGetTheirAlerts() throws Exception {
    Application.base();
    // Waits for the second alert of the oldest relocation, the last one the worker writes.
    assertTrue(Application.await(20, "select cleaning_alerts_done = 2 from application.expat where uid = 'b04.ended200'"));
    assertEquals("b04.ended100=0 b04.ended160=1 b04.ended200=2 b04.skipped=0", Application.value("select string_agg(uid || '='"
        + " || cleaning_alerts_done, ' ' order by uid) from application.expat where uid like 'b04.%'"));
    // For each task of the given uid, the query lists the remark text after its first ". ", then
    // the staff, the task id, the deadline in days from today and the count of autocleaner_alert1
    // mail requests mounted on that task. Tasks are joined with " | " in task id order.
    String tasks = "select string_agg(substr(t.remarks, strpos(t.remarks, '. ') + 2) || ' (staff ' || t.ref_staff || ', task '"
        + " || t.ref_task || ', +' || (t.deadline - current_date) || ' d, mails ' || (select count(*) from application.automail_request r"
        + " join application.automail_parameters p on p.id = r.ref_parameter where r.mount_point_id = t.id"
        + " and p.automailtype = 'autocleaner_alert1') || ')', ' | ' order by t.id)"
        + " from application.expat_task t join application.expat x on x.id = t.ref_expat where x.uid = ?";
    // The expected task is the newest free task of staff 2.
    Object memo = Application.value("select max(id) from application.task where is_free_task = 1 and ref_staff = 2");
    // The first alert carries one mail request; the second alert in the next line carries none,
    // and both have a deadline 7 days out.
    String warn = "Prévenir l'expatrié de la suppression dans 30 jours (staff 2, task " + memo + ", +7 d, mails 1)";
    String delete = "Sauf indication contraire du salarié, supprimer les données personnelles (staff 2, task " + memo + ", +7 d, mails 0)";
    assertEquals(warn, Application.value(tasks, "b04.ended160"));
    assertEquals(warn + " | " + delete, Application.value(tasks, "b04.ended200"));
    // string_agg over no rows yields null, so these relocations got no task.
    assertEquals(null, Application.value(tasks, "b04.skipped"));
    assertEquals(null, Application.value(tasks, "b04.ended100"));
  }
}
