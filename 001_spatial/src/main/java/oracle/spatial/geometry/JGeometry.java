package oracle.spatial.geometry;

import java.io.Serializable;

import java.math.BigDecimal;

import java.sql.Connection;
import java.sql.SQLException;

import java.util.ArrayList;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.AffineTransformation;
import org.locationtech.jts.operation.buffer.BufferParameters;

/**
 * A geometry in the form of the database's SDO_GEOMETRY object type: a
 * geometry type code (gtype, DLTT: D dimensions, L measure dimension, TT
 * type), an SRID, an optional point (x, y, z) and the element information
 * and ordinate arrays.
 * <p>
 * Element information is a list of triplets (starting offset in the ordinate
 * array, 1-based; element type; interpretation): etype 1 points, 2 line
 * (interpretation 1 straight, 2 arcs), 1003/2003 exterior/interior ring
 * (1 straight, 2 arcs, 3 rectangle, 4 circle), 4 and 1005/2005 compound
 * line/ring (interpretation = number of sub-elements), 1006/2006 surface
 * (number of polygons), 1007/2007 solid (3 = box), 1008 composite solid
 * (number of solids).
 * <p>
 * Conversions to and from oracle.sql.STRUCT are done by {@link #load} and
 * {@link #store}; 2D geometry work (buffer, simplification) hands on to JTS.
 */
public class JGeometry implements Cloneable, Serializable
{
  private static final long serialVersionUID = 1L;

  public static final int GTYPE_UNKNOWN      = 0;
  public static final int GTYPE_POINT        = 1;
  public static final int GTYPE_CURVE        = 2;
  public static final int GTYPE_POLYGON      = 3;
  public static final int GTYPE_COLLECTION   = 4;
  public static final int GTYPE_MULTIPOINT   = 5;
  public static final int GTYPE_MULTICURVE   = 6;
  public static final int GTYPE_MULTIPOLYGON = 7;
  public static final int GTYPE_SOLID        = 8;
  public static final int GTYPE_MULTISOLID   = 9;

  static final String GEOM_TYPE  = "MDSYS.SDO_GEOMETRY";
  static final String POINT_TYPE = "MDSYS.SDO_POINT_TYPE";
  static final String ELEM_TYPE  = "MDSYS.SDO_ELEM_INFO_ARRAY";
  static final String ORDS_TYPE  = "MDSYS.SDO_ORDINATE_ARRAY";

  /** Arcs and circles are cut into segments of at most this angle (radians). */
  static final double ARC_STEP = Math.PI / 32;

  protected int gtype;
  protected int srid;
  protected double[] point;     // x, y[, z] of the SDO_POINT, or null
  protected int[] elemInfo;
  protected double[] ordinates;

  /**
   * Creates a geometry from its element information and ordinates.
   * @param gtype    full type code (e.g. 2003) or the plain type (e.g. 3)
   * @param srid     the SRID, 0 for none
   */
  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    this.gtype = gtype;
    this.srid = srid;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /**
   * Creates a point held in the point slot; a NaN z gives a 2D point.
   */
  public JGeometry(double x, double y, double z, int srid)
  {
    this.srid = srid;
    if (Double.isNaN(z)) {
      gtype = 2001;
      point = new double[] { x, y };
    } else {
      gtype = 3001;
      point = new double[] { x, y, z };
    }
  }

  /**
   * Creates an axis aligned rectangle (optimized polygon, interpretation 3).
   */
  public JGeometry(double minX, double minY, double maxX, double maxY, int srid)
  {
    this(2003, srid, new int[] { 1, 1003, 3 },
         new double[] { minX, minY, maxX, maxY });
  }

  /**
   * Creates a point geometry of dim dimensions from coords.
   */
  public static JGeometry createPoint(double[] coords, int dim, int srid)
  {
    // The dimension goes in the thousands digit, so dim 3 gives gtype 3001.
    JGeometry g = new JGeometry(dim * 1000 + 1, srid, null, null);
    g.point = new double[dim];
    System.arraycopy(coords, 0, g.point, 0, dim);
    return g;
  }

  // ---------------------------------------------------------------- access

  /** The geometry type: 1 point ... 9 multi-solid. */
  public int getType()
  {
    // The last two digits give the type for a full code and for a plain one alike: 2003 and 3 both
    // give 3.
    return gtype % 100;
  }

  /** The full type code as given (DLTT). */
  public int getGType()
  {
    return gtype;
  }

  /** The number of dimensions given by the type code, 0 when the code has none. */
  public int getDimensions()
  {
    return gtype / 1000;
  }

  /** The dimensions used to read the ordinates (2 when the type code has none). */
  int dims()
  {
    // A plain type code (below 1000) has no dimension digit, so the dimension is taken from the
    // point slot, or else 2.
    int d = gtype / 1000;
    if (d >= 2)
      return d;
    if (point != null)
      return point.length;
    return 2;
  }

  public boolean isLRSGeometry()
  {
    // The hundreds digit is the measure dimension: 3302 gives 3, and 2003 gives 0.
    return (gtype / 100) % 10 != 0;
  }

  public int getSRID()
  {
    return srid;
  }

  public void setSRID(int srid)
  {
    this.srid = srid;
  }

  public int[] getElemInfo()
  {
    return elemInfo;
  }

  public double[] getOrdinatesArray()
  {
    return ordinates;
  }

  /**
   * The point of a point geometry: the point slot, or else the single point
   * held in the ordinates; null for other geometries.
   */
  public double[] getPoint()
  {
    if (point != null)
      return (double[])point.clone();
    // A point may instead be stored as exactly one point in the ordinates.
    if (getType() == GTYPE_POINT && ordinates != null && ordinates.length == dims()) {
      return (double[])ordinates.clone();
    }
    return null;
  }

  public int getNumPoints()
  {
    if (ordinates == null)
      return point == null ? 0 : 1;
    return ordinates.length / dims();
  }

  public double[] getFirstPoint()
  {
    if (ordinates == null)
      return getPoint();
    double[] p = new double[dims()];
    System.arraycopy(ordinates, 0, p, 0, p.length);
    return p;
  }

  public double[] getLastPoint()
  {
    if (ordinates == null)
      return getPoint();
    double[] p = new double[dims()];
    System.arraycopy(ordinates, ordinates.length - p.length, p, 0, p.length);
    return p;
  }

  /**
   * The minimum bounding rectangle: all minimums followed by all maximums,
   * e.g. {minx, miny, maxx, maxy} in 2D. Arcs are bounded by their vertices.
   */
  public double[] getMBR()
  {
    int d = dims();
    double[] mbr = new double[2 * d];
    for (int i = 0; i < d; i++) {
      mbr[i] = Double.POSITIVE_INFINITY;
      mbr[d + i] = Double.NEGATIVE_INFINITY;
    }
    double[] ords = ordinates != null ? ordinates : point;
    if (ords == null)
      return null;
    // A trailing partial point is ignored.
    for (int j = 0; j + d <= ords.length; j += d)
      for (int i = 0; i < d; i++) {
        mbr[i] = Math.min(mbr[i], ords[j + i]);
        mbr[d + i] = Math.max(mbr[d + i], ords[j + i]);
      }
    return mbr;
  }

  public String toString()
  {
    return "JGeometry (gtype=" + gtype + ", dim=" + dims() + ", srid=" + srid + ")";
  }

  /** All values of the geometry: type, SRID, point, element information and ordinates. */
  public String toStringFull()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("JGeometry (gtype=").append(gtype).append(", dim=").append(dims())
      .append(", srid=").append(srid);
    if (point != null) {
      sb.append(", Point=(");
      for (int i = 0; i < point.length; i++)
        sb.append(i > 0 ? "," : "").append(point[i]);
      sb.append(')');
    }
    if (elemInfo != null) {
      sb.append(",\n ElemInfo(");
      for (int i = 0; i < elemInfo.length; i++)
        sb.append(i > 0 ? "," : "").append(elemInfo[i]);
      sb.append(')');
    }
    if (ordinates != null) {
      sb.append(",\n Ordinates(");
      for (int i = 0; i < ordinates.length; i++)
        sb.append(i > 0 ? "," : "").append(ordinates[i]);
      sb.append(')');
    }
    return sb.append(')').toString();
  }

  // -------------------------------------------------------- STRUCT in/out

  /**
   * Converts an SDO_GEOMETRY STRUCT to a JGeometry; null gives null.
   */
  public static JGeometry load(STRUCT st) throws SQLException
  {
    if (st == null)
      return null;
    Object[] a = st.getAttributes();
    // The attributes are in SDO_GEOMETRY order: gtype, srid, point, element information,
    // ordinates.
    if (a.length < 5 || a[0] == null)
      throw new SQLException("not an SDO_GEOMETRY object: " + st.getSQLTypeName());
    JGeometry g = new JGeometry(((Number)a[0]).intValue(),
                                a[1] == null ? 0 : ((Number)a[1]).intValue(),
                                a[3] == null ? null : ((ARRAY)a[3]).getIntArray(),
                                a[4] == null ? null : ((ARRAY)a[4]).getDoubleArray());
    if (a[2] != null) {
      Object[] p = ((STRUCT)a[2]).getAttributes();
      // A point with a null x or y is treated as having no point.
      if (p[0] != null && p[1] != null) {
        boolean hasZ = p.length > 2 && p[2] != null;
        g.point = hasZ ? new double[3] : new double[2];
        for (int i = 0; i < g.point.length; i++)
          g.point[i] = ((Number)p[i]).doubleValue();
      }
    }
    return g;
  }

  /**
   * The type descriptors used to store geometries through a connection:
   * SDO_GEOMETRY, SDO_POINT_TYPE, SDO_ELEM_INFO_ARRAY, SDO_ORDINATE_ARRAY.
   */
  public static Object[] getOracleDescriptors(Connection conn) throws SQLException
  {
    return new Object[] {
      StructDescriptor.createDescriptor(GEOM_TYPE, conn),
      StructDescriptor.createDescriptor(POINT_TYPE, conn),
      ArrayDescriptor.createDescriptor(ELEM_TYPE, conn),
      ArrayDescriptor.createDescriptor(ORDS_TYPE, conn) };
  }

  /**
   * Converts a JGeometry to an SDO_GEOMETRY STRUCT; null gives null.
   */
  public static STRUCT store(JGeometry geom, Connection conn) throws SQLException
  {
    if (geom == null)
      return null;
    return store(geom, conn, getOracleDescriptors(conn));
  }

  /**
   * Converts a JGeometry to an SDO_GEOMETRY STRUCT with descriptors from
   * {@link #getOracleDescriptors}.
   */
  public static STRUCT store(JGeometry geom, Connection conn, Object[] descriptors)
    throws SQLException
  {
    if (geom == null)
      return null;
    STRUCT pt = null;
    if (geom.point != null) {
      Object[] p = new Object[3];
      for (int i = 0; i < geom.point.length && i < 3; i++)
        if (!Double.isNaN(geom.point[i]))
          p[i] = BigDecimal.valueOf(geom.point[i]);
      pt = new STRUCT((StructDescriptor)descriptors[1], conn, p);
    }
    // a J3D_Geometry given only its plain type is three-dimensional
    int gtype = geom.gtype < 1000 && geom instanceof J3D_Geometry ? 3000 + geom.gtype : geom.gtype;
    Object[] attrs = new Object[] {
      BigDecimal.valueOf(gtype),
      geom.srid == 0 ? null : BigDecimal.valueOf(geom.srid),
      pt,
      geom.elemInfo == null ? null : new ARRAY((ArrayDescriptor)descriptors[2], conn, geom.elemInfo),
      geom.ordinates == null ? null : new ARRAY((ArrayDescriptor)descriptors[3], conn, geom.ordinates) };
    return new STRUCT((StructDescriptor)descriptors[0], conn, attrs);
  }

  // ------------------------------------------------------------- elements

  static int etype(int[] ei, int t)
  {
    return ei[3 * t + 1];
  }

  /**
   * The triplet index just past the element starting at triplet t, that is
   * past all its sub-elements (compounds, surfaces, solids).
   */
  static int elementEnd(int[] ei, int t)
  {
    int n = ei.length / 3;
    int et = ei[3 * t + 1], interp = ei[3 * t + 2];
    int j;
    switch (et) {
    case 4: case 1005: case 2005:
      // For a compound the interpretation is the number of sub-elements; the cap keeps a count
      // that is too large inside the array.
      return Math.min(n, t + 1 + interp);
    case 1006: case 2006:
      j = t + 1;
      for (int k = 0; k < interp && j < n; k++) {
        j = elementEnd(ei, j);
        // A polygon of an outer surface may be followed by its interior rings. These belong to the
        // surface and are skipped with it.
        if (et == 1006)
          while (j < n && (etype(ei, j) == 2003 || etype(ei, j) == 2005))
            j = elementEnd(ei, j);
      }
      return j;
    case 1007: case 2007:
      // A box solid (interpretation 3) is a single triplet with no sub-elements.
      if (interp == 3)
        return t + 1;
      j = t + 1;
      while (j < n && (etype(ei, j) == 1006 || etype(ei, j) == 2006))
        j = elementEnd(ei, j);
      return j;
    case 1008:
      j = t + 1;
      for (int k = 0; k < interp && j < n; k++)
        j = elementEnd(ei, j);
      return j;
    default:
      return t + 1;
    }
  }

  /** Like elementEnd, but a polygon also takes the interior rings that follow it. */
  static int topElementEnd(int[] ei, int t)
  {
    int n = ei.length / 3;
    int et = etype(ei, t);
    int j = elementEnd(ei, t);
    // Interior rings are not counted in an exterior ring's interpretation; they belong to the
    // polygon only by following it.
    if (et == 1003 || et == 1005)
      while (j < n && (etype(ei, j) == 2003 || etype(ei, j) == 2005))
        j = elementEnd(ei, j);
    return j;
  }

  /** The plain geometry type of an element with the given first etype. */
  static int typeOfEtype(int et, int interp)
  {
    switch (et % 1000) {
    // A point triplet with interpretation above 1 holds that many points, which makes a
    // multipoint.
    case 1: return interp > 1 ? GTYPE_MULTIPOINT : GTYPE_POINT;
    case 2: case 4: return GTYPE_CURVE;
    case 3: case 5: case 6: return GTYPE_POLYGON;
    case 7: case 8: return GTYPE_SOLID;
    default: return GTYPE_UNKNOWN;
    }
  }

  /**
   * The geometry made of triplets [t, end) with their ordinates; the element
   * information is rebased to start at ordinate 1.
   */
  JGeometry subGeometry(int t, int end, int type)
  {
    int n = elemInfo.length / 3;
    // Offsets are 1-based; from is the 0-based index of the first ordinate. Subtracting it rebases
    // the offsets, so offset 13 with from = 12 becomes 1.
    int from = elemInfo[3 * t] - 1;
    // The last element runs to the end of the ordinates.
    int to = end < n ? elemInfo[3 * end] - 1 : ordinates.length;
    int[] ei = new int[3 * (end - t)];
    for (int k = 0; k < ei.length; k++)
      ei[k] = elemInfo[3 * t + k];
    for (int k = 0; k < ei.length; k += 3)
      ei[k] -= from;
    double[] o = new double[to - from];
    System.arraycopy(ordinates, from, o, 0, o.length);
    return newGeometry(dims() * 1000 + type, srid, ei, o);
  }

  /** The number of ordinates of the element at triplet t as stored. */
  int elementOrdinates(int t)
  {
    int n = elemInfo.length / 3;
    int to = t + 1 < n ? elemInfo[3 * (t + 1)] - 1 : ordinates.length;
    return to - (elemInfo[3 * t] - 1);
  }

  /** Creates a geometry of this class (J3D_Geometry overrides). */
  JGeometry newGeometry(int gtype, int srid, int[] ei, double[] ords)
  {
    return new JGeometry(gtype, srid, ei, ords);
  }

  /**
   * The elements of this geometry: each point, line, polygon (with its
   * interior rings), surface or solid at the top level.
   */
  public JGeometry[] getElements()
  {
    ArrayList l = new ArrayList();
    if (elemInfo == null || ordinates == null) {
      l.add(this);
    } else {
      int n = elemInfo.length / 3, d = dims();
      for (int t = 0; t < n; ) {
        int end = topElementEnd(elemInfo, t);
        int et = etype(elemInfo, t);
        if (et == 1) {
          JGeometry pts = subGeometry(t, end, GTYPE_POINT);
          // A point cluster is split into one single-point geometry per point, each with element
          // information {1, 1, 1}.
          for (int k = 0; k + d <= pts.ordinates.length; k += d) {
            double[] o = new double[d];
            System.arraycopy(pts.ordinates, k, o, 0, d);
            l.add(newGeometry(d * 1000 + 1, srid, new int[] { 1, 1, 1 }, o));
          }
        } else if (et != 0) {
          l.add(subGeometry(t, end, typeOfEtype(et, elemInfo[3 * t + 2])));
        }
        t = end;
      }
    }
    return (JGeometry[])l.toArray(new JGeometry[l.size()]);
  }

  // ------------------------------------------------------- linear points

  /**
   * The vertices of the element starting at triplet t as a flat array of d
   * ordinates per point, with arcs, circles and rectangles turned into
   * straight segments. Compound elements are joined.
   */
  double[] linearize(int t)
  {
    int n = elemInfo.length / 3, d = dims();
    int et = etype(elemInfo, t), interp = elemInfo[3 * t + 2];
    if (et == 4 || et == 1005 || et == 2005) {
      DoubleList out = new DoubleList();
      for (int k = t + 1; k <= t + interp && k < n; k++) {
        int from = elemInfo[3 * k] - 1;
        int to = k + 1 < n ? elemInfo[3 * (k + 1)] - 1 + (k < t + interp ? d : 0) : ordinates.length;
        to = Math.min(to, ordinates.length);
        double[] part = linearPart(from, to, elemInfo[3 * k + 2], etype(elemInfo, k));
        // Every part after the first begins with the vertex that ended the previous part, so its
        // first d ordinates are skipped to avoid a duplicate point.
        out.addPoints(part, d, out.size() > 0 ? d : 0);
      }
      return out.toArray();
    }
    int from = elemInfo[3 * t] - 1;
    int to = t + 1 < n ? elemInfo[3 * (t + 1)] - 1 : ordinates.length;
    return linearPart(from, to, interp, et);
  }

  private double[] linearPart(int from, int to, int interp, int et)
  {
    int d = dims();
    double[] o = new double[Math.max(0, to - from)];
    System.arraycopy(ordinates, from, o, 0, o.length);
    int kind = et % 1000;
    // Only a pair of corners is treated as a rectangle. An exterior ring (1003) comes out
    // counterclockwise and an interior ring clockwise.
    if ((kind == 3) && interp == 3 && o.length == 2 * d)
      return rectangle(o, d, et == 1003);
    if ((kind == 3) && interp == 4)
      return circle(o, d);
    if (interp == 2 && (kind == 2 || kind == 3))
      return arcs(o, d);
    return o;
  }

  /**
   * The closed ring of an axis aligned rectangle given by two corners; in
   * 3D the rectangle lies in the plane where the corners share an ordinate.
   */
  static double[] rectangle(double[] o, int d, boolean ccw)
  {
    int u = 0, v = 1;
    // In 3D the corners must share one ordinate: equal x puts the rectangle in the y-z plane,
    // equal y in the x-z plane, and otherwise it lies in the x-y plane.
    if (d > 2 && o[0] == o[d]) { u = 1; v = 2; }
    else if (d > 2 && o[1] == o[d + 1]) { u = 0; v = 2; }
    double u1 = o[u], v1 = o[v], u2 = o[d + u], v2 = o[d + v];
    double[][] c = ccw ? new double[][] { {u1, v1}, {u2, v1}, {u2, v2}, {u1, v2}, {u1, v1} }
                       : new double[][] { {u1, v1}, {u1, v2}, {u2, v2}, {u2, v1}, {u1, v1} };
    double[] r = new double[5 * d];
    for (int i = 0; i < 5; i++) {
      for (int k = 0; k < d; k++)
        r[i * d + k] = o[k];
      r[i * d + u] = c[i][0];
      r[i * d + v] = c[i][1];
    }
    return r;
  }

  /** Points along the circular arcs through each three consecutive points. */
  static double[] arcs(double[] o, int d)
  {
    DoubleList out = new DoubleList();
    int np = o.length / d;
    // The start point is added once here, because arc appends only the points after p1.
    out.addPoint(o, 0, d);
    // Consecutive arcs share their end point, so i advances by 2; five points give the arcs 0-1-2
    // and 2-3-4.
    for (int i = 0; i + 2 < np; i += 2)
      arc(o, i * d, (i + 1) * d, (i + 2) * d, d, false, out);
    return out.toArray();
  }

  /** The full circle through three points, closed. */
  static double[] circle(double[] o, int d)
  {
    DoubleList out = new DoubleList();
    out.addPoint(o, 0, d);
    arc(o, 0, d, 2 * d, d, true, out);
    return out.toArray();
  }

  /** Appends the points after p1 of the arc p1-p2-p3 (or of the whole circle). */
  static void arc(double[] o, int p1, int p2, int p3, int d, boolean full, DoubleList out)
  {
    double ax = o[p1], ay = o[p1 + 1], bx = o[p2], by = o[p2 + 1], cx = o[p3], cy = o[p3 + 1];
    double den = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
    // Nearly collinear points have no finite circle; the arc is then kept as its two straight
    // segments, and a full circle adds nothing.
    if (Math.abs(den) < 1e-12) { // collinear: straight segments
      if (!full) {
        out.addPoint(o, p2, d);
        out.addPoint(o, p3, d);
      }
      return;
    }
    double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay)
                 + (cx * cx + cy * cy) * (ay - by)) / den;
    double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx)
                 + (cx * cx + cy * cy) * (bx - ax)) / den;
    double r = Math.hypot(ax - ux, ay - uy);
    double a1 = Math.atan2(ay - uy, ax - ux);
    double a2 = Math.atan2(by - uy, bx - ux);
    double a3 = Math.atan2(cy - uy, cx - ux);
    boolean ccw = den > 0;
    // den is twice the signed area of the triangle p1-p2-p3, so den > 0 means the points turn
    // counterclockwise and the arc is walked with growing angle.
    double sweep = full ? 2 * Math.PI : norm(ccw ? a3 - a1 : a1 - a3);
    // The sweep from p1 to p3 must pass p2; if p2's angle lies beyond it, the arc runs the other
    // way round and the complementary sweep is used.
    if (!full && norm(ccw ? a2 - a1 : a1 - a2) > sweep)
      sweep = 2 * Math.PI - sweep;
    // At least two steps, so even a tiny arc gets a point in between; a quarter circle gives
    // (PI/2) / (PI/32) = 16 steps.
    int steps = Math.max(2, (int)Math.ceil(sweep / ARC_STEP));
    for (int s = 1; s <= steps; s++) {
      double a = a1 + (ccw ? 1 : -1) * sweep * s / steps;
      double[] p = new double[d];
      // The last step copies the stored end vertex, so rounding cannot open a gap to the next
      // segment; a full circle ends on p1 and is closed.
      if (s == steps && !full)
        System.arraycopy(o, p3, p, 0, d);
      else if (s == steps)
        System.arraycopy(o, p1, p, 0, d);
      else {
        p[0] = ux + r * Math.cos(a);
        p[1] = uy + r * Math.sin(a);
        // The centre and radius come from x and y only; z and measures of new points are taken
        // from p1.
        for (int k = 2; k < d; k++)
          p[k] = o[p1 + k];
      }
      out.addPoint(p, 0, d);
    }
  }

  private static double norm(double a)
  {
    while (a < 0) a += 2 * Math.PI;
    while (a > 2 * Math.PI) a -= 2 * Math.PI;
    return a;
  }

  /** A growable list of doubles. */
  static class DoubleList
  {
    double[] a = new double[16];
    int n;

    void add(double v)
    {
      if (n == a.length) {
        // The capacity doubles and starts at 16, so it is never zero.
        double[] b = new double[2 * n];
        System.arraycopy(a, 0, b, 0, n);
        a = b;
      }
      a[n++] = v;
    }

    void addPoint(double[] o, int at, int d)
    {
      for (int k = 0; k < d; k++)
        add(o[at + k]);
    }

    /** Adds all points of o, skipping the first skip ordinates. */
    void addPoints(double[] o, int d, int skip)
    {
      for (int k = skip; k < o.length; k++)
        add(o[k]);
    }

    int size()
    {
      return n;
    }

    double[] toArray()
    {
      double[] b = new double[n];
      System.arraycopy(a, 0, b, 0, n);
      return b;
    }
  }

  // ---------------------------------------------------------------- JTS

  static final GeometryFactory FACTORY = new GeometryFactory();

  private Coordinate[] coords(double[] o)
  {
    return coords(o, dims());
  }

  private static Coordinate[] coords(double[] o, int d)
  {
    // Only x, y and z become JTS coordinates; a measure or a fourth ordinate is dropped.
    Coordinate[] c = new Coordinate[o.length / d];
    for (int i = 0; i < c.length; i++)
      c[i] = d > 2 ? new Coordinate(o[i * d], o[i * d + 1], o[i * d + 2])
                   : new Coordinate(o[i * d], o[i * d + 1]);
    return c;
  }

  /**
   * This geometry as a JTS geometry (arcs as straight segments); solids
   * and surfaces become their faces.
   */
  public Geometry toJTS()
  {
    if (elemInfo == null || ordinates == null) {
      double[] p = getPoint();
      if (p == null)
        return FACTORY.createGeometryCollection();
      return FACTORY.createPoint(p.length > 2 ? new Coordinate(p[0], p[1], p[2])
                                              : new Coordinate(p[0], p[1]));
    }
    ArrayList parts = new ArrayList();
    int n = elemInfo.length / 3;
    for (int t = 0; t < n; ) {
      int et = etype(elemInfo, t);
      int end = topElementEnd(elemInfo, t);
      if (et == 1) {
        Coordinate[] c = coords(linearize(t));
        for (int i = 0; i < c.length; i++)
          parts.add(FACTORY.createPoint(c[i]));
      } else if (et == 2 || et == 4) {
        parts.add(FACTORY.createLineString(coords(linearize(t))));
      } else if (et == 1003 || et == 1005 || et == 2003 || et == 2005) {
        parts.add(polygon(t, end));
      } else if (et == 1007 && elemInfo[3 * t + 2] == 3) {
        double[] b = box(t); // a box solid: its footprint
        // The box ordinates are (minx, miny, minz, maxx, maxy, maxz), so b[0], b[1], b[3] and b[4]
        // are the x-y corners.
        parts.add(FACTORY.createPolygon(coords(rectangle(new double[] {b[0], b[1], b[3], b[4]}, 2, true), 2)));
      } else if (et != 0) {
        // surfaces and solids: each face on its own
        for (int k = t + 1; k < end; ) {
          int e = etype(elemInfo, k) % 1000;
          int pe = topElementEnd(elemInfo, k);
          if (e == 3 || e == 5)
            parts.add(polygon(k, pe));
          // Only rings start a face; any other triplet inside a surface or solid is skipped one at
          // a time.
          k = (e == 3 || e == 5) ? pe : k + 1;
        }
      }
      t = end;
    }
    int type = getType();
    // A single part is returned by itself unless the type code asks for a multi-geometry or a
    // collection.
    if (parts.size() == 1 && type != GTYPE_MULTIPOINT && type != GTYPE_MULTICURVE
        && type != GTYPE_MULTIPOLYGON && type != GTYPE_COLLECTION)
      return (Geometry)parts.get(0);
    Geometry[] g = (Geometry[])parts.toArray(new Geometry[parts.size()]);
    if (type == GTYPE_MULTIPOINT)
      return FACTORY.createMultiPoint((Point[])parts.toArray(new Point[g.length]));
    if (type == GTYPE_MULTICURVE)
      return FACTORY.createMultiLineString((LineString[])parts.toArray(new LineString[g.length]));
    if (type == GTYPE_MULTIPOLYGON)
      return FACTORY.createMultiPolygon((Polygon[])parts.toArray(new Polygon[g.length]));
    return FACTORY.createGeometryCollection(g);
  }

  private double[] box(int t)
  {
    int from = elemInfo[3 * t] - 1;
    double[] b = new double[6];
    System.arraycopy(ordinates, from, b, 0, 6);
    return b;
  }

  private Polygon polygon(int t, int end)
  {
    LinearRing shell = FACTORY.createLinearRing(coords(linearize(t)));
    ArrayList holes = new ArrayList();
    // The holes are the rings after the shell, up to the polygon's end.
    for (int k = elementEnd(elemInfo, t); k < end; k = elementEnd(elemInfo, k))
      holes.add(FACTORY.createLinearRing(coords(linearize(k))));
    return FACTORY.createPolygon(shell, (LinearRing[])holes.toArray(new LinearRing[holes.size()]));
  }

  /**
   * A JGeometry of a JTS geometry: exterior rings counterclockwise,
   * interior rings clockwise; dims 2 or 3 ordinates per point.
   */
  public static JGeometry fromJTS(Geometry g, int srid, int dims)
  {
    if (g instanceof Point && !g.isEmpty()) {
      Coordinate c = g.getCoordinate();
      // An empty Point does not get here. It ends with no elements, so fromJTS returns null for
      // it.
      return new JGeometry(c.x, c.y, dims > 2 ? (Double.isNaN(c.getZ()) ? 0 : c.getZ()) : Double.NaN, srid);
    }
    int type;
    // Empty and non-point inputs that add no elements also give null, below.
    if (g instanceof Point || g instanceof org.locationtech.jts.geom.MultiPoint)
      type = GTYPE_MULTIPOINT;
    else if (g instanceof LineString)
      type = GTYPE_CURVE;
    else if (g instanceof Polygon)
      type = GTYPE_POLYGON;
    else if (g instanceof org.locationtech.jts.geom.MultiLineString)
      type = GTYPE_MULTICURVE;
    else if (g instanceof org.locationtech.jts.geom.MultiPolygon)
      type = GTYPE_MULTIPOLYGON;
    else
      type = GTYPE_COLLECTION;
    IntList ei = new IntList();
    DoubleList o = new DoubleList();
    addJTS(g, dims, ei, o);
    if (ei.size() == 0)
      return null;
    return new JGeometry(dims * 1000 + type, srid, ei.toArray(), o.toArray());
  }

  private static void addJTS(Geometry g, int dims, IntList ei, DoubleList o)
  {
    if (g instanceof GeometryCollection) {
      for (int i = 0; i < g.getNumGeometries(); i++)
        addJTS(g.getGeometryN(i), dims, ei, o);
    } else if (g instanceof Point) {
      if (!g.isEmpty()) {
        // Offsets are 1-based, so the next element starts at the current ordinate count + 1.
        ei.add(o.size() + 1, 1, 1);
        addCoords(new Coordinate[] { g.getCoordinate() }, dims, o);
      }
    } else if (g instanceof LineString) {
      if (!g.isEmpty()) {
        ei.add(o.size() + 1, 2, 1);
        addCoords(g.getCoordinates(), dims, o);
      }
    } else if (g instanceof Polygon) {
      Polygon p = (Polygon)g;
      if (p.isEmpty())
        return;
      ei.add(o.size() + 1, 1003, 1);
      // Exterior rings are stored counterclockwise and interior rings clockwise, whatever JTS
      // gave.
      addCoords(oriented(p.getExteriorRing().getCoordinates(), true), dims, o);
      for (int i = 0; i < p.getNumInteriorRing(); i++) {
        ei.add(o.size() + 1, 2003, 1);
        addCoords(oriented(p.getInteriorRingN(i).getCoordinates(), false), dims, o);
      }
    }
  }

  private static Coordinate[] oriented(Coordinate[] c, boolean ccw)
  {
    if (org.locationtech.jts.algorithm.Orientation.isCCW(c) == ccw)
      return c;
    Coordinate[] r = new Coordinate[c.length];
    // Reversing a closed ring keeps it closed, because the first and last points are equal.
    for (int i = 0; i < c.length; i++)
      r[i] = c[c.length - 1 - i];
    return r;
  }

  private static void addCoords(Coordinate[] c, int dims, DoubleList o)
  {
    for (int i = 0; i < c.length; i++) {
      o.add(c[i].x);
      o.add(c[i].y);
      if (dims > 2)
        o.add(Double.isNaN(c[i].getZ()) ? 0 : c[i].getZ());
    }
  }

  /** A growable list of ints. */
  static class IntList
  {
    int[] a = new int[12];
    int n;

    void add(int v)
    {
      if (n == a.length) {
        int[] b = new int[2 * n];
        System.arraycopy(a, 0, b, 0, n);
        a = b;
      }
      a[n++] = v;
    }

    void add(int v1, int v2, int v3)
    {
      add(v1);
      add(v2);
      add(v3);
    }

    int size()
    {
      return n;
    }

    int[] toArray()
    {
      int[] b = new int[n];
      System.arraycopy(a, 0, b, 0, n);
      return b;
    }
  }

  // ------------------------------------------------------------ operations

  /**
   * The buffer of this geometry at distance bufferWidth (negative shrinks
   * polygons). For planar data (smajor 0) the buffer is computed in the
   * coordinate plane, in the units of the coordinates. For geodetic data
   * (longitude/latitude in degrees) smajor and flattening give the ellipsoid
   * (semi-major axis in meters; flattening or its inverse, e.g. 6378137 and
   * 298.257223563 for WGS 84): bufferWidth and arcTolerance are then in
   * meters on that ellipsoid, and the result is in longitude/latitude. The
   * buffer is computed in the gnomonic projection about the centre of the
   * MBR, scaled to the ellipsoid's radii of curvature there.
   * arcTolerance is the largest distance between the true arc and its
   * segments (0 for the default of 8 segments a quarter circle).
   * @return the buffer polygon(s), or null when the buffer is empty
   */
  public JGeometry buffer(double bufferWidth, double smajor, double flattening,
                          double arcTolerance) throws Exception
  {
    int segs = BufferParameters.DEFAULT_QUADRANT_SEGMENTS;
    double w = Math.abs(bufferWidth);
    if (arcTolerance > 0 && arcTolerance < w) {
      // This is the angle of a chord whose sagitta w(1 - cos(step/2)) equals the tolerance. With w
      // = 100 and tolerance 1, step = 2 acos(0.99) = 0.283 rad, so (PI/2) / 0.283 = 5.55, which
      // rounds up to 6 segments a quarter circle.
      double step = 2 * Math.acos(1 - arcTolerance / w);
      // The count is held between 1 and 90 segments a quarter circle.
      segs = (int)Math.min(90, Math.max(1, Math.ceil((Math.PI / 2) / step)));
    }
    if (smajor <= 0) {
      Geometry b = toJTS().buffer(bufferWidth, segs);
      if (b.isEmpty())
        return null;
      // The result is 2D; any z of the input is lost.
      return fromJTS(b, srid, 2);
    }
    double[] mbr = getMBR();
    int d = mbr.length / 2;
    double lng = Math.toRadians((mbr[0] + mbr[d]) / 2), lat = Math.toRadians((mbr[1] + mbr[d + 1]) / 2);
    // A value above 1 is taken as the inverse flattening. e2 = f(2 - f) is the squared
    // eccentricity.
    double f = flattening > 1 ? 1 / flattening : flattening, e2 = f * (2 - f);
    double s = 1 - e2 * Math.sin(lat) * Math.sin(lat);
    // meters east and north per meter of the projection: the prime vertical and meridian radii
    AffineTransformation t = AffineTransformation.scaleInstance(smajor / Math.sqrt(s) / EARTH_RADIUS,
                                                                smajor * (1 - e2) / (s * Math.sqrt(s)) / EARTH_RADIUS);
    // The geometry is projected about the MBR centre, scaled to meters on the ellipsoid, and then
    // buffered; bufferWidth is in those meters.
    Geometry b = t.transform(projectToGNM_longLat(lng, lat).toJTS()).buffer(bufferWidth, segs);
    if (b.isEmpty())
      return null;
    // The scaling is undone before gnmInverse, because gnmInverse expects coordinates on the
    // sphere of EARTH_RADIUS.
    JGeometry g = fromJTS(t.getInverse().transform(b), srid, 2);
    g.ordinates = gnmInverse(g.ordinates, 2, lng, lat);
    return g;
  }

  /**
   * Simplifies lines and rings by the Visvalingam-Whyatt method: the vertex
   * spanning the smallest triangle with its neighbours is removed, again and
   * again, until vertexThreshold percent of the vertices of each line or ring
   * is gone (rings keep at least 4 points, lines 2).
   * @param geom             the geometry to simplify
   * @param vertexThreshold  percentage (0..100) of vertices to remove
   * @param isGeodetic       whether the coordinates are longitude/latitude
   *                         (areas are then taken in the coordinate plane too)
   * @param zoomFactor       with areaFactor, multiplies each triangle area
   * @param areaOffset       added to each triangle area
   * @param xFactor          with yFactor and zFactor, scales the coordinate
   *                         differences before the area is taken
   * @param tolerance        vertices closer than this are merged first
   * @param removeLoops      not 0 to drop rings that become degenerate
   */
  public static JGeometry simplifyVW(JGeometry geom, double vertexThreshold,
                                     boolean isGeodetic, double zoomFactor,
                                     double areaOffset, double areaFactor,
                                     double xFactor, double yFactor,
                                     double zFactor, double tolerance,
                                     double removeLoops) throws Exception
  {
    if (geom == null)
      return null;
    if (vertexThreshold < 0 || vertexThreshold > 100)
      throw new DataException("13025: vertex threshold must be between 0 and 100");
    if (geom.elemInfo == null || geom.ordinates == null)
      return geom;
    int d = geom.dims();
    int n = geom.elemInfo.length / 3;
    IntList ei = new IntList();
    DoubleList o = new DoubleList();
    for (int t = 0; t < n; t = elementEnd(geom.elemInfo, t)) {
      int et = etype(geom.elemInfo, t);
      int kind = et % 1000;
      if (kind == 6 || kind == 7 || kind == 8)
        throw new DataException("13364: simplification of surfaces and solids is not supported");
      if (kind == 0)
        continue;
      double[] pts = geom.linearize(t);
      boolean ring = kind == 3 || kind == 5;
      if (kind == 1) {
        // Point elements are copied unchanged.
        ei.add(o.size() + 1, et, geom.elemInfo[3 * t + 2]);
        o.addPoints(pts, d, 0);
        continue;
      }
      pts = vw(pts, d, vertexThreshold, ring, tolerance,
               zoomFactor * areaFactor, areaOffset, xFactor, yFactor, zFactor);
      // The merge step can leave a ring below the 4 points a closed ring needs; with removeLoops
      // set, such a ring is dropped.
      if (ring && pts.length < 4 * d && removeLoops != 0)
        continue;
      // The element was linearized, so it is written back with interpretation 1. Compound rings
      // become 1003 or 2003, and lines and compound lines become etype 2.
      ei.add(o.size() + 1, ring ? (et / 1000 == 2 ? 2003 : 1003) : 2, 1);
      o.addPoints(pts, d, 0);
    }
    return new JGeometry(geom.gtype, geom.srid, ei.toArray(), o.toArray());
  }

  private static double[] vw(double[] p, int d, double threshold, boolean ring,
                             double tolerance, double factor, double offset,
                             double fx, double fy, double fz)
  {
    int np = p.length / d;
    // merge points closer than the tolerance
    ArrayList pts = new ArrayList();
    for (int i = 0; i < np; i++) {
      double[] q = new double[d];
      System.arraycopy(p, i * d, q, 0, d);
      // The first point is always kept because pts is empty, and the last because of i < np - 1; a
      // line's ends and a ring's closing point are never merged away.
      if (!pts.isEmpty() && i < np - 1 && dist((double[])pts.get(pts.size() - 1), q) <= tolerance)
        continue;
      pts.add(q);
    }
    int minPts = ring ? 4 : 2;
    // The count to remove is taken from the vertex count before merging and rounded down. For
    // example, np = 10 at 35% removes 3, which gives a target of 7.
    int remove = (int)Math.floor(np * threshold / 100.0);
    int target = Math.max(minPts, np - remove);
    while (pts.size() > target) {
      int best = -1;
      double bestArea = Double.POSITIVE_INFINITY;
      // Only inner vertices are candidates, so both end points stay.
      for (int i = 1; i < pts.size() - 1; i++) {
        double a = offset + factor * triangleArea((double[])pts.get(i - 1), (double[])pts.get(i),
                                                  (double[])pts.get(i + 1), fx, fy, fz);
        if (a < bestArea) {
          bestArea = a;
          best = i;
        }
      }
      // With fewer than 3 points there is no candidate left.
      if (best < 0)
        break;
      pts.remove(best);
    }
    double[] r = new double[pts.size() * d];
    for (int i = 0; i < pts.size(); i++)
      System.arraycopy((double[])pts.get(i), 0, r, i * d, d);
    return r;
  }

  private static double dist(double[] a, double[] b)
  {
    double s = 0;
    for (int i = 0; i < a.length; i++)
      s += (a[i] - b[i]) * (a[i] - b[i]);
    return Math.sqrt(s);
  }

  private static double triangleArea(double[] a, double[] b, double[] c,
                                     double fx, double fy, double fz)
  {
    double ux = (b[0] - a[0]) * fx, uy = (b[1] - a[1]) * fy;
    double vx = (c[0] - a[0]) * fx, vy = (c[1] - a[1]) * fy;
    // In 2D only the z part of the cross product remains. The triangle (0,0), (2,0), (0,2) gives
    // |2 * 2 - 0| / 2 = 2.
    double uz = a.length > 2 ? (b[2] - a[2]) * fz : 0, vz = a.length > 2 ? (c[2] - a[2]) * fz : 0;
    double cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
    return Math.sqrt(cx * cx + cy * cy + cz * cz) / 2;
  }

  /** Earth radius (meters) of the gnomonic projection. */
  static final double EARTH_RADIUS = 6378137.0;

  /**
   * Projects longitude/latitude coordinates (degrees) gnomonically onto the
   * plane touching the sphere at the centre of this geometry's MBR; the
   * result is in meters. Other ordinates (z) are kept.
   */
  public JGeometry projectToGNM_longLat() throws Exception
  {
    double[] mbr = getMBR();
    int d = mbr.length / 2;
    return projectToGNM_longLat(Math.toRadians((mbr[0] + mbr[d]) / 2),
                                Math.toRadians((mbr[1] + mbr[d + 1]) / 2));
  }

  /**
   * Projects longitude/latitude coordinates (degrees) gnomonically onto the
   * plane touching the sphere at (lng, lat) given in radians.
   */
  public JGeometry projectToGNM_longLat(double lng, double lat) throws Exception
  {
    JGeometry g = (JGeometry)clone();
    if (point != null)
      g.point = gnm(point, point.length, lng, lat);
    if (ordinates != null)
      g.ordinates = gnm(ordinates, dims(), lng, lat);
    return g;
  }

  private static double[] gnm(double[] o, int d, double lng0, double lat0) throws DataException
  {
    double[] r = (double[])o.clone();
    double sin0 = Math.sin(lat0), cos0 = Math.cos(lat0);
    // Only x and y are projected; other ordinates of each point remain as cloned.
    for (int i = 0; i + 1 < o.length; i += d) {
      double lng = Math.toRadians(o[i]), lat = Math.toRadians(o[i + 1]);
      double cosc = sin0 * Math.sin(lat) + cos0 * Math.cos(lat) * Math.cos(lng - lng0);
      // cosc <= 0 means the point is 90 degrees or more from the centre, where the gnomonic
      // projection has no finite image.
      if (cosc <= 0)
        throw new DataException("13199: point too far from the projection centre");
      r[i] = EARTH_RADIUS * Math.cos(lat) * Math.sin(lng - lng0) / cosc;
      r[i + 1] = EARTH_RADIUS * (cos0 * Math.sin(lat) - sin0 * Math.cos(lat) * Math.cos(lng - lng0)) / cosc;
    }
    return r;
  }

  /** The inverse of {@link #gnm}: longitude/latitude (degrees) of projected coordinates. */
  private static double[] gnmInverse(double[] o, int d, double lng0, double lat0)
  {
    double[] r = (double[])o.clone();
    double sin0 = Math.sin(lat0), cos0 = Math.cos(lat0);
    for (int i = 0; i + 1 < o.length; i += d) {
      double x = o[i], y = o[i + 1], rho = Math.sqrt(x * x + y * y);
      double c = Math.atan2(rho, EARTH_RADIUS), sinc = Math.sin(c), cosc = Math.cos(c);
      r[i] = Math.toDegrees(lng0 + Math.atan2(x * sinc, rho * cos0 * cosc - y * sin0 * sinc));
      // At the centre rho is 0 and the general formula would divide 0 by 0; the latitude is then
      // lat0 itself.
      r[i + 1] = Math.toDegrees(rho == 0 ? lat0 : Math.asin(cosc * sin0 + y * sinc * cos0 / rho));
    }
    return r;
  }

  protected Object clone()
  {
    try {
      JGeometry g = (JGeometry)super.clone();
      // The arrays are copied so that projections and transformations of the clone leave this
      // geometry unchanged.
      g.point = point == null ? null : (double[])point.clone();
      g.elemInfo = elemInfo == null ? null : (int[])elemInfo.clone();
      g.ordinates = ordinates == null ? null : (double[])ordinates.clone();
      return g;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Applies a sequence of affine transformations, each when its flag is
   * set, in this order:
   * translation by (tx, ty, tz);
   * scaling by (sx, sy, sz) about point psc (the origin when null);
   * rotation by angle (radians) about the axis through points p0 and p1
   * (the z axis through p0 when p1 is null, the origin when both are null);
   * composite rotation by angles ax, ay, az (radians) about the x, y and z
   * axes through point (cx, cy, cz);
   * general composite: scaling by the point ordinates of gscale about the
   * point of gcenter;
   * user defined: each coordinate multiplied by matrix[0], then ptts added.
   * The matrix dimensions (rotDim, genDim) must be 3 or 4.
   */
  public JGeometry affineTransforms(boolean translation, double tx, double ty, double tz,
                                    boolean scaling, JGeometry psc, double sx, double sy, double sz,
                                    boolean rotation, JGeometry p0, JGeometry p1, double angle,
                                    int rotDim, boolean compRotation, double ax, double ay, double az,
                                    double cx, double cy, double cz,
                                    boolean genComposite, JGeometry gcenter, JGeometry gscale,
                                    int genDim, boolean userDefined, double[] ptts, double[] matrix)
    throws Exception
  {
    double[][] m = identity();
    // Each new matrix is multiplied on the left, so the steps act in the order they are listed:
    // translation first, then scaling, and so on.
    if (translation)
      m = mul(translate(tx, ty, tz), m);
    if (scaling) {
      double[] c = psc == null ? new double[3] : point3(psc);
      m = mul(about(c, scale(sx, sy, sz)), m);
    }
    if (rotation) {
      if (rotDim != 3 && rotDim != 4)
        throw new DataException("13034: matrix dimension must be 3 or 4");
      double[] a = p0 == null ? new double[3] : point3(p0);
      // Without p1 the axis is parallel to z through p0.
      double[] b = p1 == null ? new double[] { a[0], a[1], a[2] + 1 } : point3(p1);
      m = mul(about(a, rotate(b[0] - a[0], b[1] - a[1], b[2] - a[2], angle)), m);
    }
    if (compRotation) {
      double[] c = { cx, cy, cz };
      // The composite rotation turns about x first, then y, then z.
      double[][] r = mul(rotate(0, 0, 1, az), mul(rotate(0, 1, 0, ay), rotate(1, 0, 0, ax)));
      m = mul(about(c, r), m);
    }
    if (genComposite) {
      if (genDim != 3 && genDim != 4)
        throw new DataException("13034: matrix dimension must be 3 or 4");
      if (gscale == null)
        throw new DataException("13034: general composite needs its scale point");
      double[] s = point3(gscale);
      m = mul(about(gcenter == null ? new double[3] : point3(gcenter), scale(s[0], s[1], s[2])), m);
    }
    if (userDefined && matrix != null) {
      double[] t = ptts == null ? new double[3] : ptts;
      m = mul(translate(t[0], t.length > 1 ? t[1] : 0, t.length > 2 ? t[2] : 0),
              mul(scale(matrix[0], matrix[0], matrix[0]), m));
    }
    JGeometry g = (JGeometry)clone();
    if (point != null)
      apply(m, g.point, point.length);
    if (ordinates != null)
      apply(m, g.ordinates, dims());
    return g;
  }

  private static double[] point3(JGeometry g)
  {
    double[] p = g.getPoint();
    if (p == null)
      p = g.getFirstPoint();
    return new double[] { p[0], p[1], p.length > 2 ? p[2] : 0 };
  }

  private static void apply(double[][] m, double[] o, int d)
  {
    for (int i = 0; i + 1 < o.length; i += d) {
      // In 2D, z is taken as 0 and the transformed z is dropped. Beyond the third ordinate, values
      // such as measures are left unchanged.
      double x = o[i], y = o[i + 1], z = d > 2 ? o[i + 2] : 0;
      o[i] = m[0][0] * x + m[0][1] * y + m[0][2] * z + m[0][3];
      o[i + 1] = m[1][0] * x + m[1][1] * y + m[1][2] * z + m[1][3];
      if (d > 2)
        o[i + 2] = m[2][0] * x + m[2][1] * y + m[2][2] * z + m[2][3];
    }
  }

  private static double[][] identity()
  {
    return scale(1, 1, 1);
  }

  private static double[][] scale(double sx, double sy, double sz)
  {
    return new double[][] { {sx, 0, 0, 0}, {0, sy, 0, 0}, {0, 0, sz, 0}, {0, 0, 0, 1} };
  }

  private static double[][] translate(double tx, double ty, double tz)
  {
    return new double[][] { {1, 0, 0, tx}, {0, 1, 0, ty}, {0, 0, 1, tz}, {0, 0, 0, 1} };
  }

  /** m applied about point c instead of the origin. */
  private static double[][] about(double[] c, double[][] m)
  {
    // Read from the right: move c to the origin, apply m, then move back.
    return mul(translate(c[0], c[1], c[2]), mul(m, translate(-c[0], -c[1], -c[2])));
  }

  /** Rotation by angle about the axis (ux, uy, uz) through the origin (right hand rule). */
  private static double[][] rotate(double ux, double uy, double uz, double angle)
  {
    double l = Math.sqrt(ux * ux + uy * uy + uz * uz);
    ux /= l; uy /= l; uz /= l;
    double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
    return new double[][] {
      {t * ux * ux + c, t * ux * uy - s * uz, t * ux * uz + s * uy, 0},
      {t * ux * uy + s * uz, t * uy * uy + c, t * uy * uz - s * ux, 0},
      {t * ux * uz - s * uy, t * uy * uz + s * ux, t * uz * uz + c, 0},
      {0, 0, 0, 1} };
  }

  private static double[][] mul(double[][] a, double[][] b)
  {
    double[][] r = new double[4][4];
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        for (int k = 0; k < 4; k++)
          r[i][j] += a[i][k] * b[k][j];
    return r;
  }
}
