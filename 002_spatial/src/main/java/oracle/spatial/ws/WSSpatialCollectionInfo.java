package oracle.spatial.ws;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * How the property paths of one request match the spatial collections of a
 * feature (or record) type. Each collection index (fci) the request uses is
 * joined as the collection table USER.WFS_FT_typeId_CLfci$ (CSW:
 * USER.CSW_RT_typeId_CLfci$) under the alias t_typeId_clfci.
 */
public class WSSpatialCollectionInfo
{
  String typeName = null;
  String userName = null;
  /**
   * Used in both table names and aliases; 0 until setTypeId.
   */
  int typeId;
  // expanded property path -> String[] of matching collection indexes
  Hashtable expandedPathToUFCI = new Hashtable();
  // "path:fci" -> "1" for paths matching the collection path exactly
  Hashtable exactMatchPathMap = new Hashtable();
  // "path:fci" -> ArrayList of LIKE patterns of the collection paths
  Hashtable likeMatchPathMap = new Hashtable();
  // collection indexes used -> "1"
  Hashtable<String, String> collIndexList = new Hashtable<String, String>();

  public void setTypeName(String typeName) { this.typeName = typeName; }
  public void setUserName(String userName) { this.userName = userName; }
  public void setTypeId(int typeId) { this.typeId = typeId; }
  public int getTypeId() { return typeId; }
  public Hashtable getExpandedPathToUFCI() { return expandedPathToUFCI; }
  public Hashtable getExactMatchPathMap() { return exactMatchPathMap; }
  public Hashtable getLikeMatchPathMap() { return likeMatchPathMap; }
  public Hashtable<String, String> getCollIndexList() { return collIndexList; }

  /**
   * The collection tables of the WFS feature type for a FROM clause, e.g.
   * "SCOTT.WFS_FT_3_CL0$ t_3_cl0, SCOTT.WFS_FT_3_CL1$ t_3_cl1".
   */
  public String generateFromClauseSegment()
  {
    return fromClause("WFS_FT_");
  }

  /** The same for the collection tables of a CSW record type. */
  public String generateCSWFromClauseSegment()
  {
    return fromClause("CSW_RT_");
  }

  private String fromClause(String prefix)
  {
    // Leading and trailing spaces let the segment sit between other clause text without joining
    // words.
    StringBuffer sb = new StringBuffer(" ");
    // Hashtable keys come in no set order, so the tables may be listed in any order. An empty list
    // yields just two spaces.
    Enumeration fcienum = collIndexList.keys();
    boolean first = true;
    while (fcienum.hasMoreElements())
    {
      String fci = (String)fcienum.nextElement();
      if (!first)
        sb.append(", ");
      first = false;
      // userName goes in as given; a null one becomes the text "null".
      sb.append(userName + "." + prefix + typeId + "_CL" + fci + "$ t_" +
                typeId + "_cl" + fci);
    }
    sb.append(" ");
    return sb.toString();
  }
}
