import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

//
//---------------------------------------------------------------------------
// Quick Benchmark to test JDBC
// Must contain bench1 table. Create using bench1create.sql
// Java command line:
//  "    Thin" example:
//   java Bench1Insert -U user -P password com.inet.tds.TdsDriver jdbc:inetdae:host:port?database=dbname  1000  bench1 auto
//  "   DBCP" example:
//   java Bench1Insert -U user -P password COM.RalbeTo.Dbcp.DbcpDriver  dbcp://local  1000 bench1 auto
//---------------------------------------------------------------------------
//
public class Bench1Insert
{
  /**
   * Autoflush is on, so each println reaches the console at once, even if a later step calls
   * System.exit.
   */
  static PrintWriter out = new PrintWriter(System.out, true);
  /**
   * Stays null unless -U gives a non-empty value; null selects the single-argument getConnection.
   */
  static String name = null;
  static String password ="";


  //-------------------------------------------------------------------
  public static void main(String[] args) throws ClassNotFoundException, SQLException
  {
    // Shared cursor over args: toggles are consumed first, then the positional driver, url, count,
    // table and auto.
    int i = 0;
    String url = "dbcp://local;user=demo";
    String driver  = "COM.RalbeTo.Dbcp.DbcpDriver";
    int iterations = 10000;
    boolean auto = false;
    String tabname = "bench1";

    //options
    while (args.length>i && args[i].startsWith("-")) i = processToggle(args, i);
    // Positional arguments are optional and nested, so any trailing ones may be left off and keep
    // their defaults.
    if ( args.length>i)
    {
      driver = args[i++];
      if (args.length>i)
      {
        url = args[i++];
        if (args.length>i)
        {
          // A non-numeric count stops parsing here, so the table and auto arguments after it are
          // ignored as well.
          try
          {
            iterations = Integer.parseInt (args[i++]);
            if (args.length>i)
            {
              tabname = args[i++];
              if (args.length>i)
              {
                // Any word other than "auto", in any case, leaves autocommit to be switched off.
                auto = "auto".equalsIgnoreCase(args[i++]);
              }
            }
          }
          catch (NumberFormatException e)
          { 
            //keep defaults
          }
        }
      }
    }

    out.println("Benchmark 1 (Version 1.02) : Inserts  (initialize with " + "bench1create.sql)");
    out.println("Bench1: count="+iterations+" url="+url);
    out.println("Bench1: tab="+tabname+" driver="+driver);

    // Loading the class lets an older driver register itself with DriverManager before
    // getConnection is called.
    Class.forName(driver);
    Connection connection = null;
    if (name!=null)
    {
      out.println("Bench1: name="+name+" password=****");
      connection =
          DriverManager.getConnection(url,name,password);
    }
    else
    {
      connection = DriverManager.getConnection(url);
    }

    //print vendor/version info
    try
    {
      // Metadata is only informational, so any failure here is ignored and the benchmark still
      // runs.
      out.println("Bench1: Database Product: "+connection.getMetaData().getDatabaseProductName()+" "+connection.getMetaData().getDatabaseProductVersion());
    }
    catch (Exception e)
    {
      //ignore
    }
    out.println("Bench1: Java Version="+System.getProperty("java.version") +" JVM="+System.getProperty("java.vm.name") + " ("+System.getProperty("java.vm.version")+")");


    try
    {
      //set autocommit option
      if (!auto)
      {
        try
        {
          // Some drivers reject this; the failure is printed and the run goes on with the driver's
          // own setting.
          connection.setAutoCommit(false);
        }
        catch (SQLException e)
        {
          out.println("Bench1: setAutoCommit Fails: "+e.getMessage());
        }
      }
      //does driver support autocommit
      boolean autoCommit = true;
      try
      {
        // Reads back the mode actually in effect, which can differ from the one requested above.
        autoCommit = connection.getAutoCommit();
      }
      catch (SQLException e)
      {
        out.println("Bench1: getAutoCommit Fails: "+e.getMessage());
      }
      out.println("Bench1: autoCommit="+autoCommit);

      // The table name is joined into the SQL text, so it must be a plain identifier; the table
      // needs exactly one column that takes an int.
      PreparedStatement pstmt = connection.prepareStatement("insert into "+tabname+" values(?)");

      //start timer
      long t0 = System.currentTimeMillis();

      // Reuses the loop index i, and the inserted value is the index, so the keys go 0 to
      // iterations-1.
      for (i=0; i<iterations; i++)
      {
        pstmt.setInt(1, i);
        pstmt.executeUpdate();
      }

      long t1 = System.currentTimeMillis();
      // Keeps the rows when autocommit is off; the commit is left out of the timing.
      if (!autoCommit) connection.commit();
      // Scaled by 1000 before dividing to stay in integer math, e.g. 1000 inserts in 250 ms gives
      // 4000 per second; a run under 1 ms shows Infinity.
      out.println("Bench1: Time="+(t1-t0)+"ms  Inserts per second "+
          (t1 > t0 ? (1000L*iterations)/(t1-t0) : "Infinity")
                         );

      pstmt.close();

    }

    finally
    {
      // Runs even when an insert fails, so the connection is always released once it has been
      // opened.
      connection.close();
    }
  }

  //---------------------------------------------------------------------------
  //process toggle values on command line
  protected static int processToggle(String[] args, int i)
  {
    StringBuffer value = new StringBuffer();

    // A lone "-" has no letter after it, so it is skipped rather than looked up as a toggle.
    if (args[i].length()>1)
    {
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
          out.println("java  Bench1Insert"+"  [toggles] driver url count table auto");
          out.println("  toggles:");
          out.println("    -U user-name");
          out.println("    -P password");
          out.println("    -? ..show usage");
          // Usage and an invalid toggle both end the JVM here with status 0, so the break after
          // them is never reached.
          System.exit(0);
          break;

        default:
          out.println("Invalid toggle: "+args[i]);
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
    // The buffer is cleared so a value left from an earlier toggle cannot carry over.
    value.setLength(0);
    // "-U" takes its value from the next argument; "-Uname" takes the text after the two-character
    // prefix.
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
    // Returns the index just past this toggle and its value, e.g. "-U bob" at index 0 returns 2.
    return i+1;
  }

}
