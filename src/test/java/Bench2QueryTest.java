/*
 * Fills the bench2 tables, then runs Bench2Query.main twice, once with 20 and once with 0 as the
 * count, and checks the row totals that each query loop prints.
 */
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Set;

import org.h2.tools.RunScript;
import org.junit.Test;

public class Bench2QueryTest
{
  @Test
  public void countsTheRowsOfBothQueryLoops() throws Exception
  {
    String url = "jdbc:h2:mem:bench2query";
    try (Connection conn = DriverManager.getConnection(url, "demo", ""))
    {
      RunScript.execute(conn, new FileReader("sql/bench2create.sql"));
      RunScript.execute(conn, new FileReader("sql/bench2insert.sql"));
      // Bench2Insert writes the userprofile and usercosprofile rows that the queries read.
      Bench2Insert.main(new String[] {"-U", "demo", "org.h2.Driver", url, "5000"});

      StringWriter console = new StringWriter();
      Bench2Query.out = new PrintWriter(console, true);
      // the second run has no queries, so each loop takes under a millisecond
      for (String[] args : new String[][] {{"-Udemo", "org.h2.Driver", url, "20", "auto"},
                                           {"-Udemo", "org.h2.Driver", url, "0", "off"}})
      {
        // The work of main can go on in threads it starts. New threads are found by comparing
        // against this snapshot, and each new non-daemon thread is joined before the output is
        // checked.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Bench2Query.main(args);
        for (Thread t : Thread.getAllStackTraces().keySet())
          if (!before.contains(t) && !t.isDaemon()) t.join();
      }

      // cli 9726840000 in group 1 has one profile, whose cos rule names two rule specs
      assertTrue(console.toString().contains("Complex select: 40 rows found."));
      // With a count of 20, 20 complex selects of two rows each give 40, and 20 simple selects of
      // one row each give 20.
      assertTrue(console.toString().contains("Simple  select: 20 rows found."));
      assertTrue(console.toString().contains("Bench2: autoCommit=true"));
      assertTrue(console.toString().contains("Complex select: 0 rows found."));
      assertTrue(console.toString().contains("Simple  select: 0 rows found."));
    }
  }
}
