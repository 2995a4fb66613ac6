package oracle.spatial.csw;

import java.util.Hashtable;

/**
 * The result sets of GetRecords requests kept by their requestId: the matched
 * records (ArrayList of XMLDocument), their element set types (ArrayList of
 * String, at the same positions) and the time (GregorianCalendar) after which
 * the entry has expired.
 */
public class CSWResultSetCache
{
  /**
   * All three tables are keyed by the same requestId; every entry needs its counterpart in the
   * other two tables.
   */
  Hashtable resultSetCache = new Hashtable();
  Hashtable resultSetTypeInfoCache = new Hashtable();
  Hashtable resultSetExpiryCache = new Hashtable();

  public Hashtable getResultSetCache()
  {
    return resultSetCache;
  }

  public Hashtable getResultSetTypeInfoCache()
  {
    return resultSetTypeInfoCache;
  }

  public Hashtable getResultSetExpiryCache()
  {
    return resultSetExpiryCache;
  }
}
