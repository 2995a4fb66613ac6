package oracle.spatial.util;

import java.sql.Connection;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;

/**
 * Reads GML 3.1.1 geometries (see {@link GML}, whose static connection and
 * SRS name space it shares), and decides the axis order of coordinates.
 */
public class GML3g extends GML
{
  /**
   * Whether X and Y must be swapped for data of an SRID.
   * @param considerOrdering  0 keep the stored order, 1 swap when the SRID's
   *                          axis order is latitude first (the geographic
   *                          EPSG systems 4000 to 4999), 2 always swap
   * @param conn              not needed for this decision
   * @return 1 to swap, 0 to keep
   */
  public static int reverseAxisOrder(int considerOrdering, int srid, Connection conn) throws DataException, java.sql.SQLException
  {
    switch (considerOrdering) {
    case 0: return 0;
    // The upper bound is exclusive, so SRID 4999 swaps and SRID 5000 keeps its order.
    case 1: return srid >= 4000 && srid < 5000 ? 1 : 0;
    case 2: return 1;
    default: throw new DataException("13034: axis ordering must be 0, 1 or 2, not " + considerOrdering);
    }
  }

  /** The geometry with X and Y of every point swapped. */
  public static JGeometry switchXYOrdinates(JGeometry geom)
  {
    if (geom == null)
      return null;
    double[] p = geom.getPoint();
    int[] ei = geom.getElemInfo();
    double[] o = geom.getOrdinatesArray();
    if (ei == null && p != null) {
      double t = p[0];
      p[0] = p[1];
      p[1] = t;
      return JGeometry.createPoint(p, p.length, geom.getSRID());
    }
    // A dimension below 2 is taken as 2, so each step covers at least one X,Y pair. In 3D,
    // ordinates 0/1, 3/4 and 6/7 are swapped and every Z stays in place.
    int d = geom.getDimensions() >= 2 ? geom.getDimensions() : 2;
    // Each pair is read from o and written into the copy, so no temporary is needed and o stays as
    // it was.
    double[] s = (double[])o.clone();
    // The loop stops before a trailing ordinate that has no partner.
    for (int i = 0; i + 1 < s.length; i += d) {
      s[i] = o[i + 1];
      s[i + 1] = o[i];
    }
    return new JGeometry(geom.getGType(), geom.getSRID(), (int[])ei.clone(), s);
  }
}
