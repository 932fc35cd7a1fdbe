/*
 * Fills the userprofile and usercosprofile tables over JDBC and times the inserts. main reads the
 * command line into the static fields through processArgs and processToggle, loads the driver
 * class and connects. It then turns autocommit off unless the auto argument was given, reads back
 * the real autocommit state and commits only when that state is off. It empties both tables and
 * inserts one row into each table per step of two nested loops, committing every 500 steps.
 * startClock and printTiming share startTime to report the elapsed time, and the outer finally
 * closes a connection that is still open.
 */
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

//
//---------------------------------------------------------------------------
// Quick Benchmark to test JDBC
// Needs the tables created by bench2create.sql
// Java command line:
//  "   DBCP" example:
//   java Bench2Insert -U user -P password COM.RalbeTo.Dbcp.DbcpDriver  dbcp://local  10000 auto
//---------------------------------------------------------------------------
//
public class Bench2Insert
{
  /**
   * Autoflush is on for println, so progress lines appear while the loops are still running.
   */
  static PrintWriter out = new PrintWriter(System.out, true);
  /**
   * Set by startClock and read by printTiming; it stays 0 until startClock runs.
   */
  static long startTime = 0;
  static String url = "dbcp://local;user=demo";
  static String driver  = "COM.RalbeTo.Dbcp.DbcpDriver";
  /**
   * Holds the text of the statement last prepared or run, so printSQLException can show which
   * statement failed.
   */
  static String SQLText = null;
  /**
   * Sets the steps per group: each of the numberofLoops groups runs iterations/50 steps, so the
   * default 100000 gives 2000 steps per group.
   */
  static int iterations = 100000;
  /**
   * True only when the argument after the count is auto, in any letter case; autocommit is then
   * left as the driver set it.
   */
  static boolean auto = false;
  /**
   * Stays null unless -U gives a non-empty value; null selects the connect call that takes no user
   * or password.
   */
  static String name = null;
  static String password ="";

  //***************************************************************************
  public static void main( String args[] ) throws Exception
  {
    Connection con = null;
    try
    {

      int commitCnt=0;
      int rowCount=0;
      // Base value for the cli column; each group restarts its numbers from here.
      long phoneNumber = 9726840000L;
      // Number of groups; the group index 0 to 4 is also written to column 1 (sppid).
      int numberofLoops = 5;
      long currentCli;
      // Starts true, so if getAutoCommit fails the code assumes autocommit and never calls commit
      // or rollback.
      boolean autoCommit = true;



      try
      {
        //process command line options
        processArgs(args);

        out.println("Benchmark 2 (Version 1.02) : Inserts  (need bench2create.sql, bench2insert.sql)");
        out.println("Bench2: count="+iterations+" url="+url);
        out.println("Bench2: driver="+driver);

        Class.forName(driver);
        out.println("Bench2: Attempting connection to "+url+"...");
        try
        {
          if (name!=null)
          {
            out.println("Bench2: name="+name+" password=****");
            con = DriverManager.getConnection(url, name, password);
          }
          else
          {
            con = DriverManager.getConnection( url );
          }
        }
        catch (SQLException e)
        {
          e.printStackTrace();
          // Rethrown so that the outer catch prints the URL and the chained SQL errors.
          throw e;
        } // End of catch
        out.println("Bench2: Connection successful!");

        //print vendor/version info
        try
        {
          out.println("Bench2: Database Product: "+con.getMetaData().getDatabaseProductName()+" "+con.getMetaData().getDatabaseProductVersion());
        }
        catch (Exception e)
        {
          //ignore
        }
        out.println("Bench2: Java Version="+System.getProperty("java.version") +" JVM="+System.getProperty("java.vm.name") + " ("+System.getProperty("java.vm.version")+")");

        //set autocommit option
        if (!auto)
        {
          try
          {
            con.setAutoCommit(false);
          }
          catch (SQLException e)
          {
            out.println("Bench2: setAutoCommit Fails: "+e.getMessage());
          }
        }
        //does driver support autocommit
        try
        {
          autoCommit = con.getAutoCommit();
        }
        catch (SQLException e)
        {
          out.println("Bench2: getAutoCommit Fails: "+e.getMessage());
        }
        out.println("Bench2: autoCommit="+autoCommit);



        // Ends any transaction left open before the delete and insert steps; in autocommit mode
        // there is none, and a driver may refuse the call.
        if (!autoCommit) con.commit();
      }
      catch( SQLException ex )
      {
        out.println(" *** ERROR: Unable to connect.");
        out.println("URL = " + url);
        printSQLException( ex );
        // Rethrown out of main after printing; the finally still closes a connection that was
        // opened.
        throw ex;
      }
      try
      {

        //clear old data
        con.prepareStatement("delete from usercosprofile").execute();
        // When autocommit is off, each delete is committed on its own before the next step.
        if (!autoCommit) con.commit();
        con.prepareStatement("delete from userprofile").execute();
        if (!autoCommit) con.commit();

        rowCount = 0;
        // SQLText is set before each prepare so that a failing prepareStatement is reported with
        // this statement's text.
        SQLText = "insert into userprofile (sppid, cli, status, id, bearercapbitmap) values (?, ?, ?, ?, ?)";
        out.println("Inserting "+(iterations/5)+" rows ...");

        PreparedStatement pstmt = con.prepareStatement(SQLText);
        SQLText = "insert into usercosprofile values(?, ?, ?)";
        PreparedStatement pstmtCos = con.prepareStatement(SQLText);
        if (!autoCommit) con.commit();

        // Timing starts after the deletes and prepares, so only the insert loops and their commits
        // are measured.
        startClock();
        long profId  =0;
        long currentCos = 0;
        for ( long i = 0; i < numberofLoops; i++  )
        {
          // Reset for each group, so every group writes the same cli values and the groups differ
          // only in sppid.
          currentCli = phoneNumber;
          out.println("New group: "+i);
          for ( long k1 = 0; k1 < iterations/50; k1++  )
          {

            SQLText = "insert into userprofile (sppid, cli, status, id, bearercapbitmap) values (?, ?, ?, ?, ?)";

            pstmt.setLong(1, i);
            // Stored as text: the number followed by eight spaces.
            pstmt.setString(2, currentCli+"        ");

            currentCli++;
            pstmt.setInt(3, 0);
            // currentCli has already been advanced, so the first step of group 0 gives 0 + 1 + 1 =
            // 2 and the first step of group 1 gives 100000 + 1 + 1 = 100002; ids stay distinct
            // across groups while a group has at most 100000 steps.
            profId = (i * 100000) + (currentCli-phoneNumber) +1;
            pstmt.setLong(4, profId);
            pstmt.setInt(5, 0);

            pstmt.execute();

            SQLText = "insert into usercosprofile values(?, ?, ?)";
            // The cos row puts profId in both of its first two columns, linking it to the
            // userprofile row just inserted.
            pstmtCos.setLong (1, profId);
            pstmtCos.setLong (2, profId);
            // Cycles from 1 to 10 with k1: k1 = 0 gives 1, k1 = 9 gives 10 and k1 = 10 gives 1
            // again.
            currentCos = ((k1%10)+1);
            pstmtCos.setLong (3, currentCos);
            pstmtCos.execute();

            rowCount++;
            // True at k1 = 0, 500, 1000 and so on, so each group commits on its first step and
            // then every 500 steps; rowCount*2 counts the rows of both tables inserted so far.
            if ((k1%500)==0)
            {
              out.println(rowCount*2+" rows committed.  i = "+i+" k = "+k1);
              if (!autoCommit) con.commit();
              // Adds 500 at each of these points in either autocommit mode; it is printed only on
              // the error path.
              commitCnt=commitCnt+500;
            }

          }

        }
        // Commits the rows inserted after the last 500-step point; printTiming reads the clock
        // after this call, so the commit is part of the measured time.
        if (!autoCommit) con.commit();
        pstmt.close();
        pstmtCos.close();


        //print timing info
        printTiming((iterations/5)+" rows inserted",true);

        // Set to null after closing so that the finally does not close it a second time.
        con.close();
        con = null;

      }
      catch( SQLException ex )
      {
        printSQLException( ex );
        //attempt rollback
        if (!autoCommit) con.rollback();
        out.println("Done. Rows committed = "+commitCnt);
        con.close();
        con = null;
      }

    } finally
    {
      if ( con != null )  con.close();
    }
  }
  //***************************************************************************
  private static void printSQLException( SQLException ex )
  {
    // Follows the chain built by getNextException and prints one block per exception; a null
    // argument prints nothing.
    while ( ex != null )
    {
      out.println("SQL     : " + SQLText  );
      out.println("SQLState: " + ex.getSQLState()  );
      out.println("Message : " + ex.getMessage()  );
      out.println("Vendor  : " + ex.getErrorCode() );
      out.println(""                               );
      ex = ex.getNextException();
    }
  }

  //***************************************************************************
  private static void printTiming( String msg)
  {
    printTiming( msg, true);
  }
  //***************************************************************************
  private static void printTiming( String msg, boolean prtCount)
  {
    float rate =0;
    String rateStr = "";
    // Elapsed time since startClock set startTime.
    long iTime = System.currentTimeMillis() - startTime;
    if (prtCount)
    {
      // Rate uses iterations/5 as the row count, e.g. 20000 rows in 4000 ms gives 5000 per second;
      // a run under 1 ms divides by zero and yields Infinity, or NaN for no rows.
      rate= iterations/5;
      // Dividing by seconds held as a float keeps the fraction, e.g. 1500 ms becomes 1.5 s.
      rate = rate/(iTime/1000F);
      // Keeps only the integer part of the float, which Float.toString may write in exponent form;
      // Infinity and NaN are shown as they are.
      rateStr = Float.isFinite(rate) ? Long.toString((long) rate) : Float.toString(rate);
      out.println("Bench2: "+msg +", time (ms): "+ iTime +
                             ", inserts per second = " + rateStr);
    }
    else
    {
      out.println("Bench2: "+msg +", time (ms): "+ iTime);
    }
  }

  //***************************************************************************
  private static void processArgs(String args[]) throws Exception
  {
    // Toggles come first; the remaining arguments are positional (driver, url, count, then auto),
    // and each missing one keeps its default.
    int i = 0;
    //options
    while (args.length>i && args[i].startsWith("-")) i = processToggle(args, i);

    if (args.length>i)
    {
      driver = args[i++];
      if (args.length>i)
      {
        url = args[i++];
        if (args.length>i)
        {
          try
          {
            // A count that is not a number keeps the default 100000, and the auto argument is then
            // skipped as well.
            iterations = Integer.parseInt (args[i++]);
            if (args.length>i) auto = "auto".equalsIgnoreCase(args[i]);
          }
          catch (NumberFormatException e)
          { /* use default */ }
        }
      }
    }
  } // END OF PROCESS ARGS
//---------------------------------------------------------------------------
  //process toggle values on command line
  protected static int processToggle(String[] args, int i)
  {
    StringBuffer value = new StringBuffer();

    if (args[i].length()>1)
    {
      // Only the character after the dash selects the toggle; any further characters are taken as
      // the value.
      switch (args[i].charAt(1))
      {
        case 'U':
          i =processToggle(args, i, value);
          if (value.length()>0) name = value.toString();
          break;

        case 'P':
          i = processToggle(args, i, value);
          if (value.length()>0) password = value.toString();
          break;

        case '?':
          out.println("java  Bench2Insert"+"  [toggles] driver url count auto");
          out.println("  toggles:");
          out.println("    -U user-name");
          out.println("    -P password");
          out.println("    -? ..show usage");
          // Exits with status 0 after printing the usage, before any connection is made.
          System.exit(0);
          break;

        default:
          out.println("Invalid toggle: "+args[i]);
          // An unknown toggle also ends the run with status 0.
          System.exit(0);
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
  //---------------------------------------------------------------------------
  //process toggle values on command line
  //return value of toggle in 'value' StringBuffer
  protected static int processToggle(String[] args, int i, StringBuffer value)
  {
    // For example "-Ubob" gives bob and returns i+1, "-U bob" gives bob and returns i+2, and a
    // bare "-U" as the last argument leaves value empty, so name is not changed.
    value.setLength(0);
    if (args[i].length()==2)
    {
      //value seperated by a space
      if (args.length>i+1)
      {
        value.append(args[++i]);
      }
    }
    else
    {
      //value is appended
      value.append(args[i].substring(2));
    }
    // Returns the index of the first argument after the toggle and its value.
    return i+1;
  }
  //***************************************************************************
  private static void startClock()
  {
    startTime = System.currentTimeMillis();
  }

}
