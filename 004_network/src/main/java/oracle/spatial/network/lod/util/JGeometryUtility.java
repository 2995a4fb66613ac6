package oracle.spatial.network.lod.util;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.spatial.geometry.JGeometry;

/**
 * Builds and clips the line string geometries of paths.
 */
public class JGeometryUtility
{
  private JGeometryUtility()
  {
  }

  /**
   * True for a line string (SDO type 2) with a single element.
   */
  public static boolean isLineStringGeometry(JGeometry geometry)
  {
    if (geometry == null || geometry.getType() != JGeometry.GTYPE_CURVE)
      return false;
    int[] elemInfo = geometry.getElemInfo();
    // A single element has exactly one triplet (offset, type, interpretation), and element type 2
    // is a line string. Multi-element curves return false.
    return elemInfo != null && elemInfo.length == 3 && elemInfo[1] == 2;
  }

  private static int dims(JGeometry g)
  {
    int d = g.getDimensions();
    // A dimension below 2 is taken as unknown: use the stored point's length, or 2 when there is
    // no point.
    if (d < 2)
      d = (g.getPoint() != null) ? g.getPoint().length : 2;
    return d;
  }

  private static JGeometry lineString(int dims, int srid, double[] ordinates)
  {
    // The SDO gtype is dims * 1000 + 2, for example 2002 in 2D or 3002 in 3D. Element info {1, 2,
    // 1} is one straight-segment line string starting at ordinate 1.
    return new JGeometry(dims * 1000 + 2, srid, new int[] { 1, 2, 1 }, ordinates);
  }

  /**
   * Joins the points (the first point of each geometry) into a line string;
   * null points are skipped.
   */
  public static JGeometry connectPoints(JGeometry[] points)
  {
    JGeometry first = null;
    ArrayList<double[]> coords = new ArrayList<double[]>();
    for (int i = 0; i < points.length; i++)
    {
      if (points[i] == null)
        continue;
      if (first == null)
        first = points[i];
      // Point geometries contribute their point; other geometries contribute their first vertex.
      coords.add(points[i].getPoint() != null ? points[i].getPoint() : points[i].getFirstPoint());
    }
    // An empty array or all-null points give null, not an empty geometry.
    if (first == null)
      return null;
    // Dimensions and SRID come from the first non-null point. Each point contributes d ordinates;
    // for example, 3 points in 2D give 6 ordinates.
    int d = dims(first);
    double[] ords = new double[coords.size() * d];
    for (int i = 0; i < coords.size(); i++)
      System.arraycopy(coords.get(i), 0, ords, i * d, d);
    return lineString(d, first.getSRID(), ords);
  }

  /**
   * Joins the geometries of the path's nodes, in path order.
   */
  public static JGeometry computePathGeometryFromNodes(long[] nodeIds, HashMap<Long, JGeometry> nodeGeoms)
  {
    JGeometry[] points = new JGeometry[nodeIds.length];
    for (int i = 0; i < nodeIds.length; i++)
      points[i] = nodeGeoms.get(nodeIds[i]);
    return connectPoints(points);
  }

  private static boolean samePoint(double[] a, int ai, double[] b, int bi, int d, double tolerance)
  {
    for (int k = 0; k < d; k++)
      if (Math.abs(a[ai + k] - b[bi + k]) > tolerance)
        return false;
    return true;
  }

  /**
   * Joins the geometries of the path's links, in path order. A link whose
   * geometry does not start where the path has arrived (the start node's
   * point for the first link) is taken in reverse; the joining vertex is
   * kept once.
   */
  public static JGeometry computePathGeometryFromLinks(long[] linkIds, HashMap<Long, JGeometry> linkGeoms,
                                                       JGeometry startNodeGeometry, double tolerance)
  {
    // With no links, the start node's geometry is returned as is, even when it is null.
    if (linkIds == null || linkIds.length == 0)
      return startNodeGeometry;
    JGeometry first = linkGeoms.get(linkIds[0]);
    int d = dims(first);
    double[] current = null;
    // The start point anchors the orientation of the first link.
    if (startNodeGeometry != null)
      current = startNodeGeometry.getPoint() != null ? startNodeGeometry.getPoint() : startNodeGeometry.getFirstPoint();
    ArrayList<Double> out = new ArrayList<Double>();
    for (int i = 0; i < linkIds.length; i++)
    {
      double[] ords = linkGeoms.get(linkIds[i]).getOrdinatesArray();
      int n = ords.length / d;
      boolean reverse;
      if (current != null)
        reverse = !samePoint(ords, 0, current, 0, d, tolerance) &&
          samePoint(ords, (n - 1) * d, current, 0, d, tolerance);
      else if (i + 1 < linkIds.length)
      {
        // No known position yet: orient the first link towards the next one.
        double[] next = linkGeoms.get(linkIds[i + 1]).getOrdinatesArray();
        int m = next.length / d;
        // The first link is reversed when its start touches either end of the next link, so that
        // its end joins that link.
        reverse = samePoint(ords, 0, next, 0, d, tolerance) || samePoint(ords, 0, next, (m - 1) * d, d, tolerance);
      }
      else
        reverse = false;
      for (int p = 0; p < n; p++)
      {
        int src = reverse ? (n - 1 - p) : p;
        // Drops the first vertex of each later link because it repeats the last vertex written.
        // For example, links of 3 and 4 vertices give 6 vertices.
        if (p == 0 && !out.isEmpty())
          continue;
        for (int k = 0; k < d; k++)
          out.add(ords[src * d + k]);
      }
      // The last vertex written becomes the point the next link must start or end at.
      current = new double[d];
      for (int k = 0; k < d; k++)
        current[k] = out.get(out.size() - d + k);
    }
    double[] result = new double[out.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = out.get(i);
    // Dimensions and SRID come from the first link.
    return lineString(d, first.getSRID(), result);
  }

  /**
   * Clips a line string from the point at startRatio along the segment that
   * starts at vertex startIndex to the point at endRatio along the segment
   * that starts at vertex endIndex.
   */
  public static JGeometry clipGeometry(JGeometry geometry, int startIndex, double startRatio,
                                       int endIndex, double endRatio)
  {
    int d = dims(geometry);
    double[] ords = geometry.getOrdinatesArray();
    int n = ords.length / d;
    // An index at or past the last vertex is clamped to the last segment with ratio 1, which is
    // the final vertex. For example, with 5 vertices, index 4 becomes 3 at ratio 1.
    if (startIndex >= n - 1)
    {
      startIndex = n - 2;
      startRatio = 1.0;
    }
    if (endIndex >= n - 1)
    {
      endIndex = n - 2;
      endRatio = 1.0;
    }
    ArrayList<Double> out = new ArrayList<Double>();
    // Start point is vertex + ratio * (next - vertex); for example, segment (0,0)-(10,0) at 0.25
    // gives (2.5,0).
    for (int k = 0; k < d; k++)
      out.add(ords[startIndex * d + k] + startRatio * (ords[(startIndex + 1) * d + k] - ords[startIndex * d + k]));
    // Vertices after the start segment, up to the first vertex of the end segment, are copied
    // unchanged.
    for (int v = startIndex + 1; v <= endIndex; v++)
      for (int k = 0; k < d; k++)
        out.add(ords[v * d + k]);
    for (int k = 0; k < d; k++)
      out.add(ords[endIndex * d + k] + endRatio * (ords[(endIndex + 1) * d + k] - ords[endIndex * d + k]));
    double[] result = new double[out.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = out.get(i);
    return lineString(d, geometry.getSRID(), result);
  }
}
