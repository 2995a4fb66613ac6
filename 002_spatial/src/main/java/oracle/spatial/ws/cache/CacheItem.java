package oracle.spatial.ws.cache;

import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSRequest;
import oracle.sql.Datum;

/**
 * One cached or bound value: its content and its type, a java.sql.Types code
 * or one of CacheConstants.SPATIAL_TYPE and CacheConstants.XML_TYPE. The type
 * tells how the content is bound to a statement (CacheManager.bindInputParams).
 */
public class CacheItem
{
  static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheItem");

  Object content = null;
  /**
   * Stays 0 (java.sql.Types.NULL) until setType is called.
   */
  int type;
  /**
   * Stays null for items made with the no-argument constructor.
   */
  WFSRequest request = null;

  public CacheItem()
  {
  }

  /**
   * A value read for the given request.
   */
  public CacheItem(WFSRequest request)
  {
    this.request = request;
  }

  public void setContent(Object content)
  {
    this.content = content;
  }

  public Object getContent()
  {
    return this.content;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return this.type;
  }

  /**
   * True when there is no content.
   */
  public boolean isEmpty()
  {
    return this.content == null;
  }

  /**
   * The content as text: a database value (NUMBER, CHAR, ROWID ...) by its
   * string value, anything else by toString; null when there is no content.
   */
  public String strVal()
  {
    if (this.content == null)
      return null;
    // Text is returned unchanged, with no conversion.
    if (this.content instanceof String)
      return (String)this.content;
    try
    {
      // stringValue can throw. The failure is only logged and the content's toString is returned
      // instead, so callers always get text.
      if (this.content instanceof Datum)
        return ((Datum)this.content).stringValue();
    }
    catch (java.sql.SQLException e)
    {
      logger.error(e);
    }
    return this.content.toString();
  }

  public String toString()
  {
    // Returns null for an empty item, so string concatenation shows "null".
    return strVal();
  }
}
