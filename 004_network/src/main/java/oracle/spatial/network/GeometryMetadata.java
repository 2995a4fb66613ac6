package oracle.spatial.network;

/**
 * Where the elements of one kind (nodes, links, paths or sub-paths) of a
 * network are stored: owner, table, geometry column and SRID.
 */
public class GeometryMetadata
{
  private String owner;
  private String tableName;
  private String columnName;
  private int srid;

  /**
   * NetworkManager passes SRID 0 when the geometry metadata has no entry. Table and column may be
   * null.
   */
  public GeometryMetadata(String owner, String tableName, String columnName, int srid)
  {
    this.owner = owner;
    this.tableName = tableName;
    this.columnName = columnName;
    this.srid = srid;
  }

  /**
   * Returns the table name, qualified by its owner when withOwner is set and
   * the owner is known; null if there is no table.
   */
  public String getTableName(boolean withOwner)
  {
    if (tableName == null)
      return null;
    // Example: owner NET and table LINKS give "NET.LINKS" with withOwner set, and "LINKS" without
    // it.
    return (withOwner && owner != null) ? owner + "." + tableName : tableName;
  }

  /**
   * Returns the geometry column, null for a logical network.
   */
  public String getColumnName()
  {
    return columnName;
  }

  public int getSrid()
  {
    return srid;
  }
}
