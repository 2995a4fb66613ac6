package oracle.spatial.ws;

import java.util.ArrayList;

/**
 * The paths of one published property of a document based feature type: the
 * path (or the alternative paths of a collection), their types, the number of
 * occurrences and, for lists, the separator information (String[] of path
 * name, start index, next index and separator path).
 */
public class PathInfo
{
  /**
   * paths, pathTypes and pathInfoTypes are filled separately; nothing here keeps their lengths
   * equal.
   */
  ArrayList paths = new ArrayList();
  ArrayList pathTypes = new ArrayList();
  ArrayList pathInfoTypes = new ArrayList();
  /**
   * 1 unless setNumOfOccurrences is called.
   */
  int numOfOccurrences = 1;
  /**
   * Null unless set; only lists carry separator info.
   */
  ArrayList pathSepInfo = null;

  public void addPath(Path p)
  {
    paths.add(p);
  }

  public void addPathType(String type)
  {
    pathTypes.add(type);
  }

  public void addPathInfoType(int type)
  {
    pathInfoTypes.add(new Integer(type));
  }

  /** The first path as the metadata stores it; null when there is none. */
  public String getPathContent()
  {
    if (paths.size() == 0)
      return null;
    return ((Path)paths.get(0)).getValue();
  }

  public String getValue()
  {
    return getPathContent();
  }

  /** The i-th of the alternative paths. */
  public String getCollectionPathContent(int i)
  {
    // Unlike getPathContent, this throws IndexOutOfBoundsException when i is not below
    // getCollectionPathContentSize().
    return ((Path)paths.get(i)).getValue();
  }

  public int getCollectionPathContentSize()
  {
    return paths.size();
  }

  /** The type of the first path; null when none was given. */
  public String getPathType()
  {
    if (pathTypes.size() == 0)
      return null;
    return (String)pathTypes.get(0);
  }

  public int getNumOfOccurrences()
  {
    return numOfOccurrences;
  }

  public void setNumOfOccurrences(int n)
  {
    numOfOccurrences = n;
  }

  public ArrayList getPathSepInfo()
  {
    return pathSepInfo;
  }

  public void setPathSepInfo(ArrayList pathSepInfo)
  {
    this.pathSepInfo = pathSepInfo;
  }
}
