package oracle.spatial.csw;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A parsed CSW request: the operation request object and its type code
 * (GetRecords 1, GetRecordById 2, GetCapabilities 3, DescribeRecord 4,
 * GetDomain 5, Transaction 6, Harvest 7), the caches it runs against and the
 * base URIs the service is advertised at.
 */
public class CSWRequest
{
  /**
   * Stays 0 until setType is called; the codes are those listed on the class.
   */
  int type = 0;
  /**
   * Once set, this must be a BaseRequest, because the namespace getters cast it and would throw
   * ClassCastException otherwise.
   */
  Object request = null;
  CSWCacheManager cswCacheManager = null;
  CSWResultSetCache cswResultSetCache = null;
  /**
   * The GET and POST base URIs are kept apart because the service may be published at different
   * addresses for each.
   */
  String getBaseURI = null;
  String postBaseURI = null;

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }

  public void setRequest(Object request)
  {
    this.request = request;
  }

  public Object getRequest()
  {
    return request;
  }

  public void setCSWCacheManager(CSWCacheManager cswCacheManager)
  {
    this.cswCacheManager = cswCacheManager;
  }

  public CSWCacheManager getCSWCacheManager()
  {
    return cswCacheManager;
  }

  public void setCSWResultSetCache(CSWResultSetCache cswResultSetCache)
  {
    this.cswResultSetCache = cswResultSetCache;
  }

  public CSWResultSetCache getCSWResultSetCache()
  {
    return cswResultSetCache;
  }

  public void setGetBaseURI(String getBaseURI)
  {
    this.getBaseURI = getBaseURI;
  }

  public String getGetBaseURI()
  {
    return getBaseURI;
  }

  public void setPostBaseURI(String postBaseURI)
  {
    this.postBaseURI = postBaseURI;
  }

  public String getPostBaseURI()
  {
    return postBaseURI;
  }

  /**
   * The namespace definitions of the operation request; null before one is set.
   */
  public ArrayList getNSList()
  {
    if (request == null)
      return null;
    return ((BaseRequest)request).getNSList();
  }

  /**
   * The scoped namespace declarations of the operation request; null before one is set.
   */
  public Hashtable getScopedNSList()
  {
    if (request == null)
      return null;
    return ((BaseRequest)request).getScopedNSList();
  }
}
