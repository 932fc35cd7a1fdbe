/*
 * Exercises Bench3Run in three ways. Run through main with a count, it repeats an order workload
 * and logs each step to bench3.out. Its failures are logged there and flagged on the console. Its
 * cancelCust and cancelOrd delete a row only when nothing lies under it. Bench3Run keeps its
 * exception flag and writers in static fields, so each test first resets them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.RunScript;
import org.junit.Before;
import org.junit.Test;

public class Bench3RunTest
{
  StringWriter console = new StringWriter();

  @Before
  public void captureConsole()
  {
    // The flag would otherwise carry over from an earlier test in the same JVM.
    Bench3Run.exception = false;
    Bench3Run.main = new PrintWriter(console, true);
  }

  static Connection createTables(String url) throws Exception
  {
    Connection conn = DriverManager.getConnection(url, "demo", "");
    RunScript.execute(conn, new FileReader("sql/bench3create.sql"));
    return conn;
  }

  static String query(Connection conn, String sql) throws SQLException
  {
    // Reads the first column as a string, which is why counts are compared with text such as 18.
    ResultSet rs = conn.createStatement().executeQuery(sql);
    rs.next();
    return rs.getString(1);
  }

  @Test
  public void runsTheOrderWorkloadCountTimes() throws Exception
  {
    String url = "jdbc:h2:mem:bench3";
    try (Connection conn = createTables(url))
    {
      Bench3Run.main(new String[] {"-U", "demo", "org.h2.Driver", url, "2", "auto"});

      // one run adds 9 customers, 9 orders, 11 order lines and 4 shipments
      assertEquals("18", query(conn, "select count(*) from customers"));
      // A count of 2 doubles one run's totals: 2 × 9 = 18 customers and orders, 2 × 11 = 22 lines
      // and 2 × 4 = 8 shipments.
      assertEquals("18", query(conn, "select count(*) from orders"));
      assertEquals("22", query(conn, "select count(*) from ord_lines"));
      assertEquals("8", query(conn, "select count(*) from shipments"));
      assertEquals("jklmnopqr", query(conn, "select address from customers where cust_no = 3"));
      assertEquals("6", query(conn, "select qty from ord_lines where cust_no = 2 and ord_no = 1 and line_no = 1"));

      String log = Files.readString(Path.of("bench3.out"));
      assertTrue(log.contains("<1> Summary Orders cust 2:"));
      assertTrue(log.contains("<1> Summary Cust 7:"));
      assertTrue(log.contains("<1> ADD cust 2 ord 2 ship 0 item 4"));
      assertTrue(log.contains("Bench3<1>: 2 runs "));
      assertFalse(log.contains("<0>"));
      assertFalse(console.toString().contains("Warning Exceptions found"));
    }
  }

  @Test
  public void failedStepsAreLoggedAndFlagged() throws Exception
  {
    // This database has no tables, so the workload's statements fail, and the run must report them
    // rather than stop.
    Bench3Run.main(new String[] {"-Udemo", "org.h2.Driver", "jdbc:h2:mem:bench3none", "1"});

    assertTrue(console.toString().contains("*** Warning Exceptions found (see bench3.out) ***"));
    assertTrue(Files.readString(Path.of("bench3.out")).contains("<1> Bench3 failure {"));
  }

  @Test
  public void cancelsOnlyWhatHasNothingUnderIt() throws Exception
  {
    try (Connection conn = createTables("jdbc:h2:mem:bench3cancel"))
    {
      StringWriter log = new StringWriter();
      // Cancel results are logged through out, which is captured here so those lines can be
      // checked.
      Bench3Run.out = new PrintWriter(log, true);
      // With autocommit off nothing is committed, yet the counts below still see the deletes
      // because they query through the same connection.
      conn.setAutoCommit(false);
      Bench3Run run = new Bench3Run(1, conn);
      // One process call adds the 9 customers and 9 orders that the cancel calls work on.
      run.process();
      Statement st = conn.createStatement();

      // customer 1 has an order, 7 has none; order 1 of customer 1 has lines, that of 9 has none
      assertFalse(run.cancelCust(st, 1));
      assertTrue(run.cancelCust(st, 7));
      assertFalse(run.cancelOrd(st, 1, 1));
      assertTrue(run.cancelOrd(st, 9, 1));

      // Only customer 7 is removed, leaving 9 − 1 = 8, and likewise only the order of customer 9
      // goes, leaving 8 orders.
      assertEquals("8", query(conn, "select count(*) from customers"));
      assertEquals("0", query(conn, "select count(*) from customers where cust_no = 7"));
      assertEquals("8", query(conn, "select count(*) from orders"));
      assertEquals("0", query(conn, "select count(*) from orders where cust_no = 9"));
      assertTrue(log.toString().contains("<1> Cancel Cust 1   false"));
      assertTrue(log.toString().contains("<1> Cancel Cust 7   true"));
      assertTrue(log.toString().contains("<1> Cancel Order cust 1, ord 1   false"));
      assertTrue(log.toString().contains("<1> Cancel Order cust 9, ord 1   true"));
    }
  }
}
