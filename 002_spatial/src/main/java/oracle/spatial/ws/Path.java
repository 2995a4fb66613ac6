package oracle.spatial.ws;

import java.util.ArrayList;

import oracle.spatial.ws.cache.CacheConstants;

/**
 * A path from the root element of a feature type instance to one of its
 * elements, as a list of PathElements.
 */
public class Path
{
  ArrayList elements = new ArrayList();

  public void add(PathElement pe)
  {
    elements.add(pe);
  }

  /**
   * The steps joined by SPATIALPATHELEMSEP, the form the WFS metadata keeps
   * paths in.
   */
  public String getValue()
  {
    // For example, steps a and b give "a" + SPATIALPATHELEMSEP + "b"; there is no separator at
    // either end, and an empty path gives "".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < elements.size(); i++)
    {
      if (i > 0)
        sb.append(CacheConstants.SPATIALPATHELEMSEP);
      sb.append(elements.get(i).toString());
    }
    return sb.toString();
  }

  public String getPathContent()
  {
    return getValue();
  }

  public String toString()
  {
    return getValue();
  }
}
