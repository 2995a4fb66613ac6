/*
 * Converts between JGeometry element info and a tree of WKGeom nodes, and between that tree and
 * bytes, leaving the exact tokens to subclasses through the abstract write hooks and a
 * WKInputStream. fromSTRUCT loads the geometry, toWK builds the tree, and write serializes it
 * depth first. toSTRUCT reverses this: read builds the tree while recording its position in where,
 * then toJGeometry maps the root label to a gtype and flattens the tree into element info and
 * ordinates through addSDO and addCompound. m_byteOrder is used only when writing; reading takes
 * each geometry's byte order from the input.
 */
package oracle.spatial.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import java.sql.Connection;
import java.sql.SQLException;

import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

/**
 * The conversion between SDO_GEOMETRY objects and the OGC well-known
 * formats (2D: only x and y of each point are written), shared by the text
 * ({@link WKT}) and binary ({@link WKB}) formats, which supply the tokens.
 * <p>
 * Usage: <code>new WKT().toSTRUCT("POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0))".getBytes(), conn)</code>
 * gives SDO_GEOMETRY(2003, NULL, NULL, (1, 1003, 1), (0, 0, 4, 0, 4, 4, 0, 4, 0, 0));
 * <code>new WKT().fromSTRUCT(struct)</code> gives the text back.
 * <p>
 * Points, line strings, polygons, their multi forms and collections are
 * converted both ways; arcs become circular strings (curve polygons,
 * compound curves, multicurves, multisurfaces). Ring orientation is kept as
 * given. Surfaces and solids have no well-known form here.
 */
public abstract class WKBasis
{
  /**
   * Labels 1 to 7 are the OGC codes; the curve labels are offset by 1000000 to keep them apart,
   * and WKB maps them to 8 through 12.
   */
  static final int POINT = 1, LINESTRING = 2, POLYGON = 3, MULTIPOINT = 4, MULTILINESTRING = 5,
    MULTIPOLYGON = 6, COLLECTION = 7, CIRCULARSTRING = 1000001, COMPOUNDCURVE = 1000002,
    CURVEPOLYGON = 1000003, MULTICURVE = 1000004, MULTISURFACE = 1000005;

  /** The byte order of the data written. */
  protected ByteOrder m_byteOrder = ByteOrder.BIG_ENDIAN;

  /**
   * write calls these hooks in a fixed order for each geometry: byte order, label, list start,
   * items with separators between them, list end.
   */
  protected abstract void writeByteOrder(DataOutputStream output) throws GeometryExceptionWithContext;

  protected abstract void writeBeginningOfList(ByteOrder byteOrder, DataOutputStream output, int numItems)
    throws GeometryExceptionWithContext;

  protected abstract void writeBeginningOfList(DataOutputStream output) throws GeometryExceptionWithContext;

  protected abstract void writeGeometrySeparator(DataOutputStream output) throws GeometryExceptionWithContext;

  protected abstract void writeCoordPairSeparator(DataOutputStream output) throws GeometryExceptionWithContext;

  protected abstract void writeXYSeparator(DataOutputStream output) throws GeometryExceptionWithContext;

  protected abstract void writeEndOfList(DataOutputStream output) throws GeometryExceptionWithContext;

  protected abstract void writeByte(DataOutputStream output, int newByte) throws GeometryExceptionWithContext;

  protected abstract void writeDouble(ByteOrder byteOrder, DataOutputStream output, double value)
    throws GeometryExceptionWithContext;

  /**
   * Writes the type label of a geometry.
   * @param dimensionFlag  the type whose members are written without a label
   *                       when this geometry is such a member (MULTIPOINT for
   *                       its points, MULTILINESTRING for line strings in
   *                       multi line strings, compound curves and curve
   *                       polygons, MULTIPOLYGON for its polygons), else 0
   */
  protected abstract void writeLabel(DataOutputStream output, int typeLabel, int dimensionFlag, ByteOrder byteOrder)
    throws GeometryExceptionWithContext;

  protected abstract WKInputStream getWKInputStream(byte[] bytes);

  /** The name of the format in error messages. */
  protected String formatName()
  {
    return "WKT";
  }

  /** A geometry in well-known terms: a type label, and points or members. */
  static class WKGeom
  {
    int label;
    double[] xy;                       // x, y pairs
    /**
     * Holds the rings of a polygon (LINESTRING, CIRCULARSTRING or COMPOUNDCURVE nodes), the parts
     * of a compound curve, or the members of a multi type or collection.
     */
    ArrayList members = new ArrayList();

    WKGeom(int label)
    {
      this.label = label;
    }
  }

  // ------------------------------------------------------ SDO -> WK

  /** The geometry in the well-known format; null gives null. */
  public byte[] fromSTRUCT(STRUCT st) throws SQLException, GeometryExceptionWithContext
  {
    if (st == null)
      return null;
    JGeometry g = JGeometry.load(st);
    WKGeom w = toWK(g);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    write(w, 0, out);
    try {
      out.flush();
    } catch (java.io.IOException e) {
      throw new GeometryExceptionWithContext(null, "IOException: " + e, null);
    }
    return bytes.toByteArray();
  }

  private void write(WKGeom w, int flag, DataOutputStream out) throws GeometryExceptionWithContext
  {
    writeByteOrder(out);
    writeLabel(out, w.label, flag, m_byteOrder);
    switch (w.label) {
    case POINT:
      // A point's coordinates have no count, only the list hooks around two doubles.
      writeBeginningOfList(out);
      writeDouble(m_byteOrder, out, w.xy[0]);
      writeXYSeparator(out);
      writeDouble(m_byteOrder, out, w.xy[1]);
      writeEndOfList(out);
      break;
    case LINESTRING: case CIRCULARSTRING:
      writePoints(w.xy, out);
      break;
    // A plain polygon's rings are bare point lists with no byte order or label of their own; a
    // curve polygon goes to the default case, where each ring is a full geometry.
    case POLYGON:
      writeBeginningOfList(m_byteOrder, out, w.members.size());
      for (int i = 0; i < w.members.size(); i++) {
        if (i > 0)
          writeGeometrySeparator(out);
        writePoints(((WKGeom)w.members.get(i)).xy, out);
      }
      writeEndOfList(out);
      break;
    default:
      writeBeginningOfList(m_byteOrder, out, w.members.size());
      for (int i = 0; i < w.members.size(); i++) {
        if (i > 0)
          writeGeometrySeparator(out);
        WKGeom m = (WKGeom)w.members.get(i);
        write(m, memberFlag(w.label, m.label), out);
      }
      writeEndOfList(out);
    }
  }

  /** The label flag of a member (see writeLabel). */
  private static int memberFlag(int parent, int member)
  {
    switch (parent) {
    case MULTIPOINT: return MULTIPOINT;
    case MULTILINESTRING: return MULTILINESTRING;
    case MULTIPOLYGON: return MULTIPOLYGON;
    // Only plain line-string parts of compound curves and curve polygons are flagged, while
    // circular-string and compound parts keep their labels; in a curve polygon with a LINESTRING
    // ring and a CIRCULARSTRING ring, only the first is flagged.
    case COMPOUNDCURVE: case CURVEPOLYGON: return member == LINESTRING ? MULTILINESTRING : 0;
    default: return 0;
    }
  }

  private void writePoints(double[] xy, DataOutputStream out) throws GeometryExceptionWithContext
  {
    // The count is in pairs, so an xy of length 10 gives 5 points.
    writeBeginningOfList(m_byteOrder, out, xy.length / 2);
    for (int i = 0; i + 1 < xy.length; i += 2) {
      if (i > 0)
        writeCoordPairSeparator(out);
      writeDouble(m_byteOrder, out, xy[i]);
      writeXYSeparator(out);
      writeDouble(m_byteOrder, out, xy[i + 1]);
    }
    writeEndOfList(out);
  }

  /** The well-known form of a geometry. */
  WKGeom toWK(JGeometry g) throws GeometryExceptionWithContext
  {
    int type = g.getType();
    int[] ei = g.getElemInfo();
    double[] o = g.getOrdinatesArray();
    // Without element info or ordinates the SDO point is used, and only its x and y.
    if (ei == null || o == null) {
      double[] p = g.getPoint();
      if (p == null)
        throw new GeometryExceptionWithContext("Invalid geometry", "geometry without point or elements", null);
      return point(p[0], p[1]);
    }
    // d is the ordinate stride per point; only the first two ordinates of each point are kept.
    int d = g.getDimensions() >= 2 ? g.getDimensions() : 2;
    ArrayList elems = new ArrayList();
    int n = ei.length / 3;
    // t is the triplet index and end the next triplet not yet consumed; for compound types (4,
    // 1005, 2005) end skips the subelement triplets, so their parts are not read as elements of
    // their own.
    for (int t = 0; t < n; ) {
      int et = ei[3 * t + 1];
      int end = t + 1;
      if (et == 4 || et == 1005 || et == 2005)
        end = t + 1 + ei[3 * t + 2];
      if (et == 1003 || et == 1005) {
        WKGeom poly = new WKGeom(POLYGON);
        poly.members.add(ring(ei, o, d, t));
        // Interior rings are gathered only when they directly follow an exterior ring; a 2003 or
        // 2005 anywhere else reaches the unsupported-element branch below.
        while (end < n && (ei[3 * end + 1] == 2003 || ei[3 * end + 1] == 2005)) {
          poly.members.add(ring(ei, o, d, end));
          end = ei[3 * end + 1] == 2005 ? end + 1 + ei[3 * end + 2] : end + 1;
        }
        // A ring that is not a plain line string, such as a circle or a compound ring, turns the
        // polygon into a CURVEPOLYGON; a rectangle still expands to a line string.
        for (int i = 0; i < poly.members.size(); i++)
          if (((WKGeom)poly.members.get(i)).label != LINESTRING)
            poly.label = CURVEPOLYGON;
        elems.add(poly);
      } else if (et == 1) {
        // A point cluster becomes one POINT per x, y pair.
        double[] pts = range(ei, o, d, t);
        for (int i = 0; i + 1 < pts.length; i += 2)
          elems.add(point(pts[i], pts[i + 1]));
      } else if (et == 2 || et == 4) {
        elems.add(curve(ei, o, d, t));
      } else if (et != 0) {
        throw new GeometryExceptionWithContext("Unsupported geometry",
                                               "element type " + et + " has no " + formatName() + " form",
                                               "element " + (t + 1));
      }
      t = end;
    }
    if (elems.isEmpty())
      throw new GeometryExceptionWithContext("Invalid geometry", "no elements", null);
    WKGeom first = (WKGeom)elems.get(0);
    switch (type) {
    case JGeometry.GTYPE_POINT: case JGeometry.GTYPE_CURVE: case JGeometry.GTYPE_POLYGON:
      // A point gtype with several points, such as one cluster of 3, falls through to MULTIPOINT;
      // a curve or polygon gtype with several elements breaks out and is rejected below.
      if (elems.size() == 1)
        return first;
      if (type != JGeometry.GTYPE_POINT)
        break;
    case JGeometry.GTYPE_MULTIPOINT:
      return multi(MULTIPOINT, elems);
    case JGeometry.GTYPE_MULTICURVE:
      // A multi form keeps the OGC name only when every member is the plain type, so a line string
      // plus a circular string make a MULTICURVE.
      return multi(allOf(elems, LINESTRING) ? MULTILINESTRING : MULTICURVE, elems);
    case JGeometry.GTYPE_MULTIPOLYGON:
      return multi(allOf(elems, POLYGON) ? MULTIPOLYGON : MULTISURFACE, elems);
    case JGeometry.GTYPE_COLLECTION:
      return multi(COLLECTION, elems);
    }
    throw new GeometryExceptionWithContext("Unsupported geometry",
                                           "geometry type " + g.getType() + " has no " + formatName() + " form", null);
  }

  private static boolean allOf(ArrayList elems, int label)
  {
    for (int i = 0; i < elems.size(); i++)
      if (((WKGeom)elems.get(i)).label != label)
        return false;
    return true;
  }

  private static WKGeom multi(int label, ArrayList elems)
  {
    WKGeom m = new WKGeom(label);
    m.members = elems;
    return m;
  }

  private static WKGeom point(double x, double y)
  {
    WKGeom p = new WKGeom(POINT);
    p.xy = new double[] { x, y };
    return p;
  }

  /** The x, y of the ordinates of triplet t (with the next element's first point when withNext). */
  private static double[] range(int[] ei, double[] o, int d, int t, boolean withNext)
  {
    int n = ei.length / 3;
    // Offsets are 1-based; the element runs to the next triplet's offset or to the end of the
    // ordinates.
    int from = ei[3 * t] - 1;
    int to = t + 1 < n ? ei[3 * (t + 1)] - 1 : o.length;
    // Compound parts share a vertex stored once, at the start of the next part. With 2D ordinates
    // 0,0, 5,0, 7,2, 9,0 and parts at offsets 1 and 3, the first part alone is (0,0); withNext
    // extends it to (0,0),(5,0), while the second part is (5,0),(7,2),(9,0).
    if (withNext)
      to = Math.min(o.length, to + d);
    double[] xy = new double[(to - from) / d * 2];
    for (int i = from, j = 0; i + 1 < to; i += d, j += 2) {
      xy[j] = o[i];
      xy[j + 1] = o[i + 1];
    }
    return xy;
  }

  private static double[] range(int[] ei, double[] o, int d, int t)
  {
    return range(ei, o, d, t, false);
  }

  /** A line element (etype 2 or 4) or ring element at triplet t. */
  private static WKGeom curve(int[] ei, double[] o, int d, int t)
  {
    int et = ei[3 * t + 1], interp = ei[3 * t + 2];
    if (et == 4 || et == 1005 || et == 2005) {
      WKGeom c = new WKGeom(COMPOUNDCURVE);
      // The last part is not extended, since it already runs to the end of the compound's
      // ordinates.
      for (int k = t + 1; k <= t + interp; k++) {
        WKGeom m = new WKGeom(ei[3 * k + 2] == 2 ? CIRCULARSTRING : LINESTRING);
        m.xy = range(ei, o, d, k, k < t + interp);
        c.members.add(m);
      }
      return c;
    }
    WKGeom c = new WKGeom(interp == 2 ? CIRCULARSTRING : LINESTRING);
    c.xy = range(ei, o, d, t);
    return c;
  }

  /** A ring of a polygon at triplet t. */
  private static WKGeom ring(int[] ei, double[] o, int d, int t)
  {
    int et = ei[3 * t + 1], interp = ei[3 * t + 2];
    double[] xy = range(ei, o, d, t);
    // A rectangle stored as two corners becomes a closed five-point line string; for (0,0),(4,4)
    // the exterior is 0 0, 4 0, 4 4, 0 4, 0 0, and an interior ring runs the other way round.
    if ((et == 1003 || et == 2003) && interp == 3 && xy.length == 4) {
      WKGeom r = new WKGeom(LINESTRING);
      double x1 = xy[0], y1 = xy[1], x2 = xy[2], y2 = xy[3];
      r.xy = et == 1003 ? new double[] { x1, y1, x2, y1, x2, y2, x1, y2, x1, y1 }
                        : new double[] { x1, y1, x1, y2, x2, y2, x2, y1, x1, y1 };
      return r;
    }
    if ((et == 1003 || et == 2003) && interp == 4 && xy.length == 6) {
      // the circle through three points: from the first point to its antipode and back
      double ax = xy[0], ay = xy[1], bx = xy[2], by = xy[3], cx = xy[4], cy = xy[5];
      // den, ux and uy give the circumcentre; for (0,0),(2,2),(4,0), den is -16 and the centre is
      // (2,0), so the ring becomes the circular string (0,0),(4,0),(0,0).
      double den = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
      double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay) + (cx * cx + cy * cy) * (ay - by)) / den;
      double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx) + (cx * cx + cy * cy) * (bx - ax)) / den;
      WKGeom r = new WKGeom(CIRCULARSTRING);
      r.xy = new double[] { ax, ay, 2 * ux - ax, 2 * uy - ay, ax, ay };
      return r;
    }
    // Any other ring, compound rings (1005, 2005) included, is read as a curve.
    return curve(ei, o, d, t);
  }

  // ------------------------------------------------------ WK -> SDO

  /**
   * The SDO_GEOMETRY (2D, no SRID) of data in the well-known format.
   * @throws GeometryExceptionWithContext when the data is malformed
   */
  public STRUCT toSTRUCT(byte[] data, Connection conn) throws SQLException, GeometryExceptionWithContext
  {
    JGeometry g = toJGeometry(data);
    try {
      return JGeometry.store(g, conn);
    } catch (SQLException e) {
      // SQLExceptions pass through unchanged; any other failure of store is turned into one.
      throw e;
    } catch (Exception e) {
      throw new SQLException(e.toString());
    }
  }

  /** The geometry of data in the well-known format. */
  JGeometry toJGeometry(byte[] data) throws GeometryExceptionWithContext
  {
    WKInputStream in;
    WKGeom w;
    // where is a one-slot holder that read and readPoints update with the current position, so a
    // failure can name it, for example MULTIPOLYGON member 2, POLYGON ring 1 point 3.
    String[] where = { "" };
    try {
      in = getWKInputStream(data);
      w = read(in, 0, where, "");
      // After the single top-level geometry, readEnd lets the format reject anything left over.
      in.readEnd();
    } catch (GeometryExceptionWithContext e) {
      throw e;
    } catch (RuntimeException e) {
      // Reader failures such as WKB's bounds checks and unknown labels arrive as RuntimeExceptions
      // and are reported with the last position recorded.
      throw new GeometryExceptionWithContext("Invalid " + formatName(),
                                             e.getMessage() == null ? e.toString() : e.getMessage(),
                                             where[0]);
    }
    // A lone point becomes a geometry with only the SDO point set, z NaN and SRID 0.
    if (w.label == POINT)
      return new JGeometry(w.xy[0], w.xy[1], Double.NaN, 0);
    int gtype;
    // All gtypes are 2D: 2002 line, 2003 polygon, 2005 multipoint, 2006 multiline, 2007
    // multipolygon, and 2004 for collections.
    switch (w.label) {
    case LINESTRING: case CIRCULARSTRING: case COMPOUNDCURVE: gtype = 2002; break;
    case POLYGON: case CURVEPOLYGON: gtype = 2003; break;
    case MULTIPOINT: gtype = 2005; break;
    case MULTILINESTRING: case MULTICURVE: gtype = 2006; break;
    case MULTIPOLYGON: case MULTISURFACE: gtype = 2007; break;
    default: gtype = 2004;
    }
    ArrayList ei = new ArrayList();
    ArrayList o = new ArrayList();
    if (w.label == MULTIPOINT) {
      // A multipoint is one point cluster, a single triplet 1, 1, n over all the points' x, y.
      ei.add(new int[] { 1, 1, w.members.size() });
      for (int i = 0; i < w.members.size(); i++)
        addXY(o, ((WKGeom)w.members.get(i)).xy, 0);
    } else
      addSDO(w, ei, o);
    int[] e = new int[3 * ei.size()];
    for (int i = 0; i < ei.size(); i++)
      System.arraycopy((int[])ei.get(i), 0, e, 3 * i, 3);
    double[] ords = new double[o.size()];
    for (int i = 0; i < ords.length; i++)
      ords[i] = ((Double)o.get(i)).doubleValue();
    return new JGeometry(gtype, 0, e, ords);
  }

  /**
   * skip is the number of ordinates dropped from the front of xy; 2 drops the first point.
   */
  private static void addXY(ArrayList o, double[] xy, int skip)
  {
    for (int i = skip; i < xy.length; i++)
      o.add(Double.valueOf(xy[i]));
  }

  /** Appends the elements of w. */
  private static void addSDO(WKGeom w, ArrayList ei, ArrayList o)
  {
    switch (w.label) {
    case POINT:
      // Offsets are 1-based, so the element starts at the current number of ordinates plus 1; a
      // point inside a collection is a cluster of one.
      ei.add(new int[] { o.size() + 1, 1, 1 });
      addXY(o, w.xy, 0);
      break;
    case LINESTRING: case CIRCULARSTRING:
      ei.add(new int[] { o.size() + 1, 2, w.label == CIRCULARSTRING ? 2 : 1 });
      addXY(o, w.xy, 0);
      break;
    case COMPOUNDCURVE:
      addCompound(w, 4, ei, o);
      break;
    case POLYGON: case CURVEPOLYGON:
      for (int i = 0; i < w.members.size(); i++) {
        WKGeom r = (WKGeom)w.members.get(i);
        // The first ring is exterior (1003, or 1005 when compound) and every later one interior
        // (2003, 2005), whatever its orientation.
        int outer = i == 0 ? 1000 : 2000;
        if (r.label == COMPOUNDCURVE)
          addCompound(r, outer + 5, ei, o);
        else {
          ei.add(new int[] { o.size() + 1, outer + 3, r.label == CIRCULARSTRING ? 2 : 1 });
          addXY(o, r.xy, 0);
        }
      }
      break;
    default:
      // Multi types and collections are flattened, so each member, nested collections included,
      // adds its own elements.
      for (int i = 0; i < w.members.size(); i++)
        addSDO((WKGeom)w.members.get(i), ei, o);
    }
  }

  /** A compound curve: its header, then each part sharing its first point with the last part. */
  private static void addCompound(WKGeom c, int etype, ArrayList ei, ArrayList o)
  {
    ei.add(new int[] { o.size() + 1, etype, c.members.size() });
    for (int i = 0; i < c.members.size(); i++) {
      WKGeom m = (WKGeom)c.members.get(i);
      ei.add(new int[] { i == 0 ? o.size() + 1 : o.size() - 1, 2, m.label == CIRCULARSTRING ? 2 : 1 });
      addXY(o, m.xy, i == 0 ? 0 : 2);
    }
  }

  /** Reads one geometry inside a geometry of type parent (0 at the top). */
  private WKGeom read(WKInputStream in, int parent, String[] where, String path)
    throws GeometryExceptionWithContext
  {
    // Each geometry, members included, reads its own byte order and uses it for its label, counts
    // and coordinates.
    ByteOrder bo = in.readByteOrder();
    int label = in.readLabel(bo, parent);
    WKGeom w = new WKGeom(label);
    // where is set here and again after the members, so a failure at the list end or in trailing
    // data names this geometry rather than its last point.
    String here = (path.length() > 0 ? path + ", " : "") + labelName(label);
    where[0] = here;
    switch (label) {
    case POINT:
      in.readStartList();
      w.xy = new double[] { in.readDouble(bo), in.readDouble(bo) };
      in.readEndList();
      break;
    case LINESTRING: case CIRCULARSTRING:
      w.xy = readPoints(in, bo, where, here);
      break;
    case POLYGON: {
      int n = in.readStartList(bo);
      for (int i = 0; i < n; i++) {
        if (i > 0)
          in.readSeparator();
        // Polygon rings are bare point lists, labelled LINESTRING to mirror write.
        WKGeom r = new WKGeom(LINESTRING);
        r.xy = readPoints(in, bo, where, here + " ring " + (i + 1));
        w.members.add(r);
      }
      in.readEndList();
      break;
    }
    case MULTIPOINT: case MULTILINESTRING: case MULTIPOLYGON: case COLLECTION:
    case COMPOUNDCURVE: case CURVEPOLYGON: case MULTICURVE: case MULTISURFACE: {
      int n = in.readStartList(bo);
      for (int i = 0; i < n; i++) {
        if (i > 0)
          in.readSeparator();
        // Members are full geometries; this label is passed to readLabel as their parent, and the
        // path grows as in MULTIPOLYGON member 2, POLYGON.
        w.members.add(read(in, label, where, here + " member " + (i + 1)));
      }
      in.readEndList();
      break;
    }
    default:
      throw new RuntimeException("unknown geometry type " + label);
    }
    where[0] = here;
    return w;
  }

  private static double[] readPoints(WKInputStream in, ByteOrder bo, String[] where, String path)
  {
    int n = in.readStartList(bo);
    double[] xy = new double[2 * n];
    for (int i = 0; i < n; i++) {
      where[0] = path + " point " + (i + 1);
      if (i > 0)
        in.readSeparator();
      xy[2 * i] = in.readDouble(bo);
      xy[2 * i + 1] = in.readDouble(bo);
    }
    in.readEndList();
    return xy;
  }

  /**
   * Gives the names used in position paths; an unknown label reads as type n.
   */
  private static String labelName(int label)
  {
    switch (label) {
    case POINT: return "POINT";
    case LINESTRING: return "LINESTRING";
    case POLYGON: return "POLYGON";
    case MULTIPOINT: return "MULTIPOINT";
    case MULTILINESTRING: return "MULTILINESTRING";
    case MULTIPOLYGON: return "MULTIPOLYGON";
    case COLLECTION: return "GEOMETRYCOLLECTION";
    case CIRCULARSTRING: return "CIRCULARSTRING";
    case COMPOUNDCURVE: return "COMPOUNDCURVE";
    case CURVEPOLYGON: return "CURVEPOLYGON";
    case MULTICURVE: return "MULTICURVE";
    case MULTISURFACE: return "MULTISURFACE";
    default: return "type " + label;
    }
  }
}
