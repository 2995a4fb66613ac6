package oracle.spatial.csw;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.ws.WSSpatialCollectionInfo;

import org.w3c.dom.Node;

/**
 * A csw:Delete operation of a Transaction request: the record type (namespace
 * URL, NS_SEP, name), the filter of its constraint and the index information
 * of the record type.
 */
public class DeleteRequest
{
  String handle = null;
  String typeName = null;
  Node filter = null;
  boolean indexViewJoin = false;
  ArrayList indexInfo = null;
  Hashtable<String, WSSpatialCollectionInfo> spatialCollInfo =
    new Hashtable<String, WSSpatialCollectionInfo>();

  public void setHandle(String handle)
  {
    this.handle = handle;
  }

  public String getHandle()
  {
    return handle;
  }

  public void setTypeName(String typeName)
  {
    this.typeName = typeName;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public void setFilter(Node filter)
  {
    this.filter = filter;
  }

  public Node getFilter()
  {
    return filter;
  }

  public void setIndexViewJoin(boolean indexViewJoin)
  {
    this.indexViewJoin = indexViewJoin;
  }

  public boolean getIndexViewJoin()
  {
    return indexViewJoin;
  }

  public void setIndexInfo(ArrayList indexInfo)
  {
    this.indexInfo = indexInfo;
  }

  public ArrayList getIndexInfo()
  {
    return indexInfo;
  }

  /**
   * A second entry for the same type name replaces the first.
   */
  public void setSpatialCollInfo(String typeName, WSSpatialCollectionInfo info)
  {
    spatialCollInfo.put(typeName, info);
  }

  public WSSpatialCollectionInfo getSpatialCollInfo(String typeName)
  {
    return spatialCollInfo.get(typeName);
  }

  public Hashtable<String, WSSpatialCollectionInfo> getSpatialCollInfo()
  {
    return spatialCollInfo;
  }
}
