package oracle.spatial.network;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database helpers of the network data model.
 */
public class NetworkUtility
{
  private NetworkUtility()
  {
  }

  /**
   * Tells whether a table or view of the given name (optionally OWNER.NAME)
   * can be queried on the connection.
   */
  public static boolean tableExists(Connection conn, String tableName) throws SQLException
  {
    Statement stmt = conn.createStatement();
    try
    {
      // The condition fetches no rows. The query only tests that the name resolves and may be
      // read.
      stmt.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0").close();
      return true;
    }
    catch (SQLException e)
    {
      // Any SQL error counts as absent, lack of privilege included.
      return false;
    }
    finally
    {
      stmt.close();
    }
  }
}
