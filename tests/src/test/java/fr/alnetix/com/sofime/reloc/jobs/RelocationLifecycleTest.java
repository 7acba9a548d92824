/*
 * Drives the sfRelocationData endpoint with each requestType: update, cancel, terminate,
 * requestGDPRClean, duplicate and changePassword. It checks the expat, expat_service and automail
 * rows directly. All requests use one path with the expatriate id appended, and the JSON's
 * requestType picks the action. The duplicate test first creates its expatriate through
 * sfRelocationCreate so the work mail is known.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * J24 SF manages a relocation's lifecycle. Works on expatriates of its own; relies on the statuses
 * (1 new, 3 finished, 4 abandoned), relocation cause 1, immigration status 2 and service 4 of
 * data.sql, the sample client 1 and its HR contact (staff 3).
 */
class RelocationLifecycleTest {
  private static final String PATH = "/api/expat/sfRelocationData/";

  @Test
  void sfUpdatesCancelsTerminatesAndAsksGdprCleaning() throws Exception {
    int a = Application.newExpat("h8.life.a");
    int b = Application.newExpat("h8.life.b");
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    // welcomer becomes ref_assignee, contactRh becomes ref_customer_contact and
    // dataConservationAuthorization true becomes skip_gdpr 1. The service entry with create true
    // yields an expat_service row with task_created 1.
    assertEquals(200, sf.json("PUT", PATH + a, "{\"requestType\":\"update\",\"welcomer\":2,\"client\":1,\"contactRh\":3,"
        + "\"reloReason\":1,\"immigrationStatusExpat\":2,\"trialPeriod\":true,\"dataConservationAuthorization\":true,"
        + "\"arrivalDate\":\"2030-01-15\",\"services\":[{\"managerId\":2,\"refService\":4,\"create\":true,\"validate\":true}]}").statusCode());
    assertEquals("2|3|1|2|1|1|2030-01-15", Application.value("select concat_ws('|', ref_assignee, ref_customer_contact, ref_relo_cause,"
        + " immigration_status_expat, has_trial_period, skip_gdpr, dt_arrival) from expat where id = ?", a));
    assertEquals(1L, Application.value("select count(*) from expat_service where ref_expat = ? and ref_service = 4 and ref_staff = 2"
        + " and task_created = 1", a));

    assertEquals(200, sf.json("PUT", PATH + a, "{\"requestType\":\"cancel\"}").statusCode());
    assertEquals(200, sf.json("PUT", PATH + b, "{\"requestType\":\"terminate\"}").statusCode());
    // cancel leaves status 4 (abandoned) and terminate status 3 (finished).
    assertEquals(4, Application.value("select ref_expat_status from expat where id = ?", a));
    assertEquals(3, Application.value("select ref_expat_status from expat where id = ?", b));

    assertEquals(200, sf.json("PUT", PATH + b, "{\"requestType\":\"requestGDPRClean\"}").statusCode());
    // The request both raises the clearing flag and stamps the request time.
    assertEquals(true, Application.value("select gdpr_do_clear = 1 and gdpr_dt_clear_request is not null from expat where id = ?", b));
  }

  @Test
  void sfDuplicatesARelocationAndMailsANewPassword() throws Exception {
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    int old = Session.parse(sf.json("PUT", "/api/expat/sfRelocationCreate/", "{\"gender\":1,\"client\":1,\"contactRh\":3,"
        + "\"sn\":\"Test\",\"gn\":\"C\",\"workMail\":\"h8.life.c@mail.example\"}")).path("newId").asInt();
    int copy = Session.parse(sf.json("PUT", PATH + old, "{\"requestType\":\"duplicate\"}")).path("newId").asInt();
    assertTrue(copy > old);
    // The old relocation is marked with the year and month it began: the day SF created it.
    String mark = (String) Application.value("select to_char(now() at time zone 'utc', '_YYYYMM')");
    // The old relocation's surname and mail get the suffix (in the mail, before the @). This frees
    // the plain mail for the copy, which keeps the mail and uid and starts at status 1 (new).
    assertEquals("Test" + mark + "|h8.life.c" + mark + "@mail.example", Application.value("select sn || '|' || mail from expat where id = ?", old));
    assertEquals("h8.life.c@mail.example|h8.life.c@mail.example|1", Application.value("select concat_ws('|', mail, uid,"
        + " ref_expat_status) from expat where id = ?", copy));

    // changePassword queues an auto-mail to the expatriate's address with sendrequested 1; the
    // query below finds it through its recipient row.
    assertEquals(200, sf.json("PUT", PATH + copy, "{\"requestType\":\"changePassword\"}").statusCode());
    String mail = (String) Application.value("select o.mailbody from automail_outbox o join automail_outbox_recipient r"
        + " on r.ref_automail_outbox = o.id where o.ref_expat = ? and o.sendrequested = 1 and r.recipient = ?", copy, "h8.life.c@mail.example");
    // (?s) lets .* cross line breaks, so the first group is the run of word characters after "Your
    // password: ". If that text were absent, the whole body would be kept and the length check
    // would fail.
    String password = mail.replaceFirst("(?s).*Your password: (\\w+).*", "$1");
    assertEquals(12, password.length());
    // stored encoded, in the form that the sign-on verifies
    assertTrue(Application.value("select credentials from expat where id = ? and credentials_notified = 1", copy).toString().startsWith("$2a$"));
  }
}
