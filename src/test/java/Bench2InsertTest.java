/*
 * Checks that Bench2Insert.main fills userprofile and usercosprofile with five groups of 100
 * matching rows. It also checks that a second run leaves the same 500 rows rather than adding to
 * them, and that a refused login prints an error and ends main with an SQLException. Both tests
 * share the static out and password fields of Bench2Insert, so the second test restores them when
 * it finishes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.RunScript;
import org.junit.Test;

public class Bench2InsertTest
{
  static final String URL = "jdbc:h2:mem:bench2insert";

  // rows whose id, cli and cosprofileid follow from their group and k, as JOBS.md gives them
  static int rowsAsGiven(Connection conn) throws SQLException
  {
    // For example, id 200005 in group 2 gives k = 200005 - 200000 - 2 = 3, so cli must be
    // 9726840003 followed by eight spaces, and cosprofileid must be mod(3, 10) + 1 = 4.
    ResultSet rs = conn.createStatement().executeQuery(
        "select count(*) from userprofile p join usercosprofile u on u.userprofileid = p.id"
        + " where p.sppid between 0 and 4 and p.id - p.sppid * 100000 - 2 between 0 and 99"
        + " and p.cli = (p.id - p.sppid * 100000 - 2 + 9726840000) || '        '"
        + " and u.cosprofileid = mod(p.id - p.sppid * 100000 - 2, 10) + 1");
    rs.next();
    return rs.getInt(1);
  }

  static int count(Connection conn, String table) throws SQLException
  {
    ResultSet rs = conn.createStatement().executeQuery("select count(*) from " + table);
    rs.next();
    return rs.getInt(1);
  }

  @Test
  public void writesFiveGroupsAndClearsOldRows() throws Exception
  {
    try (Connection conn = DriverManager.getConnection(URL, "demo", ""))
    {
      RunScript.execute(conn, new FileReader("sql/bench2create.sql"));
      String[] args = {"-Udemo", "org.h2.Driver", URL, "5000"};

      Bench2Insert.main(args);
      assertEquals(500, count(conn, "userprofile"));
      assertEquals(500, count(conn, "usercosprofile"));
      // 500 rows as given, out of 500 in all, means no row breaks the id, cli or cosprofileid
      // rule.
      assertEquals(500, rowsAsGiven(conn));

      Bench2Insert.main(new String[] {"-Udemo", "org.h2.Driver", URL, "5000", "auto"});
      assertEquals(500, count(conn, "userprofile"));
      assertEquals(500, rowsAsGiven(conn));
    }
  }

  @Test
  public void refusedPasswordIsReportedAsUnableToConnect() throws Exception
  {
    // Opening this database first as demo with an empty password makes H2 create that user, so the
    // run below with the password wrong is refused.
    try (Connection conn = DriverManager.getConnection(URL + "refused", "demo", ""))
    {
      StringWriter console = new StringWriter();
      Bench2Insert.out = new PrintWriter(console, true);
      try
      {
        Bench2Insert.main(new String[] {"-U", "demo", "-P", "wrong", "org.h2.Driver", URL + "refused", "5000"});
        fail("a refused connection must end main");
      }
      catch (SQLException expected)
      {
      }
      finally
      {
        // Restores the shared static state so later tests connect with an empty password and print
        // to the real console.
        Bench2Insert.password = "";
        Bench2Insert.out = new PrintWriter(System.out, true);
      }
      assertTrue(console.toString().contains("*** ERROR: Unable to connect."));
      assertFalse(console.toString().contains("Connection successful!"));
    }
  }
}
