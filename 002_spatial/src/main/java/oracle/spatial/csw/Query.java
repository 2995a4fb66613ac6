package oracle.spatial.csw;

import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheConstants;

import org.w3c.dom.Node;

/**
 * This class holds the information of the csw:Query element of a GetRecords
 * request: the record type names, the element set name or the element names
 * asked for (and the XSL template made from them), the filter of the
 * constraint, the sort order and the index information of the record type.
 */
public class Query extends RecordTypeFilter
{
  /**
   * Fully qualified type names (namespace URL, NS_SEP, name) in request order.
   * Stays null until the first name is added.
   */
  ArrayList typeNames = null;
  String elementSetName = null;
  /**
   * Each of these lists stays null until it is first added to or set, so null means the request
   * did not give it.
   */
  ArrayList elementSetNameTypes = null;
  ArrayList elementNames = null;
  ArrayList elementNameNodes = null;
  String xslTemplate = null;
  String constraintVersion = null;
  /**
   * String[2] of property name and sort order, one per SortProperty.
   */
  ArrayList sortInfo = null;
  /**
   * These three lists are set whole by the caller and are stored as given.
   */
  ArrayList orderPaths = null;
  ArrayList orderVals = null;
  ArrayList orderPathNodes = null;

  public void addTypeName(String nsUrl, String name)
  {
    if (typeNames == null)
      typeNames = new ArrayList();
    // Duplicates are kept, and getTypeName() returns the first name added.
    typeNames.add(nsUrl + CacheConstants.NS_SEP + name);
  }

  public ArrayList getTypeNames()
  {
    return typeNames;
  }

  /**
   * The first type name; null when there is none.
   */
  public String getTypeName()
  {
    // An empty list is treated like a missing one.
    if (typeNames == null || typeNames.size() == 0)
      return null;
    return (String)typeNames.get(0);
  }

  /**
   * Returns null when no names exist. Otherwise an out-of-range i throws
   * IndexOutOfBoundsException.
   */
  public String getTypeName(int i)
  {
    if (typeNames == null || typeNames.size() == 0)
      return null;
    return (String)typeNames.get(i);
  }

  public void setElementSetName(String elementSetName)
  {
    this.elementSetName = elementSetName;
  }

  public String getElementSetName()
  {
    return elementSetName;
  }

  /**
   * The [namespace URL, name] pairs of the ElementSetName typeNames attribute.
   */
  public void setElementSetNameTypes(ArrayList elementSetNameTypes)
  {
    this.elementSetNameTypes = elementSetNameTypes;
  }

  public void addElementName(String elementName)
  {
    // Created on the first add, so getElementNames returns null when the query names no element.
    if (elementNames == null)
      elementNames = new ArrayList();
    elementNames.add(elementName);
  }

  public ArrayList getElementNames()
  {
    return elementNames;
  }

  public void addElementNameNode(Node elementNameNode)
  {
    if (elementNameNodes == null)
      elementNameNodes = new ArrayList();
    elementNameNodes.add(elementNameNode);
  }

  public ArrayList getElementNameNodes()
  {
    return elementNameNodes;
  }

  public void setXSLTemplate(String xslTemplate)
  {
    this.xslTemplate = xslTemplate;
  }

  public String getXSLTemplate()
  {
    return xslTemplate;
  }

  public void setConstraintVersion(String constraintVersion)
  {
    this.constraintVersion = constraintVersion;
  }

  public void addSortInfo(String propertyName, String sortOrder)
  {
    if (sortInfo == null)
      sortInfo = new ArrayList();
    // Pairs keep the order of the request; the sort order text is stored without any check.
    sortInfo.add(new String[] { propertyName, sortOrder });
  }

  public void setOrderPaths(ArrayList orderPaths)
  {
    this.orderPaths = orderPaths;
  }

  public ArrayList getOrderPaths()
  {
    return orderPaths;
  }

  public void setOrderVals(ArrayList orderVals)
  {
    this.orderVals = orderVals;
  }

  public ArrayList getOrderVals()
  {
    return orderVals;
  }

  public void setOrderPathNodes(ArrayList orderPathNodes)
  {
    this.orderPathNodes = orderPathNodes;
  }

  public ArrayList getOrderPathNodes()
  {
    return orderPathNodes;
  }
}
