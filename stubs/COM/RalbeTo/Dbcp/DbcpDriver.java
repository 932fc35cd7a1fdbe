package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

//---------------------------------------------------------------------------
// Stand-in for the programs' default driver, which no package registry serves.
// It accepts dbcp://NAME;settings and hands it on to the H2 database file
// ./NAME with the same settings, e.g. dbcp://local;user=demo opens ./local as demo.
//---------------------------------------------------------------------------
public class DbcpDriver implements Driver
{
  static final String PREFIX = "dbcp://";

  static
  {
    try
    {
      DriverManager.registerDriver(new DbcpDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url)) return null;
    return new org.h2.Driver().connect("jdbc:h2:./" + url.substring(PREFIX.length()), info);
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
