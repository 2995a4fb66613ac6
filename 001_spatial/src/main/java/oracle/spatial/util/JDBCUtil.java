package oracle.spatial.util;

import java.sql.Array;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.sql.ARRAY;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 * Casts of JDBC values to the database's object, collection and LOB types,
 * whichever class the driver (or a connection pool wrapping it) hands out.
 */
public class JDBCUtil
{
  /**
   * The value as a STRUCT; null gives null.
   */
  public static STRUCT getOracleSTRUCT(Object o) throws SQLException
  {
    // Null passes through the cast, so a null column value gives null without a separate check.
    if (o == null || o instanceof STRUCT)
      return (STRUCT)o;
    // A Struct of another class, such as one wrapped by a pool, is rebuilt from its SQL type name
    // and attributes.
    if (o instanceof Struct)
      return new STRUCT(((Struct)o).getSQLTypeName(), ((Struct)o).getAttributes());
    throw new SQLException("not an object type value: " + o.getClass().getName());
  }

  /**
   * The value of column col of the current row as a STRUCT.
   */
  public static STRUCT getOracleSTRUCT(ResultSet rs, int col) throws SQLException
  {
    return getOracleSTRUCT(rs.getObject(col));
  }

  /**
   * The value as an ARRAY; null gives null.
   */
  public static ARRAY safeCastARRAY(Object o) throws SQLException
  {
    if (o == null || o instanceof ARRAY)
      return (ARRAY)o;
    // A foreign Array is rebuilt from its base type name and its elements.
    if (o instanceof Array)
      return new ARRAY(((Array)o).getBaseTypeName(), ((Array)o).getArray());
    throw new SQLException("not a collection value: " + o.getClass().getName());
  }

  /**
   * The value of column col of the current row as an ARRAY.
   */
  public static ARRAY safeCastARRAY(ResultSet rs, int col) throws SQLException
  {
    return safeCastARRAY(rs.getObject(col));
  }

  /**
   * The value of column col of the current row as a CLOB.
   */
  public static CLOB safeCastCLOB(ResultSet rs, int col) throws SQLException
  {
    Object o = rs.getObject(col);
    if (o == null || o instanceof CLOB)
      return (CLOB)o;
    // Any other Clob is copied by reading its whole text. JDBC positions start at 1, not 0.
    if (o instanceof Clob)
      return new CLOB(((Clob)o).getSubString(1, (int)((Clob)o).length()));
    // A driver that returns character columns as String is accepted as well.
    if (o instanceof String)
      return new CLOB((String)o);
    throw new SQLException("not a CLOB value: " + o.getClass().getName());
  }
}
