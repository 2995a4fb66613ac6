package oracle.spatial.csw;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.ws.cache.CacheConstants;

import org.w3c.dom.Node;

/**
 * A csw:Update operation of a Transaction request: either a whole new record
 * (the update object) or record properties (Object[] of the property path and
 * its value node, with the csw:Name nodes), and the filter of its constraint.
 */
public class UpdateRequest extends RecordTypeFilter
{
  String handle = null;
  Node updateObject = null;
  ArrayList recordProperties = null;
  ArrayList propertyNodes = null;

  public void setHandle(String handle)
  {
    this.handle = handle;
  }

  public String getHandle()
  {
    return handle;
  }

  public void setUpdateObject(Node updateObject)
  {
    this.updateObject = updateObject;
  }

  public Node getUpdateObject()
  {
    return updateObject;
  }

  public void addRecordProperty(Object[] recordProperty)
  {
    // Created on the first add, so getRecordProperties returns null until a property is added, as
    // for an update that carries a whole record.
    if (recordProperties == null)
      recordProperties = new ArrayList();
    recordProperties.add(recordProperty);
  }

  public ArrayList getRecordProperties()
  {
    return recordProperties;
  }

  public void addPropertyNode(Node propertyNode)
  {
    if (propertyNodes == null)
      propertyNodes = new ArrayList();
    propertyNodes.add(propertyNode);
  }

  /**
   * Throws NullPointerException if no property node has been added.
   */
  public Node getPropertyNode(int i)
  {
    return (Node)propertyNodes.get(i);
  }

  /**
   * The record type (namespace URL, NS_SEP, name) of a record property path,
   * from its first step. The step's prefix is resolved through the scoped
   * namespace declarations in scope at the last property name node added; an
   * unprefixed step has the namespace CSWConstants.NULL.
   */
  public String getTypeName(Hashtable scopedNSList, String propertyPath)
  {
    String ns = CSWConstants.NULL;
    String prefix = CSWProcessor.getFirstElemNsAlias(propertyPath);
    // A prefix is resolved at the most recently added property node, so at least one property node
    // must be added before a prefixed path is passed.
    if (prefix != null)
      ns = CSWProcessor.resolveNSValue(scopedNSList,
        (Node)propertyNodes.get(propertyNodes.size() - 1), "xmlns:" + prefix);
    return ns + CacheConstants.NS_SEP + CSWProcessor.getFirstElemName(propertyPath);
  }
}
