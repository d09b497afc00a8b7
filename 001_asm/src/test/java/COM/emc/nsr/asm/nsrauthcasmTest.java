/*
 * Tests the nsrauthcasm program end to end by starting it in a separate JVM and checking its exit
 * code and output against H2 database files in a temporary directory. withRows gives a database an
 * ACCOUNT table with two rows. A backup writes a script from that database, and a recover replays
 * the script into a new one. The tests cover a round trip, a second recover that must fail, a
 * backup while another connection holds the database, and wrong arguments that must print usage.
 */
package COM.emc.nsr.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class nsrauthcasmTest {

  @TempDir
  Path dir;

  /** Runs the program in its own JVM: its exit code, then what it wrote to stdout and stderr. */
  private static String[] run(String... args) throws Exception {
    // The child uses the running JVM's own java binary and classpath, so it sees the same program
    // classes and H2 driver as the test.
    List<String> command = new ArrayList<String>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), nsrauthcasm.class.getName()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
    // Index 0 holds the exit code as text, so callers compare it with "0" or "1". Index 1 holds
    // stdout and index 2 holds stderr.
    return new String[] {String.valueOf(process.waitFor()), out, err};
  }

  private String url(String name) {
    // Each name becomes its own H2 database file under the test's temporary directory, given as an
    // absolute path.
    return "jdbc:h2:" + dir.resolve(name).toAbsolutePath();
  }

  private static void execute(Connection conn, String sql) throws Exception {
    try (Statement stmt = conn.createStatement()) {
      stmt.execute(sql);
    }
  }

  /**
   * The connection is returned open, and the caller must close it.
   */
  private Connection withRows(String url) throws Exception {
    Connection conn = DriverManager.getConnection(url, "sa", "");
    execute(conn, "CREATE TABLE ACCOUNT(ID INT PRIMARY KEY, NAME VARCHAR(20))");
    execute(conn, "INSERT INTO ACCOUNT VALUES (1, 'alice'), (2, 'bob')");
    return conn;
  }

  @Test
  void backupThenRecoverIntoNewDatabase() throws Exception {
    // The database is closed at once, because an embedded H2 database is locked by the process
    // that opens it, and the child process could not open it otherwise.
    withRows(url("source")).close();
    String script = dir.resolve("backup.sql").toString();
    assertEquals("0", run("backup", url("source"), script)[0]);
    assertEquals("0", run("recover", url("copy"), script)[0]);

    try (Connection conn = DriverManager.getConnection(url("copy"), "sa", "");
         Statement stmt = conn.createStatement();
         ResultSet rows = stmt.executeQuery("SELECT ID, NAME FROM ACCOUNT ORDER BY ID")) {
      List<String> names = new ArrayList<String>();
      while (rows.next()) {
        names.add(rows.getInt(1) + ":" + rows.getString(2));
      }
      assertEquals(List.of("1:alice", "2:bob"), names);
    }

    // The copy already holds ACCOUNT, so replaying the same script is expected to exit with 1 and
    // print "already exists" on stdout.
    String[] again = run("recover", url("copy"), script);
    assertEquals("1", again[0], "the first failing statement stops the recover");
    assertTrue(again[1].contains("already exists"), again[1]);
  }

  @Test
  void backupWhileAnotherProcessHoldsTheDatabase() throws Exception {
    // AUTO_SERVER=TRUE lets the child process reach the database through this connection's
    // process, even though the connection stays open during the backup.
    try (Connection held = withRows(url("held") + ";AUTO_SERVER=TRUE")) {
      Path script = dir.resolve("held.sql");
      assertEquals("0", run("backup", url("held"), script.toString())[0]);
      assertTrue(Files.readString(script).contains("'alice'"));
    }
  }

  @Test
  void usage() throws Exception {
    // Two wrong calls are checked: a backup with no script path, and an unknown command. Each is
    // expected to exit with 1 and print "Usage:" on stderr.
    for (String[] args : new String[][] {{"backup", url("db")}, {"restore", url("db"), "x.sql"}}) {
      String[] result = run(args);
      assertEquals("1", result[0]);
      assertTrue(result[2].contains("Usage:"), result[2]);
    }
  }
}
