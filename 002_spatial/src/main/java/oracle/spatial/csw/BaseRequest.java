package oracle.spatial.csw;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * What every CSW operation request holds: service and version, the root
 * element's attributes (String[] name, value), the namespace definitions
 * (String[] alias, URL) and the scoped namespace declarations of the request
 * document (Object[] node, path to namespace URL, see CSWProcessor.extractNS).
 */
abstract class BaseRequest
{
  /**
   * All fields stay null until set; the setters keep the reference given, so later changes to a
   * list show through the getters.
   */
  String service = null;
  String version = null;
  ArrayList rootAttrs = null;
  ArrayList nsList = null;
  Hashtable scopedNSList = null;

  public void setService(String service)
  {
    this.service = service;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public void setRootAttrs(ArrayList rootAttrs)
  {
    this.rootAttrs = rootAttrs;
  }

  public ArrayList getRootAttrs()
  {
    return rootAttrs;
  }

  public void setNSList(ArrayList nsList)
  {
    this.nsList = nsList;
  }

  public ArrayList getNSList()
  {
    return nsList;
  }

  public void setScopedNSList(Hashtable scopedNSList)
  {
    this.scopedNSList = scopedNSList;
  }

  public Hashtable getScopedNSList()
  {
    return scopedNSList;
  }
}
