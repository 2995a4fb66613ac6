package oracle.spatial.ws;

import java.util.ArrayList;

/**
 * The spatial collections of a document based feature type: for each one its
 * paths (PathInfo) and the geometry metadata of its collection table.
 */
public class CollectionPathInfo
{
  /**
   * Parallel lists: index i of pathInfos and of geomMetaInfos belong to the same collection, and
   * addPathInfo keeps both the same length.
   */
  ArrayList pathInfos = new ArrayList();
  ArrayList geomMetaInfos = new ArrayList();

  public void addPathInfo(PathInfo pi, GeomMetaInfo gmi)
  {
    pathInfos.add(pi);
    geomMetaInfos.add(gmi);
  }

  public PathInfo getPathInfo(int i)
  {
    return (PathInfo)pathInfos.get(i);
  }

  public GeomMetaInfo getGeomMetaInfo(int i)
  {
    return (GeomMetaInfo)geomMetaInfos.get(i);
  }

  public ArrayList getPathInfos()
  {
    return pathInfos;
  }
}
