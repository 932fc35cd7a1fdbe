/*
 * Times repeated queries against the rows loaded into userprofile and its related tables. main
 * parses the command line into static fields shared by every instance, loads the driver class and
 * starts threads worker threads, each running run on its own connection. Each worker connects,
 * sets autocommit from the auto flag and prepares a five-table join and a one-table select. For
 * each of iterations rounds it runs each statement count times and prints the row totals and rates
 * through printTiming. The static fields are set in main before any thread starts; after that, the
 * workers write only SQLText.
 */
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

//---------------------------------------------------------------------------
// Quick Benchmark to test JDBC  Queries
// Needs the data inserted by Bench2Insert
//---------------------------------------------------------------------------
//
public class Bench2Query extends Thread
{
  /**
   * Autoflush is on for println, so lines from all threads appear as soon as they are printed.
   */
  static PrintWriter out = new PrintWriter (System.out, true);
  static String url = "dbcp://local;user=demo";
  static String driver = "COM.RalbeTo.Dbcp.DbcpDriver";
  /**
   * Static and so shared by all threads; printSQLException shows whatever statement text any
   * thread assigned last.
   */
  static String SQLText = null;
  /**
   * Number of executions of each statement per round, set by the third positional argument.
   */
  static int count = 10000;
  /**
   * No argument sets threads or iterations, so a run uses one thread and one round.
   */
  static int threads = 1;
  static int iterations = 1;
  static boolean auto = false;
  static String name = null;
  static String password = "";
  /**
   * Set from the loop index in main, 0 for the first thread.
   */
  private int threadNum = 0;

  //-------------------------------------------------------------------
  public Bench2Query (String[] args, int threadNum)
  {
    // args is not used here; every setting comes from the static fields.
    this.threadNum = threadNum;
  }


  //-------------------------------------------------------------------
  public static void main (String[] args) throws Exception
  {
    processArgs (args);

    out.println ("Benchmark 2 (Version 1.02) : Queries  (run Bench2Insert first)");
    out.println ("Bench2: count=" + count + " url=" + url);
    out.println ("Bench2: driver=" + driver);

    Class.forName (driver);

    // main returns right after starting the threads; the JVM keeps running until they finish
    // because they are not daemon threads.
    for (int i = 0; i < threads; i++)
    {
      Bench2Query th = new Bench2Query (args, i);
      // th is itself a Thread but is started through a new Thread that wraps it, and that Thread
      // calls th.run.
      Thread t = new Thread (th);
      t.start ();
    }
  }

  //-------------------------------------------------------------------
  private static void printSQLException (SQLException ex)
  {
    // Follows the getNextException chain and prints one block per exception; a null argument
    // prints nothing.
    while (ex != null)
    {
      out.println ("SQL     : " + SQLText);
      out.println ("SQLState: " + ex.getSQLState ());
      out.println ("Message : " + ex.getMessage ());
      out.println ("Vendor  : " + ex.getErrorCode ());
      out.println ("");
      ex = ex.getNextException ();
    }
  }

  //-------------------------------------------------------------------
  private static void printTiming (String msg, int threadNum, long startTime, boolean prtCount)
  {
    float rate = 0;
    String rateStr = "";
    // Elapsed time since the startTime passed in by the caller.
    long iTime = System.currentTimeMillis () - startTime;
    if (prtCount)
    {
      rate = count;
      // The rate uses count, the queries per loop, e.g. 10000 queries in 2000 ms gives 5000 per
      // second; a loop under 1 ms gives Infinity, or NaN for a count of 0.
      rate = rate / (iTime / 1000F);
      // Keeps only the integer part of the float, which Float.toString may write in exponent form;
      // Infinity and NaN are shown as they are.
      rateStr = Float.isFinite (rate) ? Long.toString ((long) rate) : Float.toString (rate);
      out.println ("Bench2: " + msg + " " + iTime + "ms" +
          ", Queries per second = " + rateStr);
    }
    else
    {
      out.println ("Bench2: " + msg + ", " + iTime + "ms");
    }
  }

  //-------------------------------------------------------------------
  private static void printTiming (String msg, long startTime)
  {
    // Passes thread number 0 and always prints the rate.
    printTiming (msg, 0, startTime, true);
  }

  //-------------------------------------------------------------------
  private static void processArgs (String[] args) throws Exception
  {
    // Toggles come first; the remaining arguments are positional (driver, url, count, then auto),
    // and each missing one keeps its default.
    int i = 0;
    //options
    while (args.length > i && args[i].startsWith ("-"))
      i = processToggle (args, i);

    if (args.length > i)
    {
      driver = args[i++];
      if (args.length > i)
      {
        url = args[i++];
        if (args.length > i)
        {
          try
          {
            // A count that is not a number keeps the default 10000, and the auto argument is then
            // skipped as well.
            count = Integer.parseInt (args[i++]);
            if (args.length > i)
            {
              auto = "auto".equalsIgnoreCase (args[i++]);
            }
          }
          catch (NumberFormatException e)
          { /* use default */ }
        }
      }
    }
  } // END OF PROCESS ARGS

  //-------------------------------------------------------------------
  //process toggle values on command line
  protected static int processToggle (String[] args, int i)
  {
    StringBuffer value = new StringBuffer ();

    if (args[i].length () > 1)
    {
      // Only the character after the dash selects the toggle; any further characters are taken as
      // the value.
      switch (args[i].charAt (1))
      {
        case 'U':
          i = processToggle (args, i, value);
          if (value.length () > 0)
            name = value.toString ();
          break;

        case 'P':
          i = processToggle (args, i, value);
          if (value.length () > 0)
            password = value.toString ();
          break;

        case '?':
          out.println ("java  Bench2Query" + "  [toggles] driver url count auto");
          out.println ("  toggles:");
          out.println ("    -U user-name");
          out.println ("    -P password");
          out.println ("    -? ..show usage");
          // Exits with status 0 after printing the usage, before any thread starts.
          System.exit (0);
          break;

        default:
          out.println ("Invalid toggle: " + args[i]);
          // An unknown toggle also ends the run with status 0.
          System.exit (0);
          break;
      }
    }
    else
    {
      //ignore single '-'
      i++;
    }
    return i;
  }

  //-------------------------------------------------------------------
  //process toggle values on command line
  //return value of toggle in 'value' StringBuffer
  protected static int processToggle (String[] args, int i, StringBuffer value)
  {
    // For example "-Pxyz" gives xyz and returns i+1, "-P xyz" gives xyz and returns i+2, and a
    // bare "-P" as the last argument leaves value empty, so password is not changed.
    value.setLength (0);
    if (args[i].length () == 2)
    {
      //value seperated by a space
      if (args.length > i + 1)
      {
        value.append (args[++i]);
      }
    }
    else
    {
      //value is appended
      value.append (args[i].substring (2));
    }
    // Returns the index of the first argument after the toggle and its value.
    return i + 1;
  }

  //-------------------------------------------------------------------
  public void run ()
  {
    Connection con = null;
    try
    {
      ResultSet rs = null;

      int loop;

      long phoneNumber = 9726840000L;
      // The cli value that both queries look up.
      long cli = phoneNumber;
      // Starts true, so if getAutoCommit fails the code assumes autocommit and skips commit.
      boolean autoCommit = true;

      try
      {
        out.println ("Bench2: Attempting connection to " + url + "...");
        try
        {
          if (name != null)
          {
            out.println ("Bench2: name=" + name + " password=****");
            con = DriverManager.getConnection (url, name, password);
          }
          else
          {
            con = DriverManager.getConnection (url);
          }
        }
        catch (SQLException e)
        {
          e.printStackTrace ();
          // Rethrown so that the outer catch prints the URL and the chained SQL errors.
          throw e;
        } // End of catch
        out.println ("Bench2: Connection successful!");

        //print vendor/version info
        try
        {
          out.println ("Bench2: Database Product: " + con.getMetaData ().getDatabaseProductName () +
              " " + con.getMetaData ().getDatabaseProductVersion ());
        }
        catch (Exception e)
        {
          //ignore
        }
        out.println ("Bench2: Java Version=" + System.getProperty ("java.version") +
            " JVM=" + System.getProperty ("java.vm.name") +
            " (" + System.getProperty ("java.vm.version") + ")");

        //set autocommit option
        if (!auto)
        {
          try
          {
            con.setAutoCommit (false);
          }
          catch (SQLException e)
          {
            out.println ("Bench2: setAutoCommit Fails: " + e.getMessage ());
          }
        }
        //does driver support autocommit
        try
        {
          autoCommit = con.getAutoCommit ();
        }
        catch (SQLException e)
        {
          out.println ("Bench2: getAutoCommit Fails: " + e.getMessage ());
        }
        out.println ("Bench2: autoCommit=" + autoCommit);

        // Ends any open transaction before timing starts; with autocommit on there is none, and a
        // driver may refuse the call.
        if (!autoCommit) con.commit ();

      }
      catch (SQLException ex)
      {
        out.println ("Bench2: *** ERROR: Unable to connect.");
        out.println ("URL = " + url);
        printSQLException (ex);
        // Ends the whole JVM with status 1, which also stops any other worker threads.
        System.exit (1);
      }
      try
      {

        // Joins five tables for the rows with a matching cli and sppid 1; a cr row matches crs by
        // either restrictionid or overrideid, so one cr row can produce two result rows.
        SQLText = "SELECT up.sppid, up.cli, up.status, up.bearercapbitmap, " +
            "ucp.bearercap, ucp.cosprofileid, cp.name, " +
            "cr.restrictionid, cr.overrideid, " +
            " crs.timerangeid,crs.addressid, crs.calltypeid " +
            "from userprofile up, usercosprofile ucp, cosprofile cp,  " +
            "cosrule cr, cosrulespec crs " +
            "where  up.cli= ? and up.sppid= 1" +
            " and up.id=ucp.userprofileid" +
            " and ucp.cosprofileid=cp.id" +
            " and ucp.cosprofileid=cr.cosprofileid" +
            " and (cr.restrictionid=crs.id or cr.overrideid=crs.id)";

        PreparedStatement pstmt = con.prepareStatement (SQLText);
        SQLText = "SELECT userprofile.sppid FROM userprofile WHERE cli = ? and userprofile.sppid = 1";

        // Simple select with the same cli and sppid filter that reads only userprofile.
        PreparedStatement pstmtWarm = con.prepareStatement (SQLText);

        out.println ("Bench2: Querying ...");
        if (!autoCommit) con.commit ();
        for (long a = 0; a < iterations; a++)
        {
          // Start of the complex-select timing for this round.
          long currentTime = System.currentTimeMillis ();

          // Reset each round; it sums the rows of all count executions, so 3 rows per lookup with
          // count 10000 gives 30000.
          int rowCnt = 0;
          // cli is never advanced, so every query looks up the same base number.
          cli = phoneNumber;
          for (loop = 0; loop < count; loop++)
          {
            pstmt.setLong (1, cli);
            // execute returns true when the statement yields a result set; otherwise a line is
            // printed and the loop goes on.
            if (pstmt.execute ())
            {
              rs = pstmt.getResultSet ();
              while (rs.next ())
              {
                //count the returned rows
                rowCnt++;
              }
              // Closed before the next execute of the same statement.
              rs.close ();
            }
            else
            {
              out.println ("Bench2: no resultset for Complex Select");
            }
            //***********************************************************************
          } //end for loop
          // The commit comes before printTiming, so it is part of the measured time.
          if (!autoCommit) con.commit ();
          printTiming ("Complex select: " + rowCnt + " rows found.", threadNum, currentTime, true);
          //***********************************************************************
          long currentTime2 = System.currentTimeMillis ();
          int rowCnt2 = 0;
          for (loop = 0; loop < count; loop++)
          {
            // Looks up the same cli as the complex select.
            pstmtWarm.setLong (1, cli);

            if (pstmtWarm.execute ())
            {
              rs = pstmtWarm.getResultSet ();
              while (rs.next ())
              {
                rowCnt2++;
              }
              rs.close ();
            }
            else
            {
              out.println ("Bench2: no resultset for Simple Select");
            }
          } //end for loop
          if (!autoCommit) con.commit ();
          //***********************************************************************
          printTiming ("Simple  select: " + rowCnt2 + " rows found.", threadNum, currentTime2, true);
        }
        // con is set to null after closing so that the finally skips it.
        pstmtWarm.close ();
        pstmt.close ();
        con.close ();
        con = null;
      }
      catch (SQLException ex)
      {
        // Rollback and close are each tried in their own try, so a failure in one does not stop
        // the other.
        printSQLException (ex);

        try
        {
          // A refused rollback, as in autocommit mode, is ignored.
          con.rollback ();
        }
        catch (Exception e)
        { /* ignore */ }
        out.println ("Exception found.");
        try
        {
          con.close ();
          con = null;
        }
        catch (Exception e)
        { /* ignore */ }
      }
    }
    finally
    {
      // Closes a connection left open after an error before the normal close; errors from close
      // are ignored.
      if (con != null)
      {
        try
        {
          con.close ();
        }
        catch (SQLException e)
        { /* ignore */ }
      }
    }
  }
}
