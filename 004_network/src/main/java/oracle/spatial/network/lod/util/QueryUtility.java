package oracle.spatial.network.lod.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Prepares statements that select or delete the rows of a list of IDs. The
 * ID list is bound as one SDO_NUMBER_ARRAY at parameter 1, so placeholders in
 * the extra conditions start at 2.
 */
public class QueryUtility
{
  private QueryUtility()
  {
  }

  private static String idCondition(String idColumn)
  {
    // TABLE(?) expands the bound array into rows, so one placeholder serves any number of IDs. An
    // empty array matches no rows.
    return idColumn + " IN (SELECT column_value FROM TABLE(?))";
  }

  private static void bindIds(PreparedStatement stmt, Connection conn, long[] ids)
    throws SQLException
  {
    // Looks up the SDO_NUMBER_ARRAY type on every call; this throws SQLException if the connection
    // cannot see the type.
    ArrayDescriptor ad = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", conn);
    stmt.setArray(1, new ARRAY(ad, conn, ids));
  }

  /**
   * Prepares SELECT columns FROM table alias [, extraTables] WHERE idColumn
   * is in ids [extraConditions].
   *
   * @param extraTables further FROM items, or null
   * @param extraConditions text appended to the WHERE clause (starting with
   *        AND), or null
   */
  public static PreparedStatement prepareIDListStatement(Connection conn, String tableName, String alias,
                                                         String columns, String idColumn, long[] ids,
                                                         String extraTables, String extraConditions)
    throws SQLException
  {
    // Table, alias, column and condition strings go into the SQL text as given; only the IDs are
    // bound.
    String sql = "SELECT " + columns + " FROM " + tableName + " " + alias +
      (extraTables == null ? "" : ", " + extraTables) +
      " WHERE " + idCondition(idColumn) +
      (extraConditions == null ? "" : " " + extraConditions);
    // The caller owns the returned statement and must close it. Any placeholders from 2 on are
    // still unbound.
    PreparedStatement stmt = conn.prepareStatement(sql);
    bindIds(stmt, conn, ids);
    return stmt;
  }

  /**
   * Prepares DELETE FROM table alias WHERE idColumn is in ids
   * [extraConditions]; extraTables is not supported by DELETE and must be
   * null.
   */
  public static PreparedStatement prepareDeleteIDListStatement(Connection conn, String tableName, String alias,
                                                               String idColumn, long[] ids,
                                                               String extraTables, String extraConditions)
    throws SQLException
  {
    String sql = "DELETE FROM " + tableName + " " + alias +
      " WHERE " + idCondition(idColumn) +
      (extraConditions == null ? "" : " " + extraConditions);
    // As with SELECT, the caller closes the statement and binds any parameters from 2 on.
    PreparedStatement stmt = conn.prepareStatement(sql);
    bindIds(stmt, conn, ids);
    return stmt;
  }
}
