/*
 * Opens a connection through LODNetworkManager and, when the NET schema has no GRID_NODE$ table
 * yet, runs the statements of the grid_net.sql resource and commits. Later calls find the table
 * and return the connection without loading anything.
 */
package oracle.spatial.network.lod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Opens a connection of the stand-in driver and loads the test network GRID_NET
 * (network/grid_net.sql) once.
 */
public class GridDatabase
{
  public static synchronized Connection open() throws Exception
  {
    Connection conn = LODNetworkManager.getConnection("jdbc:oracle:thin:@localhost:1521:test", "net", "net");
    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'GRID_NODE$' AND TABLE_SCHEMA = 'NET'");
    rs.next();
    if (rs.getInt(1) == 0)
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(
        GridDatabase.class.getResourceAsStream("/network/grid_net.sql"), "UTF-8"));
      String line;
      // Only lines ending in a semicolon are executed, with the semicolon cut off, so each
      // statement in the script must sit on one line.
      while ((line = in.readLine()) != null)
        if (line.endsWith(";"))
          stmt.execute(line.substring(0, line.length() - 1));
      conn.commit();
    }
    stmt.close();
    return conn;
  }
}
