package oracle.spatial.csw;

import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.ws.WSSpatialCollectionInfo;

import org.w3c.dom.Node;

/**
 * What the csw:Query of a GetRecords request and the Update and Delete
 * operations of a Transaction request hold: the filter of the constraint and
 * the index information of the record type.
 */
abstract class RecordTypeFilter
{
  Node filter = null;
  /**
   * Stays false until it is set.
   */
  boolean indexViewJoin = false;
  ArrayList indexInfo = null;
  /**
   * Created up front, unlike indexInfo, so it is never null; the table is keyed by type name.
   */
  Hashtable<String, WSSpatialCollectionInfo> spatialCollInfo =
    new Hashtable<String, WSSpatialCollectionInfo>();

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
    // Returns null for a type name that has no entry.
    return spatialCollInfo.get(typeName);
  }

  public Hashtable<String, WSSpatialCollectionInfo> getSpatialCollInfo()
  {
    // Returns the live table, not a copy, so changes made through it show in later lookups.
    return spatialCollInfo;
  }
}
