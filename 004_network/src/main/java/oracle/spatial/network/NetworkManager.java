/*
 * Reads a network's registration from the network metadata view and turns it into a
 * NetworkMetadata. For each geometry column it looks up the SRID, and for the link table whether
 * it is version-enabled, each in its own catalog view, consulted only when that view can be
 * queried. It also reads a serialized Java object, or instantiates a class named in a table, from
 * the first row of a given table. Every statement is closed in a finally block, which also closes
 * its result set; the caller keeps the connection.
 */
package oracle.spatial.network;

import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads network metadata and stored Java objects from the database.
 */
public class NetworkManager
{
  private static final String METADATA_VIEW_NAME = "ALL_SDO_NETWORK_METADATA";
  private static final String GEOM_METADATA_VIEW_NAME = "ALL_SDO_GEOM_METADATA";
  private static final String VERSIONED_TABLES_VIEW_NAME = "ALL_WM_VERSIONED_TABLES";

  private NetworkManager()
  {
  }

  private static int readSrid(Connection conn, String owner, String table, String column)
    throws SQLException
  {
    // Returns 0 when the table or column is null, as for a logical network, or when the geometry
    // metadata view cannot be queried, so a missing view is not an error.
    if (table == null || column == null || !NetworkUtility.tableExists(conn, GEOM_METADATA_VIEW_NAME))
      return 0;
    PreparedStatement ps = conn.prepareStatement(
      "SELECT SRID FROM " + GEOM_METADATA_VIEW_NAME +
      " WHERE OWNER = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?");
    try
    {
      ps.setString(1, owner);
      // The owner is bound as given while table and column are upper-cased to match the catalog's
      // upper-case names.
      ps.setString(2, table.toUpperCase());
      ps.setString(3, column.toUpperCase());
      ResultSet rs = ps.executeQuery();
      // No matching row also gives SRID 0.
      return rs.next() ? rs.getInt(1) : 0;
    }
    finally
    {
      ps.close();
    }
  }

  private static boolean isVersioned(Connection conn, String owner, String linkTable)
    throws SQLException
  {
    // When the workspace manager view cannot be queried, the network counts as not versioned.
    if (!NetworkUtility.tableExists(conn, VERSIONED_TABLES_VIEW_NAME))
      return false;
    PreparedStatement ps = conn.prepareStatement(
      "SELECT COUNT(*) FROM " + VERSIONED_TABLES_VIEW_NAME + " WHERE OWNER = ? AND TABLE_NAME = ?");
    try
    {
      ps.setString(1, owner);
      ps.setString(2, linkTable.toUpperCase());
      ResultSet rs = ps.executeQuery();
      // The table counts as versioned when at least one row names this owner and link table.
      return rs.next() && rs.getInt(1) > 0;
    }
    finally
    {
      ps.close();
    }
  }

  private static GeometryMetadata geometryMetadata(Connection conn, String owner, String table,
                                                   String column)
    throws SQLException
  {
    return new GeometryMetadata(owner, table, column, readSrid(conn, owner, table, column));
  }

  /**
   * Reads the metadata of a network from the network metadata view.
   *
   * @throws NetworkDataException if the network is not registered
   */
  public static NetworkMetadata readNetworkMetadata(Connection conn, String networkName)
    throws SQLException, NetworkDataException
  {
    PreparedStatement ps = conn.prepareStatement(
      "SELECT OWNER, NETWORK, LINK_DIRECTION, NODE_TABLE_NAME, NODE_GEOM_COLUMN, NODE_COST_COLUMN," +
      " LINK_TABLE_NAME, LINK_GEOM_COLUMN, LINK_COST_COLUMN, PATH_TABLE_NAME, PATH_GEOM_COLUMN," +
      " PATH_LINK_TABLE_NAME, SUBPATH_TABLE_NAME, SUBPATH_GEOM_COLUMN, PARTITION_TABLE_NAME," +
      " PARTITION_BLOB_TABLE_NAME, COMPONENT_TABLE_NAME, NODE_LEVEL_TABLE_NAME, HISTORY_TABLE_NAME" +
      " FROM " + METADATA_VIEW_NAME + " WHERE NETWORK = ? ORDER BY OWNER");
    String owner;
    String name;
    // Holds the 17 columns after OWNER and NETWORK in select order. c[0] is link direction; c[1]
    // to c[3] are node table, geometry and cost; c[4] to c[6] are the same for links. c[7] to c[9]
    // are path table, geometry and path-link table; c[10] and c[11] are subpath table and
    // geometry. c[12] to c[16] are partition, partition blob, component, node level and history
    // tables.
    String[] c = new String[17];
    try
    {
      // Names are matched in upper case. ORDER BY OWNER makes the alphabetically first owner win
      // when several owners register the same network name.
      ps.setString(1, networkName.toUpperCase());
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new NetworkDataException("Network " + networkName + " not found in " + METADATA_VIEW_NAME);
      owner = rs.getString(1);
      name = rs.getString(2);
      // Column i + 3 fills c[i], skipping OWNER and NETWORK in columns 1 and 2.
      for (int i = 0; i < c.length; i++)
        c[i] = rs.getString(i + 3);
    }
    finally
    {
      // The statement is closed before the user data and SRID lookups run their own queries.
      ps.close();
    }
    UserDataMetadata userDataMetadata;
    try
    {
      userDataMetadata = new UserDataMetadataImpl(conn, owner, name);
    }
    catch (NetworkDataException e)
    {
      // the network has no user data attributes
      userDataMetadata = new UserDataMetadataImpl(name);
    }
    // Any direction other than UNDIRECTED makes the network directed. This includes null, because
    // equalsIgnoreCase(null) is false.
    return new NetworkMetadata(name, owner, !"UNDIRECTED".equalsIgnoreCase(c[0]),
                               isVersioned(conn, owner, c[4]),
                               geometryMetadata(conn, owner, c[1], c[2]),
                               geometryMetadata(conn, owner, c[4], c[5]),
                               geometryMetadata(conn, owner, c[7], c[8]),
                               geometryMetadata(conn, owner, c[10], c[11]),
                               c[3], c[6], c[9], c[12], c[13], c[14], c[15], c[16],
                               userDataMetadata);
  }

  private static Object readFirstColumn(Connection conn, String tableName) throws SQLException
  {
    Statement stmt = conn.createStatement();
    try
    {
      ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName);
      // An empty table gives null, which readNetworkConstraintObject turns into a
      // NetworkDataException.
      return rs.next() ? rs.getObject(1) : null;
    }
    finally
    {
      stmt.close();
    }
  }

  /**
   * Reads the Java object serialized in the first column (a BLOB) of the
   * first row of a table.
   */
  public static Object readJavaObject(Connection conn, String tableName)
    throws SQLException, NetworkDataException, ClassNotFoundException,
           InstantiationException, IllegalAccessException
  {
    Statement stmt = conn.createStatement();
    try
    {
      ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName);
      if (!rs.next())
        throw new NetworkDataException("No Java object in " + tableName);
      // The first column's bytes are read as Java serialization. An unknown class raises
      // ClassNotFoundException to the caller unchanged, while stream failures become
      // NetworkDataException with the cause's message.
      ObjectInputStream in = new ObjectInputStream(rs.getBinaryStream(1));
      try
      {
        return in.readObject();
      }
      finally
      {
        in.close();
      }
    }
    catch (java.io.IOException e)
    {
      throw new NetworkDataException("Cannot read the Java object in " + tableName + ": " + e.getMessage());
    }
    finally
    {
      stmt.close();
    }
  }

  /**
   * Creates an instance of the network constraint class whose name is in
   * the first column of the first row of a table.
   */
  public static Object readNetworkConstraintObject(Connection conn, String tableName)
    throws SQLException, NetworkDataException, ClassNotFoundException,
           InstantiationException, IllegalAccessException
  {
    Object className = readFirstColumn(conn, tableName);
    if (className == null)
      throw new NetworkDataException("No network constraint class in " + tableName);
    // trim drops padding around the stored name. The class must have a no-argument constructor for
    // newInstance to call.
    return Class.forName(className.toString().trim()).newInstance();
  }
}
