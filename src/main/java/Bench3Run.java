/*
 * Runs a fixed database workload over one JDBC connection against tables for customers, orders,
 * order lines, shipments and shipment lines, repeated as many times as the command line asks. main
 * parses toggles and positional arguments, connects, turns autocommit off unless asked not to,
 * then calls process once per run and prints each run's elapsed time. process drives the add,
 * change, ship and report methods through one shared Statement. Each high-level method ends its
 * own unit of work with commit, and on an SQLException calls fail, which logs and rolls back.
 * Changes are logged to bench3.out through postOutput, console lines go through postMain, and the
 * static exception flag tells main to warn at the end.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class Bench3Run
{
  /**
   * Operation codes passed to log; any value other than ADD or UPD is printed as DEL.
   */
  public static final int ADD = 1;
  public static final int UPD = 2;
  public static final int DEL = 3;

  static final int DO_FACTOR = 4;

  /**
   * Run identifier, shown in angle brackets at the start of every log and console line and in
   * prefix.
   */
  public long id;

  // text contains a mix of ascii characters
  // that can be used to compose a variable length string using a substring of text
  static final String text = new StringBuffer("abcdefghijklmnopqrstuvwxyz")
    .append("0123456789").append("ABCDEFGHIJKLMNOPQRSTUVWXYZ").toString();

  /**
   * Length of text, 62 characters: indexes 0 to 25 are lowercase, 26 to 35 are digits and 36 to 61
   * are uppercase; randText wraps around at this length.
   */
  static final int textLen = text.length();  // text length

  /**
   * Single connection shared by all operations; the methods that commit or roll back lock on it.
   */
  Connection conn;
  /**
   * Last value of the customer counter read by numCust.
   */
  int       custMax = 0;
  long      cycles = 0;
  protected volatile boolean active = true;
  Bench3Run    parent = this;
  protected String label = "Bench3";

  /**
   * Process-wide settings: name, password and delay are filled by processToggle before connecting,
   * and exception is raised by setException and checked by main after all runs.
   */
  static boolean exception = false;
  static PrintWriter main = new PrintWriter(System.out, true);
  static String name = null;
  static String password = "";
  static boolean delay = false;  // wait for Enter before disconnecting

  /**
   * Stays null if bench3.out cannot be opened, in which case output drops every log line silently.
   */
  static PrintWriter out = null;  // log stream for this test

  public Bench3Run( long tid, Connection conn)
  {
    id = tid;
    this.conn = conn;
  }

//=========================================================
//  add a customer - returns cust#
  public int addCust( Statement st, int addr)
    throws SQLException
  {
    // Bumps the customer counter before reading it, so numCust returns the new number; with
    // autocommit off, the increment and the insert stay in the caller's transaction and roll back
    // together.
    st.executeUpdate("update surrogate_key set id = id + 1 where table_name='customers'");

    int cust_no = numCust( st);

    // With addr 5, l is 5, name is randText(5,5) "fghij", address1 is "klmno" and address2 is
    // "pqrst"; an addr of 128 or more wraps the length, and a multiple of 128 gives empty strings.
    int l = addr % 128;  // field length
    int val = l;         // text start for the generated fields
    String name = randText(val, l);  val += l;
    String address1 = randText(val, l); val += l;
    String address2 = randText(val, l);

    // Taking addr modulo textLen-1 limits the start to 60, so the two-character slice ends at most
    // at 62 and stays inside text; addr 5 gives "fg".
    String state = text.substring(addr%(textLen-1), addr%(textLen-1)+2);

    int custType = addr;

    // Values are positional: number, name, two address lines, state, type and creation time;
    // string fields are quoted inline, and randText only yields letters and digits.
    st.executeUpdate(new StringBuffer("insert into customers values(")
          .append(cust_no).append(",'")
          .append(name).append("','")
          .append(address1).append("','")
          .append(address2).append("','")
          .append(state).append("','")
          .append(custType).append("',current_timestamp)").toString());
    log(st, cust_no, 0, 0, 0, ADD);

    return cust_no;
  }

  // adds one customer, and one order built from item array
  // with one order line for each item entry
  public int addCust( Statement st, int addr, int[][] items)
  {
    // Zero in either value means that step did not happen, which the output line reports.
    int cust_no = 0, ord = 0;

    try
    {
      cust_no = addCust( st, addr);
      if (cust_no > 0)
      {
        // A null items adds a customer with no order; an empty array still adds an order, only
        // with no lines.
        if (items != null)
        {
          ord = addOrd( st, cust_no, 0);
          if (ord > 0)
            addLines( st, cust_no, ord, items);
        }
      }

      // One commit covers customer, order and lines, so under manual commit they are saved
      // together, or rolled back together by fail.
      commit();

      postOutput(new StringBuffer("New cust ").append(cust_no)
      .append(" ord ").append(ord).append("(")
      .append((items != null? items.length : 0))
      .append(")").toString());
    }
    catch( SQLException e)
    {
      // fail rolls back the whole unit; the return value is whatever cust_no held before the
      // failing step.
      fail( e);
    }

    return(cust_no);
  }

  protected void addItems( Statement st, int cust, int ord, int ship_no, int[][] items)
    throws SQLException
  {
    // Each entry is {item, quantity}; its 1-based position in items becomes the shipment line
    // number.
    for (int j = 0;j < items.length;j++)
    {
      int[] item = items[j];
      addShipLine( st, cust, ord, ship_no, item[0], j+1, item[1]);
    }
  }

  protected void addLines( Statement st, int cust, int ord, int[][] items)
    throws SQLException
  {
    // Each entry is {item, quantity}; its 1-based position in items becomes the order line number.
    for (int j = 0;j < items.length;j++)
    {
      int[] item = items[j];
      addOrdLine( st, cust, ord, j+1, item[0], item[1]);
    }
  }

  // get next order number for this customer, add, return it
  public int addOrd( Statement st, int cust, int ord)
    throws SQLException
  {
    // The ord argument is ignored; the new number is one past this customer's highest, so a first
    // order gets 1 because numOrd reads the empty max as 0.
    int ord_no = numOrd( st, cust) + 1;

    st.executeUpdate(new StringBuffer("insert into orders values(")
          .append(cust).append(",")
          .append(ord_no).append(",current_timestamp)").toString());

    log( st, cust, ord_no, 0, 0, ADD);

    return ord_no;
  }

  public int addOrd( Statement st, int cust, int[][] items)
  {
    int ord = 0;

    try
    {
      if (items != null)
      {
        // An unknown customer clears items, so nothing is added and the output reports zero lines;
        // the commit still runs.
        if (!isCust( st, cust))
          items = null;
        else
        {
          ord = addOrd( st, cust, 0);

          if (ord > 0)
            addLines( st, cust, ord, items);
          else
            items = null;
        }
      }

      commit();

      postOutput(new StringBuffer("New cust ").append(cust).append(" ord ")
            .append(ord).append("(").append((items != null? items.length : 0))
            .append(")").toString());
    }
    catch( SQLException e)
    {
      fail( e);
    }

    return(ord);
  }

  public void addOrdLine( Statement st, int cust, int ord, int line_no, int item, int qty)
    throws SQLException
  {
    // The description is randText(item, item), so item 4 gives "efgh" and its length follows the
    // item number.
    String desc = randText(item, item);

    st.executeUpdate(new StringBuffer("insert into ord_lines values(")
          .append(cust).append(",")
          .append(ord).append(",")
          .append(line_no).append(",'")
          .append(desc).append("',")
          .append(qty).append(")").toString());
    log( st, cust, ord, 0, line_no, ADD);
  }

  // get next shipment number for this order, add, return it
  public int addShip( Statement st, int cust, int ord, int ship)
    throws SQLException
  {
    // Same max-plus-one numbering as addOrd, scoped to the customer and order; the ship argument
    // is unused.
    ResultSet rs = st.executeQuery(new StringBuffer("select max(ship_no) from shipments ")
          .append("where cust_no = ").append(cust)
          .append(" and ord_no = ").append(ord).toString());
    rs.next();
    int ship_no = rs.getInt(1) + 1;
    rs.close();

    st.executeUpdate(new StringBuffer("insert into shipments values(")
          .append(cust).append(",")
          .append(ord).append(",")
          .append(ship_no).append(",current_timestamp)").toString());

    log( st, cust, ord, ship_no, 0, ADD);

    return ship_no;
  }

  /**
   * Adds one shipment and its lines for an existing customer, committed together; returns the
   * shipment number, or 0 if items is null or the customer is missing.
   */
  public int addShip( Statement st, int cust, int ord, int[][] items)
  {
    int ship_no = 0;

    try
    {
      if (items != null)
      {
        if (!isCust( st, cust))
        {
          items = null;
        }
        else
        {
          ship_no = addShip( st, cust, ord, 0);

          if (ship_no > 0)
            addItems( st, cust, ord, ship_no, items);
          else
            items = null;
        }
      }

      commit();

      postOutput(new StringBuffer("New cust ").append(cust).append(" ord ").append(ord)
            .append(" ship ").append(ship_no).append("(")
            .append((items != null? items.length : 0))
            .append(")").toString());
    }
    catch( SQLException e)
    {
      fail( e);
    }

    return(ship_no);
  }

  public void addShipLine( Statement st, int cust, int ord, int ship_no, int item, int ship_line, int qty)
    throws SQLException
  {
    st.executeUpdate(new StringBuffer("insert into ship_lines values(")
          .append(cust).append(",")
          .append(ord).append(",")
          .append(ship_no).append(",")
          .append(item).append(",")
          .append(ship_line).append(",")
          .append(qty).append(")").toString());

    // For shipment lines, log receives the item number in its item position, while addOrdLine
    // passes the line number there.
    log(st, cust, ord, ship_no, item, ADD);
  }


//=========================================================
//  delete customer
  public boolean cancelCust( Statement st, int cust)
    throws SQLException
  {
    // No commit of its own here: delCust commits both before and after its delete.
    boolean accepted = false;  // flag to confirm op accepted

    try
    {
         // only delete if no orders left
      if (isCust( st, cust) && numOrd( st, cust) == 0)
        accepted = delCust( st, cust);

      postOutput("Cancel Cust " + cust + "   " + accepted);
    }
    catch( SQLException e)
    {
      fail( e);
    }

    return(accepted);
  }

  // delete order
  public boolean cancelOrd( Statement st, int cust, int ord)
    throws SQLException
  {
    boolean accepted = false;  // flag to confirm op accepted

    try
    {
      // Holding the connection lock keeps the check, the delete and the commit from interleaving
      // with other users of conn.
      synchronized( conn)
      {
             // delete the order only if it has no lines, then commit
        if( numOrdLines( st, cust, ord) == 0)
          accepted = delOrd( st, cust, ord);

        commit();

        postOutput("Cancel Order cust " + cust + ", ord " + ord
          + "   " + accepted);
      }
    }
    catch( SQLException e)
    {
      fail( e);
    }

    return(accepted);
  }

//=========================================================
//  update customer address
  public boolean changeAddress( Statement st, int cust, int addr)
    throws SQLException
  {
    boolean accepted = false;  // flag to confirm op accepted

    try
    {
      synchronized( conn)
      {
        String address1 = randText( addr, addr);   // gen text

        // Accepted means at least one row matched; an unknown cust gives false but the commit
        // still runs.
        accepted = st.executeUpdate(new StringBuffer("update customers ")
              .append("set address = '").append(address1).append("'")
              .append("where cust_no = ").append(cust).toString()) > 0;

        commit();

        postOutput("Change cust " + cust + " addr " + addr
          + "   " + accepted);
      }
    }
    catch( SQLException e)
    {
      fail( e);
    }

    return(accepted);
  }

  // end the transaction; in autocommit mode there is none, and a driver may refuse the call
  protected void commit()
    throws SQLException
  {
    if (!conn.getAutoCommit()) conn.commit();
  }

  // remove customer
  public boolean delCust( Statement st, int cust)
    throws SQLException
  {
    synchronized( conn)
    {
      commit();  // could already be a transaction in progress

      // Existence is checked inside the lock, so the returned flag matches whether a delete was
      // issued.
      boolean exists = isCust( st, cust);
      if (exists)
      {
        st.executeUpdate(new StringBuffer("delete from customers ")
              .append("where cust_no = ").append(cust).toString());
        log(st, cust, 0, 0, 0, DEL);
      }

      commit();

      return(exists);
    }
  }

  // remove order
  public boolean delOrd( Statement st, int cust, int ord)
    throws SQLException
  {
    // True only when a row was deleted; delOrd neither commits nor locks and leaves both to its
    // caller.
    boolean ok = st.executeUpdate(new StringBuffer("delete from orders ")
          .append("where cust_no = ").append(cust)
          .append(" and ord_no = ").append(ord).toString()) > 0;

    if (ok)
      log(st, cust, ord, 0, 0, DEL);

    return(ok);
  }

  // report an SQL failure and flag that exceptions occurred
  protected void exception( String name, SQLException e)
  {
    // Concatenating this uses toString, so each line starts with the prefix, for example "<1>
    // Bench3 rollback failure".
    postOutput( this + name + " failure " + "{" + e.getSQLState() + "," + e.getErrorCode() + "} " + e);

    setException();
  }

  /**
   * Logs the error, then rolls back the current transaction; the rollback is skipped in
   * autocommit, where there is nothing to undo, and a failing rollback is logged rather than
   * thrown.
   */
  protected void fail( SQLException e)
  {
    exception( "", e);

    synchronized( conn)
    {
      try // to recover
      {
        if (!conn.getAutoCommit()) conn.rollback();
      }

      catch( SQLException e2)
      {
        exception( " rollback", e2);
      }
    }
  }

  public String getLabel()
  {
    return( label);
  }

  public boolean incrmQty( Statement st, int cust, int ord, int line)
    throws SQLException
  {
    boolean accepted = false;  // flag to confirm op accepted

    try
    {
      synchronized( conn)
      {
        // Bumps the quantity of a single line in place; accepted is false when no such line
        // exists.
        accepted = st.executeUpdate(new StringBuffer("update ord_lines ")
              .append("set qty = qty + 1")
              .append(" where cust_no = ").append(cust)
              .append(" and ord_no = ").append(ord)
              .append(" and line_no = ").append(line).toString()) > 0;

        commit();

        postOutput("Incrm cust " + cust + " ord " + ord + " line " + line
          + "   " + accepted);
      }
    }
    catch( SQLException e)
    {
      fail( e);
    }

    return(accepted);
  }

  // return exact match on cust#
  public boolean isCust( Statement st, int cust)
    throws SQLException
  {
    // Any row for the number counts; the result set is closed before the shared Statement is
    // reused.
    ResultSet rs = st.executeQuery(new StringBuffer("select*from customers ")
      .append("where cust_no = ").append(cust).toString());

    boolean found = rs.next();
    rs.close();

    return(found);
  }


  public void log( Statement st, int cust, int ord, int ship, int item, int op)
  {
    // Maps the op code to a three-letter label ahead of the key values.
    postOutput(new StringBuffer((op == ADD? "ADD" : op == UPD? "UPD" : "DEL"))
          .append(" cust ").append(cust).append(" ord ").append(ord)
          .append(" ship ").append(ship).append(" item ").append(item).toString());
  }

  /**
   * Writes one line both to the log file and to the console.
   */
  public static void main( String s)
  {
    output( s);
    main.println(s);
  }

  public static void main( String[] args)
    throws SQLException, ClassNotFoundException
  {
    Connection conn = null;
    // Positional arguments after the toggles are driver class, URL, run count and the word auto;
    // each is read only if all earlier ones are present.
    int count = 1;  // default
    String driverClass = "COM.RalbeTo.Dbcp.DbcpDriver";
    String url = "dbcp://local;user=demo";
    boolean auto = false;
    int alen = args.length;

    int i = 0;


    // Toggles must come first; the loop stops at the first argument that does not start with a
    // dash.
    while( alen > i && args[i].startsWith("-"))
    {
      i = processToggle( args, i);
    }

    if (alen > i)         // if driver class entered
    {
      driverClass = args[i++];
      if (alen > i)         // if url entered
      {
        url = args[i++];

        if (alen > i)       // if count entered
        {
          try
          {
            // A count that is not a number leaves count at 1 and stops parsing, so a following
            // auto is ignored.
            count = Integer.parseInt(args[i]);
            i++;

            if (alen > i)
            {      // chk if auto commit mode requested
              auto = args[i].equalsIgnoreCase( "auto");
              i++;
            }
          }
          catch (NumberFormatException e) {}
        }
      }
    }

    main.println("Benchmark 3 (Version 1.02) : Run  (run bench3create.sql first to create tables)");
    main.println("Bench3: count=" + count + " url=" + url);

    main.println("Bench3: driver=" + driverClass);

    try
    {
      // The log file is opened with auto flush so lines survive an abrupt exit; if it cannot be
      // opened, the run continues without a log.
      out = new PrintWriter(new FileWriter("bench3.out"), true); // auto flush
    }
    catch( IOException e) {}

    try   // finally cleanup
    {

      try                   // connect
      {
        Class.forName(driverClass);           // register driver

        if (name != null)
        {
          main.println("Bench3: name=" + name);

          conn = DriverManager.getConnection( url, name, password);
        }
        else
          conn = DriverManager.getConnection( url);
      }

      catch( SQLException e)
      {
        throw( e);
      }

      try
      {
        // Product metadata is only informational, so any failure here is ignored.
        main.println("Bench3: Database Product: " + conn.getMetaData().getDatabaseProductName()
          + " " + conn.getMetaData().getDatabaseProductVersion());
      }
      catch( Exception ee) { }

      main.println("Bench3: Java Version=" + System.getProperty("java.version") + " JVM="
            + System.getProperty("java.vm.name") + " ("
            + System.getProperty("java.vm.version") + ")");

      // set manual commit mode if allowed, else display result
      if (!auto)
      {
        try
        {
          // Manual commit lets each high-level operation group its statements; if the driver
          // refuses, the run continues in whatever mode the connection reports below.
          conn.setAutoCommit( false);
        }
        catch( SQLException e)
        {
          main.println("Bench3: setAutoCommit Fails: " + e.getMessage());
        }
      }

      boolean autoCommit = true;
      try
      {
        autoCommit = conn.getAutoCommit();
      }
      catch( SQLException e)
      {
        main.println("Bench3: getAutoCommit Fails: " + e.getMessage());
      }

      main.println("Bench3: autoCommit=" + autoCommit);

      // run test calls
      Bench3Run bench = new Bench3Run( 1, conn);

      long startTime = System.currentTimeMillis();
      long prevTime = startTime;  // prev start time

      for (int j = 0;j < count;j++)
      {
        bench.process();  // run main line processing to simulate app
        long endTime = System.currentTimeMillis();

        // Each run is timed from the end of the previous run, so the per-run times add up to the
        // total printed after the loop.
        bench.postMain("Run " + j + "  " + (endTime - prevTime) + "ms");
        prevTime = endTime;
      }

      bench.postMain(count + " runs " + (prevTime - startTime) + "ms"
            + "  --- " + " avg run time " + ((prevTime - startTime)/count));

      // Set through setException if any operation failed during any run.
      if (exception)
        bench.postMain("*** Warning Exceptions found (see bench3.out) ***");

    } // run through

    finally
    {
      // Cleanup runs even when connecting or a run throws; close failures are swallowed so the log
      // file is still closed.
      if (conn != null)
      {
        try
        {
          // With -D, the program waits for a byte on standard input before closing the connection.
          if (delay)
          {
            main.println("...Delay before disconnecting; hit Enter to exit");
            try
            {
              System.in.read();  // hold until key
            }
            catch( IOException e) {}
          }

          conn.close();
        }
        catch( SQLException e) {}
      }

      if (out != null)
        out.close();
    }
  }

  // return max in use
  public int numCust( Statement st)
    throws SQLException
  {
    // Reads the counter rather than a max over customers; a missing counter row yields 0.
    ResultSet rs = st.executeQuery("select id from surrogate_key where table_name='customers'");
    int count = (rs.next() ? rs.getInt(1) : 0);
    custMax = count;              // track high water mark
    rs.close();

    return(count);
  }

  // return max in use
  public int numOrd( Statement st, int cust)
    throws SQLException
  {
    // SQL max over no rows is NULL, which getInt returns as 0, so a customer without orders
    // reports 0.
    ResultSet rs = st.executeQuery(new StringBuffer("select max(ord_no) from orders ")
      .append("where cust_no = ").append(cust).toString());

    rs.next();
    int max = rs.getInt(1);
    rs.close();

    return(max);
  }

  // return max in use
  public int numOrdLines( Statement st, int cust, int ord)
    throws SQLException
  {
    // Same NULL-to-0 rule: an order with no lines reports 0, which cancelOrd treats as deletable.
    ResultSet rs = st.executeQuery(new StringBuffer("select max(line_no) from ord_lines ")
      .append("where cust_no = ").append(cust)
      .append(" and ord_no = ").append(ord).toString());

    rs.next();
    int max = rs.getInt(1);
    rs.close();

    return(max);
  }

  public static void output( String s)
  {
    if (out != null)
      out.println(s);
  }

  protected void postChange( int cnt)  // post stats for change op
  {
  }

  /**
   * Both post methods lock on the instance, so calls on one instance are serialized.
   */
  protected synchronized void postMain( String s)
  {
    main("Bench3<" + id + ">: " + s);
  }

  protected synchronized void postOutput( String s)
  {
    output("<" + id + "> " + s);
  }

  /**
   * Combines id and label, for example "<1> Bench3"; toString returns this value.
   */
  public String prefix()
  {
    return(new StringBuffer("<")
           .append(id).append("> ").append(label).toString());
  }

  void printResultSet( ResultSet rs, String fields)
    throws SQLException
  {
    postOutput( fields + ":");
    // Get the number of columns in the result set
    ResultSetMetaData rsmd = rs.getMetaData();
    int numCols = rsmd.getColumnCount();

    StringBuffer line = new StringBuffer();

    // Display data, fetching until end of the result set

    while (rs.next())
    {
      // One buffer is reused for every row; setLength(0) clears the previous row's values.
      line.setLength(0); // restart the field display line

      for (int i = 1; i <= numCols; i++)
      {
        // JDBC columns are 1-based; each value is preceded by two spaces and printed through its
        // string form, or as "null".
        line.append("  ").append(rs.getObject(i));   // Get the column value
      }

      postOutput(line.toString());     // Display all field in this row
    }
  }

  public void process()
    throws SQLException
  {
       // add customers and orders
    Statement st = conn.createStatement();

    // The same addr gives identical generated fields for several customers; their numbers still
    // differ because they come from the counter.
    int cust1 = addCust( st, 5 , new int[][]{{4, 5}});  // with one order
    int cust1a = addCust( st, 5 , new int[][]{{4, 5}});  // with one order

    int cust2 = addCust( st, 5 , new int[][]{{7, 8}});  // dup addr and with one order
    addCust( st, 6 , new int[][]{{7, 8}});  // with one order
    addCust( st, 7 , new int[][]{{6, 7}});  // with one order
    addCust( st, 8 , new int[][]{{6, 7}});  // with one order

    // ord1 is this customer's second order, 2, after the order added with the customer.
    int ord1 = addOrd( st, cust1a, new int[][]{{8, 9},{11, 12},{10,11},{13,14}}); // add another order w several lines

    // Ships against order 1 of cust2, the order created with that customer.
    addShip( st, cust2, 1, new int[][]{{1, 2}});
    changeAddress( st, cust2, 9);
    addShip( st, cust1a, ord1, new int[][]{{2, 12},{4,10}});

    int cust3 = addCust( st, 10 , null);  // no order

    reportOrd( st, cust1a);
    incrmQty( st, cust1a, 1, 1);

    addCust( st, 8 , new int[][]{{9,3}});
    addShip( st, cust2, 1, new int[][]{{1,6}});  // add another shipment

    // An empty items adds an order with no lines, unlike null, which adds no order.
    addCust( st, 11, new int[][]{});  // order without lines
    addShip( st, cust1, 1, new int[][]{{1,5}});

    reportCust( st, cust3);

    // Every result set was closed by the methods above, so closing the shared Statement ends the
    // run.
    st.close();
  }

  protected static int processToggle( String[] argv, int i)
  {
    StringBuffer sb = new StringBuffer();
    // A lone "-" has no toggle letter and is skipped.
    if (argv[i].length() > 1)
    {
      switch (argv[i].charAt(1))
      {
        case 'U':        // user on connect
          i = processToggle( argv, i, sb);
          if (sb.length() > 0)
          {
            name = sb.toString();
          }
          break;

        case 'P':        // password on connect
          i = processToggle( argv, i, sb);
              if (sb.length() > 0)
              {
                password = sb.toString();
              }
          break;

        case 'D':        // delay before disconnection
              delay = true;
              i++;
          break;

        case '?':        // show usage
              main.println("java  Bench3Run  [toggles] driver url count auto");
              main.println("  toggles:");
              main.println("    -U user-name");
              main.println("    -P password");
              main.println("    -D delay before disconnection");
              main.println("    -? ..show usage");
              System.exit(0);
          break;

        default:
          main.println("Invalid toggle: " + argv[i]);
              System.exit(0);
          break;
      }
    }
    else
    {
      i++;
    }

    return(i);
  }

  /**
   * Accepts the value either attached, as "-Ubob", or as the next argument, as "-U bob"; with
   * arguments -U bob drv and i 0, the value is bob and 2 is returned. A bare toggle at the end
   * gives an empty value, which the caller ignores.
   */
  protected static int processToggle( String[] argv, int i, StringBuffer sb)
  {
    sb.setLength( 0);
    if (argv[i].length() == 2)
    {                     // if toggle followed by space and value
      if (argv.length > i+1)
          sb.append(argv[++i]);
    }
    else
    {
        sb.append(argv[i].substring(2));
    }
    i++;

    return(i);
  }

//  create variable length char data that is unique (for tracing)
// Ex: randText( 0, 3) -> "abc", randText(4, 5) -> "efghi", randText( 99, 6) -> "BCDEFG"
  protected String randText( int val, int len)
  {
    StringBuffer sb = new StringBuffer();

    while (len > 0)
    {
      // Each pass copies from offset to the end of text or until len is used up, then continues
      // from the wrapped position; randText(60, 4) copies "YZ", then "ab", giving "YZab". A len of
      // zero or less yields an empty string.
      int offset = val % textLen;
      int tlen = textLen - offset;

      if (tlen > len)
        tlen = len;
      len -= tlen;

      sb.append( text.substring( offset, offset + tlen));
      val = offset + tlen;
    }

    return( sb.toString());
  }

  public void reportCust( Statement st, int cust)
    throws SQLException
  {
    try
    {
      if (isCust( st, cust))
      {
        // Casts keep the printed columns narrow; the correlated subquery counts this customer's
        // orders.
        ResultSet rs = st.executeQuery("select cast(cust_no as smallint) as cust_no,"
              + "cast(name as char(32)) as name,"
              + "cast((select count(*) from orders where customers.cust_no = orders.cust_no)"
              + "as smallint) as orders"
              + " from customers where cust_no=" + cust);

        printResultSet( rs, "Summary Cust " + cust);
        rs.close();
      }

          // Commits even after only reading, ending the read transaction in manual mode.
          commit();
    }
    catch( SQLException e)
    {
      fail( e);
    }
  }

// produce report including orders
  public void reportOrd( Statement st, int cust)
    throws SQLException
  {
    try
    {
      if (isCust( st, cust))
      {
        // shipped sums the ship_lines quantities matched to each order line through ord_line;
        // lines with no shipments show null, which printResultSet prints as "null".
        ResultSet rs = st.executeQuery("select cast(cust_no as smallint) as cust_no,"
              + "       cast(ord_no as smallint) as ord_no,"
              + "       cast(line_no as smallint) as line_no,"
              + "       cast(item as varchar(24)) as item,"
              + "       cast(qty as smallint) as qty,"
              + "       cast((select sum(qty) from ship_lines"
              + "            where ord_lines.cust_no = ship_lines.cust_no"
              + "            and ord_lines.ord_no = ship_lines.ord_no"
              + "            and ord_lines.line_no = ship_lines.ord_line)"
              + "                     as smallint) as shipped"
              + " from ord_lines where cust_no = " + cust
              + " order by ord_no,line_no");

        printResultSet( rs, "Summary Orders cust " + cust);
        rs.close();
      }

          commit();
    }
    catch( SQLException e)
    {
      fail( e);
    }
  }

  /**
   * Static and synchronized, so every instance sets the one flag that main checks.
   */
  static synchronized void setException()
  {
    exception = true;
  }

  public String toString()
  {
    return( prefix());
  }
}
