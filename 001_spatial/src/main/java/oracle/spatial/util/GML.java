/*
 * fromNodeToGeometry finds a geometry element, reads its dimension and SRID from attributes, and
 * hands the element to a Builder. The Builder walks the element tree recursively and appends SDO
 * element-info triples and ordinates to two lists it shares across calls. result then packs these
 * lists into a JGeometry. Every offset is taken from the current ordinate count, so each element
 * triple must be added before its points. Bad numbers, odd ordinate counts, unknown geometry names
 * and SRS names without an SRID all raise DataException.
 */
package oracle.spatial.util;

import java.sql.Connection;

import java.util.ArrayList;
import java.util.StringTokenizer;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads GML geometries into JGeometry objects: GML 2 (gml:coordinates,
 * gml:coord, outerBoundaryIs/innerBoundaryIs, Box, Multi* and
 * MultiGeometry) and the GML 3 forms that {@link GML3g} reads as well
 * (gml:pos, gml:posList, exterior/interior, Curve with line string and arc
 * segments, Surface, Envelope, MultiCurve, MultiSurface, CompositeCurve,
 * CompositeSurface, Solid, CompositeSolid, MultiSolid).
 * <p>
 * The SRID is taken from the srsName attribute of the geometry or of an
 * enclosing element: the number at its end ("EPSG:4326",
 * "urn:ogc:def:crs:EPSG::4326", "http://www.opengis.net/gml/srs/epsg.xml#4326",
 * "SDO:8307"; "SDO:" for none), after the SRS name space set by
 * {@link #setsrsNameSpace} when the srsName starts with it.
 * <p>
 * The connection and the SRS name space are static settings, shared with
 * {@link GML3g}.
 */
public class GML
{
  protected static Connection _conn;
  protected static String _srsNameSpace;

  /** Sets the connection to use. */
  public static void setConnection(Connection con)
  {
    _conn = con;
  }

  /** Sets the name space of srsName values (null for none). */
  public static void setsrsNameSpace(String nspace)
  {
    // This static setting applies to every later parse until it is changed.
    _srsNameSpace = nspace;
  }

  /**
   * The geometry of a GML geometry element (or of the first geometry
   * element inside node).
   */
  public static JGeometry fromNodeToGeometry(Node node) throws DataException
  {
    // Accepts the node itself or the first geometry element below it in document order; a Document
    // node is replaced by its root element first.
    Element e = findGeometry(node);
    if (e == null)
      throw new DataException("13034: no GML geometry in element " + (node == null ? null : node.getNodeName()));
    Builder b = new Builder();
    // dims must be set before geometry(e), because points() checks ordinate counts against it and
    // curve() uses it to find shared vertices.
    b.dims = dimensionOf(e);
    int type = b.geometry(e);
    return b.result(type, sridOf(e));
  }

  /**
   * The local names that isGeometry accepts, compared case-sensitively and without prefix; member
   * and surface handling skips any child element not named here.
   */
  static final String[] GEOMETRY_NAMES = { "Point", "LineString", "LinearRing", "Polygon", "Box",
    "Envelope", "Curve", "Surface", "MultiPoint", "MultiLineString", "MultiPolygon",
    "MultiCurve", "MultiSurface", "MultiGeometry", "CompositeCurve", "CompositeSurface",
    "Solid", "CompositeSolid", "MultiSolid" };

  static String localName(Node n)
  {
    // A DOM built without namespace awareness has no local name, so the prefix is cut off the node
    // name: "gml:Point" gives "Point", and a name without a colon is kept whole because indexOf
    // returns -1.
    String l = n.getLocalName();
    if (l == null) {
      l = n.getNodeName();
      l = l.substring(l.indexOf(':') + 1);
    }
    return l;
  }

  static boolean isGeometry(Node n)
  {
    if (n.getNodeType() != Node.ELEMENT_NODE)
      return false;
    String l = localName(n);
    for (int i = 0; i < GEOMETRY_NAMES.length; i++)
      if (GEOMETRY_NAMES[i].equals(l))
        return true;
    return false;
  }

  static Element findGeometry(Node n)
  {
    if (n == null)
      return null;
    if (n.getNodeType() == Node.DOCUMENT_NODE)
      n = ((org.w3c.dom.Document)n).getDocumentElement();
    if (isGeometry(n))
      return (Element)n;
    // Depth-first search, so the first geometry in document order wins, and an outer geometry is
    // found before anything nested inside it.
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      Element e = findGeometry(c);
      if (e != null)
        return e;
    }
    return null;
  }

  /** The element children of n. */
  static ArrayList children(Node n)
  {
    ArrayList l = new ArrayList();
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() == Node.ELEMENT_NODE)
        l.add(c);
    return l;
  }

  /** The first element child of n with the given local name, or null. */
  static Element child(Node n, String name)
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() == Node.ELEMENT_NODE && localName(c).equals(name))
        return (Element)c;
    return null;
  }

  static String text(Node n)
  {
    StringBuffer sb = new StringBuffer();
    // Only direct text and CDATA children are joined, so the text of nested elements is not
    // included; the result is trimmed.
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
        sb.append(c.getNodeValue());
    return sb.toString().trim();
  }

  /** The srsName of e or of its nearest ancestor that has one. */
  static String attributeUp(Node n, String name)
  {
    // Walks up through element ancestors and stops at the document node. An empty attribute counts
    // as absent, so the search goes on upward.
    for (; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
      String v = ((Element)n).getAttribute(name);
      if (v != null && v.length() > 0)
        return v;
    }
    return null;
  }

  static int sridOf(Element e) throws DataException
  {
    String s = attributeUp(e, "srsName");
    if (s == null)
      return 0;
    // The prefix is removed only when the srsName starts with the configured name space.
    if (_srsNameSpace != null && s.startsWith(_srsNameSpace))
      s = s.substring(_srsNameSpace.length());
    // Scans back over the trailing digits; for "urn:ogc:def:crs:EPSG::4326" the scan stops after
    // the last ':', which gives 4326.
    int end = s.length(), start = end;
    while (start > 0 && Character.isDigit(s.charAt(start - 1)))
      start--;
    if (start == end && s.endsWith(":"))
      return 0; // "SDO:": no SRID
    if (start == end)
      throw new DataException("13034: srsName " + s + " does not end with an SRID");
    return Integer.parseInt(s.substring(start, end));
  }

  /** The number of dimensions of the geometry: srsDimension (of it or of its first posList), or the ordinates of its first point. */
  static int dimensionOf(Element e)
  {
    // srsDimension is preferred to the older dimension attribute, and both are looked up on the
    // element and its ancestors.
    String d = attributeUp(e, "srsDimension");
    if (d == null)
      d = attributeUp(e, "dimension");
    if (d != null)
      return Integer.parseInt(d.trim());
    // Otherwise the dimension is guessed from the first coordinate-bearing element, found
    // depth-first.
    Node p = first(e, new String[] { "pos", "posList", "coordinates", "coord" });
    if (p == null)
      return 2;
    // A posList without its own srsDimension counts as 2D, whatever the number of its values.
    if (localName(p).equals("posList"))
      return ((Element)p).getAttribute("srsDimension").length() > 0
             ? Integer.parseInt(((Element)p).getAttribute("srsDimension").trim()) : 2;
    // A pos holds one point, so its token count is the dimension: "1 2 3" gives 3.
    if (localName(p).equals("pos"))
      return new StringTokenizer(text(p)).countTokens();
    if (localName(p).equals("coord"))
      return child(p, "Z") != null ? 3 : 2;
    // For coordinates, the first tuple is split by the coordinate separator: "1,2,3 4,5,6" gives
    // the tuple "1,2,3" and so 3. An empty coordinates element makes nextToken throw
    // NoSuchElementException.
    String t = text(p);
    String cs = ((Element)p).getAttribute("cs");
    if (cs == null || cs.length() == 0)
      cs = ",";
    String ts = ((Element)p).getAttribute("ts");
    String tuple = new StringTokenizer(t, ts == null || ts.length() == 0 ? " \t\n\r" : ts).nextToken();
    return new StringTokenizer(tuple, cs).countTokens();
  }

  static Node first(Node n, String[] names)
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() != Node.ELEMENT_NODE)
        continue;
      for (int i = 0; i < names.length; i++)
        if (localName(c).equals(names[i]))
          return c;
      Node f = first(c, names);
      if (f != null)
        return f;
    }
    return null;
  }

  /** Collects the elements and ordinates of a geometry. */
  static class Builder
  {
    /**
     * Set by the caller before any geometry call; every point read is checked against it.
     */
    int dims;
    /**
     * Each entry is an SDO triple of {1-based starting ordinate offset, etype, interpretation}.
     */
    ArrayList elemInfo = new ArrayList();   // int[3]
    ArrayList ords = new ArrayList();       // Double

    void elem(int etype, int interp)
    {
      // The offset points at the next ordinate to be added, so this must run before add for the
      // same element: after 6 ordinates, the next element starts at 7.
      elemInfo.add(new int[] { ords.size() + 1, etype, interp });
    }

    /**
     * skip drops leading ordinates; curve uses it to store a vertex that is shared with the
     * previous segment only once.
     */
    void add(double[] o, int skip)
    {
      for (int i = skip; i < o.length; i++)
        ords.add(Double.valueOf(o[i]));
    }

    JGeometry result(int type, int srid)
    {
      double[] o = new double[ords.size()];
      for (int i = 0; i < o.length; i++)
        o[i] = ((Double)ords.get(i)).doubleValue();
      // A single Point element holding exactly one point of at most 3 ordinates becomes a plain
      // point geometry; anything else keeps its element info.
      if (type == JGeometry.GTYPE_POINT && elemInfo.size() == 1 && o.length == dims && dims <= 3)
        return JGeometry.createPoint(o, dims, srid);
      int[] ei = new int[3 * elemInfo.size()];
      for (int i = 0; i < elemInfo.size(); i++)
        System.arraycopy((int[])elemInfo.get(i), 0, ei, 3 * i, 3);
      // The gtype puts the dimension in the thousands, so a 2D polygon gets 2003.
      return new JGeometry(dims * 1000 + type, srid, ei, o);
    }

    /** Adds the geometry element e; returns its geometry type. */
    int geometry(Element e) throws DataException
    {
      String l = localName(e);
      if (l.equals("Point")) {
        // A point is etype 1 with interpretation 1.
        elem(1, 1);
        add(points(e), 0);
        return JGeometry.GTYPE_POINT;
      }
      if (l.equals("LineString") || l.equals("LinearRing")) {
        elem(2, 1);
        add(points(e), 0);
        return JGeometry.GTYPE_CURVE;
      }
      if (l.equals("Curve") || l.equals("CompositeCurve")) {
        curve(e, 0);
        return JGeometry.GTYPE_CURVE;
      }
      if (l.equals("Polygon") || l.equals("Surface")) {
        polygon(e);
        return JGeometry.GTYPE_POLYGON;
      }
      if (l.equals("Box") || l.equals("Envelope")) {
        // An optimized rectangle is etype 1003 with interpretation 3 and is stored as two corners,
        // read either from Envelope's lowerCorner and upperCorner or from Box's coordinates.
        elem(1003, 3);
        if (child(e, "lowerCorner") != null) {
          add(values(text(child(e, "lowerCorner"))), 0);
          add(values(text(child(e, "upperCorner"))), 0);
        } else
          add(points(e), 0);
        return JGeometry.GTYPE_POLYGON;
      }
      if (l.equals("CompositeSurface")) {
        surface(e, 1006);
        return JGeometry.GTYPE_POLYGON;
      }
      if (l.equals("Solid")) {
        solid(e);
        return JGeometry.GTYPE_SOLID;
      }
      if (l.equals("CompositeSolid")) {
        // The count of member solids is not known beforehand, so the header is added with 0 and
        // its interpretation is patched once members() returns.
        int at = elemInfo.size();
        elem(1008, 0);
        int n = members(e);
        ((int[])elemInfo.get(at))[2] = n;
        return JGeometry.GTYPE_SOLID;
      }
      int type;
      if (l.equals("MultiPoint"))
        type = JGeometry.GTYPE_MULTIPOINT;
      else if (l.equals("MultiLineString") || l.equals("MultiCurve"))
        type = JGeometry.GTYPE_MULTICURVE;
      else if (l.equals("MultiPolygon") || l.equals("MultiSurface"))
        type = JGeometry.GTYPE_MULTIPOLYGON;
      else if (l.equals("MultiSolid"))
        type = JGeometry.GTYPE_MULTISOLID;
      else if (l.equals("MultiGeometry"))
        type = JGeometry.GTYPE_COLLECTION;
      else
        throw new DataException("13034: unsupported GML geometry " + e.getNodeName());
      // Members are added flat after one another with no header of their own; the container's name
      // alone gives the type.
      members(e);
      return type;
    }

    /** Adds the geometries inside the member elements of e; returns their number. */
    int members(Element e) throws DataException
    {
      int n = 0;
      ArrayList c = children(e);
      for (int i = 0; i < c.size(); i++) {
        Element m = (Element)c.get(i);
        // Member containers are recognised by their name ending, e.g. pointMember or
        // surfaceMembers; other children such as boundedBy are skipped.
        if (!localName(m).endsWith("Member") && !localName(m).endsWith("Members"))
          continue;
        ArrayList g = children(m);
        for (int k = 0; k < g.size(); k++)
          if (isGeometry((Node)g.get(k))) {
            geometry((Element)g.get(k));
            n++;
          }
      }
      return n;
    }

    /** A curve (segments, or curve members of a composite) with the etype of a line (0) or ring (1005/2005). */
    void curve(Element e, int ringEtype) throws DataException
    {
      ArrayList parts = new ArrayList();   // Object[] {Integer interp, double[] points}
      // Segments are gathered in document order through any wrapper elements, each with
      // interpretation 1 (straight), 2 (arc) or 4 (circle).
      collectSegments(e, parts);
      if (parts.size() == 1) {
        Object[] p = (Object[])parts.get(0);
        // a circle (4) is a ring interpretation only; in a line or a compound it stays an arc (2)
        int interp = ((Integer)p[0]).intValue();
        elem(ringEtype == 0 ? 2 : ringEtype - 2, ringEtype == 0 ? Math.min(interp, 2) : interp);
        add((double[])p[1], 0);
        return;
      }
      // A compound header gets etype 4 for a line, or the ring etype 1005/2005 for a ring, with
      // the number of parts as its interpretation.
      elem(ringEtype == 0 ? 4 : ringEtype, parts.size());
      for (int i = 0; i < parts.size(); i++) {
        Object[] p = (Object[])parts.get(i);
        if (i == 0)
          elem(2, Math.min(((Integer)p[0]).intValue(), 2));
        else
          elemInfo.add(new int[] { ords.size() + 1 - dims, 2, Math.min(((Integer)p[0]).intValue(), 2) });
        add((double[])p[1], i == 0 ? 0 : dims);
      }
    }

    private void collectSegments(Element e, ArrayList parts) throws DataException
    {
      String l = localName(e);
      // Leaves of the segment tree; any other element is searched for segments inside it.
      if (l.equals("LineString") || l.equals("LineStringSegment") || l.equals("LinearRing")) {
        parts.add(new Object[] { Integer.valueOf(1), points(e) });
        return;
      }
      if (l.equals("Arc") || l.equals("ArcString") || l.equals("Circle")) {
        parts.add(new Object[] { Integer.valueOf(l.equals("Circle") ? 4 : 2), points(e) });
        return;
      }
      ArrayList c = children(e);
      for (int i = 0; i < c.size(); i++)
        collectSegments((Element)c.get(i), parts);
    }

    /** A polygon (or surface of polygon patches). */
    void polygon(Element e) throws DataException
    {
      // A Surface of patches is read as one polygon element set per patch, in order.
      Element patches = child(e, "patches");
      if (patches == null)
        patches = child(e, "polygonPatches");
      if (patches != null) {
        ArrayList p = children(patches);
        for (int i = 0; i < p.size(); i++)
          polygon((Element)p.get(i));
        return;
      }
      ArrayList c = children(e);
      for (int i = 0; i < c.size(); i++) {
        Element b = (Element)c.get(i);
        String l = localName(b);
        // Both the GML 3 exterior/interior and the GML 2 outerBoundaryIs/innerBoundaryIs are
        // accepted; other children are skipped.
        boolean outer = l.equals("exterior") || l.equals("outerBoundaryIs");
        if (!outer && !l.equals("interior") && !l.equals("innerBoundaryIs"))
          continue;
        ArrayList r = children(b);
        for (int k = 0; k < r.size(); k++)
          ring((Element)r.get(k), outer ? 1000 : 2000);
      }
    }

    void ring(Element r, int outer) throws DataException
    {
      if (localName(r).equals("LinearRing")) {
        // A LinearRing gives etype 1003/2003 with interpretation 1; any other ring goes through
        // curve as 1005/2005, or as 1003/2003 when it has a single segment.
        elem(outer + 3, 1);
        add(points(r), 0);
      } else
        curve(r, outer + 5);
    }

    /** A composite surface or shell with the given etype (1006 or 2006). */
    void surface(Element e, int etype) throws DataException
    {
      int at = elemInfo.size();
      // Added with a count of 0, which is patched with the number of polygons after all children
      // are read.
      elem(etype, 0);
      int n = 0;
      ArrayList c = children(e);
      for (int i = 0; i < c.size(); i++) {
        ArrayList g = children((Element)c.get(i));
        for (int k = 0; k < g.size(); k++)
          if (isGeometry((Node)g.get(k))) {
            Element p = (Element)g.get(k);
            if (localName(p).equals("CompositeSurface") || localName(p).equals("Shell")) {
              // a nested composite: its polygons count here
              int before = elemInfo.size();
              surface(p, etype);
              elemInfo.remove(before);
              n += countPolygons(before);
            } else {
              int before = elemInfo.size();
              polygon(p);
              n += countPolygons(before);
            }
          }
      }
      ((int[])elemInfo.get(at))[2] = n;
    }

    /**
     * Counts only outer elements (1003 polygons and 1005 compound rings). Interior rings and the
     * etype 2 parts of compounds are not counted, so each polygon counts once.
     */
    private int countPolygons(int from)
    {
      int n = 0;
      for (int i = from; i < elemInfo.size(); i++) {
        int et = ((int[])elemInfo.get(i))[1];
        if (et == 1003 || et == 1005)
          n++;
      }
      return n;
    }

    /** A solid: its exterior shell, then its interior shells. */
    void solid(Element e) throws DataException
    {
      // The solid header is followed by its shells: the exterior as etype 1006, and each interior
      // as 2006.
      elem(1007, 1);
      ArrayList c = children(e);
      for (int i = 0; i < c.size(); i++) {
        Element b = (Element)c.get(i);
        boolean outer = localName(b).equals("exterior");
        if (!outer && !localName(b).equals("interior"))
          continue;
        ArrayList s = children(b);
        for (int k = 0; k < s.size(); k++)
          surface((Element)s.get(k), outer ? 1006 : 2006);
      }
    }

    /** The ordinates of the points of e (pos, posList, coordinates, coord, pointMember...). */
    double[] points(Element e) throws DataException
    {
      ArrayList l = new ArrayList();
      collectPoints(e, l);
      double[] o = new double[l.size()];
      for (int i = 0; i < o.length; i++)
        o[i] = ((Double)l.get(i)).doubleValue();
      // For example, 5 ordinates with dims 2 fail here with 13355.
      if (o.length % dims != 0)
        throw new DataException("13355: the number of ordinates in " + e.getNodeName()
                                + " is not a multiple of " + dims);
      return o;
    }

    private void collectPoints(Node e, ArrayList l) throws DataException
    {
      // Any element other than pos, posList, coordinates or coord is searched as well, so points
      // inside pointMember or Point elements are collected in document order.
      for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
        if (c.getNodeType() != Node.ELEMENT_NODE)
          continue;
        String n = localName(c);
        if (n.equals("pos") || n.equals("posList")) {
          double[] v = values(text(c));
          for (int i = 0; i < v.length; i++)
            l.add(Double.valueOf(v[i]));
        } else if (n.equals("coordinates")) {
          Element ce = (Element)c;
          String cs = ce.getAttribute("cs"), ts = ce.getAttribute("ts"), dec = ce.getAttribute("decimal");
          String t = text(c);
          // The decimal mark is replaced before the text is split into tuples and values.
          if (dec != null && dec.length() > 0 && !dec.equals("."))
            t = t.replace(dec.charAt(0), '.');
          // Tuples are split on whitespace by default and values on commas, unless the ts and cs
          // attributes say otherwise.
          StringTokenizer tuples = new StringTokenizer(t, ts == null || ts.length() == 0 ? " \t\n\r" : ts);
          while (tuples.hasMoreTokens()) {
            StringTokenizer v = new StringTokenizer(tuples.nextToken(), cs == null || cs.length() == 0 ? "," : cs);
            while (v.hasMoreTokens())
              l.add(Double.valueOf(number(v.nextToken())));
          }
        } else if (n.equals("coord")) {
          String[] xyz = { "X", "Y", "Z" };
          // X, Y and Z are read in that order, and a missing one is skipped.
          for (int i = 0; i < 3; i++)
            if (child(c, xyz[i]) != null)
              l.add(Double.valueOf(number(text(child(c, xyz[i])))));
        } else
          collectPoints(c, l);
      }
    }
  }

  static double number(String s) throws DataException
  {
    try {
      // A NumberFormatException is turned into a DataException that carries the bad text.
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      throw new DataException("13034: invalid number in GML: " + s);
    }
  }

  static double[] values(String s) throws DataException
  {
    // Splits on whitespace; empty text gives an empty array.
    StringTokenizer t = new StringTokenizer(s);
    double[] v = new double[t.countTokens()];
    for (int i = 0; i < v.length; i++)
      v[i] = number(t.nextToken());
    return v;
  }
}
