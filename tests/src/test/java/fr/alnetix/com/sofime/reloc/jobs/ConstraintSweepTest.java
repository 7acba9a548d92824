package fr.alnetix.com.sofime.reloc.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * B05 constraint sweep, once as 002 starts: auto-numbered constraint names of schema application
 * are written as a drop script into the home folder (the shipped schema has none).
 */
class ConstraintSweepTest {
  static final Path SCRIPT = Application.DATA_DIR.toPath().resolve("home/cleanup-constraints.sql");

  /** Before the host starts: no script left by an earlier run, a table of its own with one auto-numbered name. */
  static void beforeHostStart() throws Exception {
    Files.deleteIfExists(SCRIPT);
    Application.update("create table application.sweep_probe (n integer constraint sweep_probe_n_check1 check (n > 0),"
        + " constraint sweep_probe_n_ck check (n < 10))");
  }

  @Test
  void autoNumberedConstraintsGoToTheScript() throws Exception {
    Application.base();
    String expected = "alter table application.sweep_probe\n drop constraint if exists sweep_probe_n_check1;\n\n";
    for (int i = 0; i < 40 && !(Files.exists(SCRIPT) && Files.readString(SCRIPT).equals(expected)); i++) {
      Thread.sleep(250);
    }
    assertEquals(expected, Files.exists(SCRIPT) ? Files.readString(SCRIPT) : "no " + SCRIPT);
  }
}
