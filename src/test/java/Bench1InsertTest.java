/*
 * Runs Bench1Insert.main against an in-memory H2 database that the test's own open connection
 * keeps alive, then checks the rows written and the text printed, once with the auto argument and
 * once without.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.h2.tools.RunScript;
import org.junit.Test;

public class Bench1InsertTest
{
  @Test
  public void insertsZeroToCountLessOne() throws Exception
  {
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:bench1", "demo", ""))
    {
      RunScript.execute(conn, new FileReader("sql/bench1create.sql"));
      StringWriter console = new StringWriter();
      // Autoflush on println makes each printed line reach the StringWriter before the assertions
      // read it.
      Bench1Insert.out = new PrintWriter(console, true);

      Bench1Insert.main(new String[] {"-U", "demo", "org.h2.Driver", "jdbc:h2:mem:bench1", "5000", "bench1", "auto"});

      ResultSet rs = conn.createStatement().executeQuery(
          "select count(*), count(distinct id), min(id), max(id) from bench1");
      rs.next();
      assertEquals(5000, rs.getInt(1));
      assertEquals(5000, rs.getInt(2));
      assertEquals(0, rs.getInt(3));
      // 5000 rows with 5000 distinct ids from 0 to 4999 means each id from 0 to count less one was
      // written exactly once.
      assertEquals(4999, rs.getInt(4));
      assertTrue(console.toString().contains("Bench1: autoCommit=true"));
      assertTrue(console.toString().contains("Inserts per second"));

      // with autocommit off the rows are committed at the end
      Bench1Insert.main(new String[] {"-U", "demo", "org.h2.Driver", "jdbc:h2:mem:bench1", "5000"});
      rs = conn.createStatement().executeQuery("select count(*) from bench1");
      rs.next();
      // The second run adds its 5000 rows to the first run's 5000 rather than replacing them.
      assertEquals(10000, rs.getInt(1));
      assertTrue(console.toString().contains("Bench1: autoCommit=false"));
    }
  }
}
