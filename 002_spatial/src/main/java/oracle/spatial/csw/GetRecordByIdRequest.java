package oracle.spatial.csw;

import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * A csw:GetRecordById request: the record id, the element set name and the
 * record types of its typeNames attribute.
 */
public class GetRecordByIdRequest extends BaseRequest
{
  /**
   * Each of these stays null unless the request or the caller sets it.
   */
  String id = null;
  String elementSetName = null;
  String xslTemplate = null;
  /**
   * Fully qualified type names (namespace URL, NS_SEP, name); null until the
   * first one is added.
   */
  ArrayList typeNames = null;

  public void setId(String id)
  {
    this.id = id;
  }

  public String getId()
  {
    return id;
  }

  public void setElementSetName(String elementSetName)
  {
    this.elementSetName = elementSetName;
  }

  public String getElementSetName()
  {
    return elementSetName;
  }

  public void setXSLTemplate(String xslTemplate)
  {
    this.xslTemplate = xslTemplate;
  }

  public String getXSLTemplate()
  {
    return xslTemplate;
  }

  public void addTypeName(String nsUrl, String name)
  {
    // Created on the first add, so getTypeNames returns null, not an empty list, when the request
    // names no type.
    if (typeNames == null)
      typeNames = new ArrayList();
    typeNames.add(nsUrl + CacheConstants.NS_SEP + name);
  }

  public ArrayList getTypeNames()
  {
    return typeNames;
  }
}
