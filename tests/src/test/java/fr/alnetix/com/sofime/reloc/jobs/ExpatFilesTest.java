/*
 * Checks the SF forms for two expatriate files, each on a new expatriate. The immigration PUT
 * stores its fields and turns three of its dates into expat_visit rows. It also moves a service to
 * another manager. The social-security PUT stores its fields, creates family rows from spouse and
 * member data, and updates tasks. Another test makes sure the expatriate is refused and a missing
 * surname changes nothing.
 */
package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * J25 immigration file and J26 social-security file. Work on expatriates of their own; rely on the
 * visit types 2 (prefecture), 4 (visa end), 6 (spouse visa end), the immigration statuses, paperless
 * statuses, family relations and tasks of data.sql.
 */
class ExpatFilesTest {
  @Test
  void sfWritesTheImmigrationFileAndItsAppointments() throws Exception {
    int expat = Application.newExpat("h8.immigration");
    // A service row held by staff 1, so the managerId in the body can be seen to move it.
    int service = (Integer) Application.value("insert into expat_service (ref_expat, ref_service, ref_staff) values (?, 4, 1) returning id", expat);
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    // " Nanterre " is padded to check trimming; the empty child strings add no data.
    assertEquals(205, sf.json("PUT", "/api/expat/sfImmigrationData/" + expat, "{\"datePrefecture\":\"2030-10-01\","
        + "\"dateStartVisa\":\"2030-09-01\",\"dateEndVisa\":\"2031-09-01\",\"prefecture\":\" Nanterre \",\"expatForeignNumber\":\"FN1\","
        + "\"immigId\":\"ID1\",\"anefPass\":\"pw\",\"expatTel\":\"0102\",\"serviceFamilyActive\":true,\"DCEMActive\":false,"
        + "\"paperlessStatus\":1,\"immigrationStatusExpat\":2,\"immigrationStatusSpouse\":3,\"immigrationStatusChildren\":0,"
        + "\"spouseForeignNumber\":\"SF1\",\"spouseAnefPass\":\"sp\",\"spouseImmigId\":\"SI1\",\"spouseTel\":\"03\","
        + "\"dateEndVisaSpouse\":\"2031-02-02\",\"child1ForeignNumber\":\"\",\"child1AnefPass\":\"\",\"child1ImmigId\":\"\","
        + "\"child1Tel\":\"\",\"child2ForeignNumber\":\"\",\"child2AnefPass\":\"\",\"child2ImmigId\":\"\",\"child2Tel\":\"\","
        + "\"services\":[{\"serviceId\":" + service + ",\"managerId\":2}]}").statusCode());
    // Traced column by column: the prefecture is trimmed and paperless 1 is followed by status 2.
    // dateStartVisa is not among the columns checked.
    assertEquals("2030-10-01|2031-09-01|Nanterre|FN1|ID1|pw|1|2|SF1|SI1|2031-02-02|3", Application.value("select concat_ws('|',"
        + " dt_prefecture, dt_end_visa, prefecture, foreign_number, immig_id_expat, immig_pwd_expat, ref_paperless_immig,"
        + " immigration_status_expat, spouse_foreign_number, immig_id_spouse, dt_end_visa_spouse, immigration_status_spouse)"
        + " from expat where id = ?", expat));
    // Three visits follow the dates: type 2 on datePrefecture, 4 on dateEndVisa, 6 on
    // dateEndVisaSpouse. The start-visa date makes none.
    assertEquals("2:2030-10-01,4:2031-09-01,6:2031-02-02", Application.value("select string_agg(ref_type || ':' || visit_date, ','"
        + " order by ref_type) from expat_visit where ref_expat = ?", expat));
    // managerId 2 for this service replaced staff 1.
    assertEquals(2, Application.value("select ref_staff from expat_service where id = ?", service));
  }

  @Test
  void sfWritesTheSocialSecurityFileTasksAndFamily() throws Exception {
    int expat = Application.newExpat("h8.secu");
    // A task due today whose remarks and deadline the PUT should overwrite.
    int task = (Integer) Application.value("insert into expat_task (ref_expat, ref_task, ref_staff, ref_service, task_order, deadline)"
        + " values (?, 7, 1, 6, 1, current_date) returning id", expat);
    Session sf = Session.signedOn("sf.admin", "sample-sf");
    String path = "/api/expat/sfExpatSocialSecurity/" + expat;
    // spouseExists is false, yet the spouse fields still create a family row, as the check below
    // shows.
    assertEquals(205, sf.json("PUT", path, "{\"sn\":\"Smith\",\"gn\":\"Anna\",\"birthDate\":\"1990-01-31\","
        + "\"expatFileLoadDate\":\"2030-01-02\",\"SIN\":\"290017512345678\",\"iban\":\"FR7612345\",\"isSensitive\":true,"
        + "\"isWaitingForExpat\":true,\"socialSecurityRemark\":\"sent\",\"paperlessStatus\":2,\"spouseExists\":false,"
        + "\"spouseSn\":\"Smith\",\"spouseGn\":\"Bob\",\"spouseBirthDate\":\"1989-03-03\",\"spouseSIN\":\"189\","
        + "\"familyMembers\":[{\"familyRelation\":2,\"sn\":\"Smith\",\"gn\":\"Kid\",\"birthDate\":\"2020-01-01\",\"SIN\":\"220\"}],"
        + "\"tasks\":[{\"id\":" + task + ",\"remarks\":\"sent to CPAM\",\"deadline\":\"2030-10-01\"}]}").statusCode());
    // Traced: spouseSIN 189 goes to expat.spouse_sin; isSensitive and isWaitingForExpat give 1 and
    // 1; is_waiting4cpam stays 0; paperless 2.
    assertEquals("Smith|Anna|2030-01-02|290017512345678|FR7612345|189|sent|1|1|0|2", Application.value("select concat_ws('|', sn, gn,"
        + " secu_dt_file_load, sin_id, iban, spouse_sin, socialsecurity_remarks, is_sensitive, is_waiting4expat, is_waiting4cpam,"
        + " ref_paperless_secu) from expat where id = ?", expat));
    // The spouse row has relation 1 and no secu_sin, since its number sits on the expat row. The
    // child has relation 2 and secu_sin 220.
    assertEquals("1:Bob:,2:Kid:220", Application.value("select string_agg(ref_expat_family_relation || ':' || gn || ':'"
        + " || coalesce(secu_sin, ''), ',' order by ref_expat_family_relation) from expat_family where ref_expat = ?", expat));
    assertEquals("sent to CPAM|2030-10-01", Application.value("select remarks || '|' || deadline from expat_task where id = ?", task));

    // The expatriate itself is refused and writes nothing.
    assertEquals(403, Session.signedOn("h8.secu", "h8.secu").json("PUT", path, "{\"sn\":\"Self\",\"gn\":\"Self\",\"tasks\":[{\"id\":" + task
        + ",\"remarks\":\"by the expat\",\"deadline\":\"2031-01-01\"}]}").statusCode());
    // The task is unchanged, so the refused request wrote none of its tasks.
    assertEquals("sent to CPAM|2030-10-01", Application.value("select remarks || '|' || deadline from expat_task where id = ?", task));

    // The surname is required: nothing of the file changes.
    assertEquals(400, sf.json("PUT", path, "{\"gn\":\"Anna\",\"SIN\":\"1\"}").statusCode());
    // The old SIN survives, so the 400 rejected the whole file, not just the surname.
    assertEquals("290017512345678", Application.value("select sin_id from expat where id = ?", expat));
  }
}
