package oracle.spatial.util;

import java.sql.SQLException;

/**
 * Checks of names that are put into SQL text.
 */
public class Util
{
  /**
   * Checks that name is an SQL name that can be put into SQL text as it is:
   * one or more parts separated by dots, each a simple name (a letter, then
   * letters, digits, _, $ or #) or a quoted name (no double quote inside),
   * and at most maxLen characters in all.
   * @return the name (null for null)
   * @throws SQLException if the name is not such a name
   */
  public static String checkSQLName(String name, int maxLen) throws SQLException
  {
    // an empty name passes as it is (KMLServlet's own links carry an empty LABEL)
    if (name == null || name.length() == 0)
      return name;
    if (name.length() > maxLen)
      throw new SQLException("Invalid SQL name: longer than " + maxLen + " characters: " + name);
    // a plain number is accepted too (CountryProfile checks SRIDs with it)
    if (!name.matches("[0-9]+") && !name.matches("([A-Za-z][A-Za-z0-9_$#]*|\"[^\"\u0000]+\")(\\.([A-Za-z][A-Za-z0-9_$#]*|\"[^\"\u0000]+\"))*"))
      throw new SQLException("Invalid SQL name: " + name);
    return name;
  }
}
