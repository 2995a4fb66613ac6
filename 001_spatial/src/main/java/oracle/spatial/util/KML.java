/*
 * Turns a KML geometry element into a JGeometry with SRID 8307. fromNodeToGeometry locates the
 * first geometry element with find and scans every coordinates tuple under it once to choose 2 or
 * 3 dimensions. geometry then walks the element recursively, appending element info and ordinates
 * to one GML.Builder, and the type it returns becomes the result's gtype. dims is set on the
 * builder before geometry runs because each coordinates call reads it.
 */
package oracle.spatial.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads KML geometries (Point, LineString, LinearRing, Polygon with
 * outerBoundaryIs/innerBoundaryIs, MultiGeometry) into JGeometry objects.
 * KML coordinates are longitude,latitude[,altitude] tuples in WGS 84, so the
 * result has SRID 8307, and 3 dimensions when any tuple has an altitude.
 */
public class KML
{
  static final int KML_SRID = 8307;

  static final String[] GEOMETRY_NAMES = { "Point", "LineString", "LinearRing", "Polygon", "MultiGeometry" };

  /** The geometry of a KML geometry element (or of the first one inside node). */
  public static JGeometry fromNodeToGeometry(Node node) throws DataException
  {
    Element e = find(node);
    if (e == null)
      throw new DataException("13034: no KML geometry in element " + (node == null ? null : node.getNodeName()));
    ArrayList tuples = new ArrayList();
    collectTuples(e, tuples);
    // One altitude anywhere makes the whole geometry 3D, so coordinates pads every element to the
    // same stride.
    int dims = 2;
    for (int i = 0; i < tuples.size(); i++)
      if (((double[])tuples.get(i)).length > 2)
        dims = 3;
    GML.Builder b = new GML.Builder();
    b.dims = dims;
    int type = geometry(e, b);
    return b.result(type, KML_SRID);
  }

  /**
   * Depth-first and pre-order: a document stands for its root element, a matching element is
   * returned before its children are searched, and null means no geometry below n.
   */
  static Element find(Node n)
  {
    if (n == null)
      return null;
    if (n.getNodeType() == Node.DOCUMENT_NODE)
      n = ((org.w3c.dom.Document)n).getDocumentElement();
    if (n.getNodeType() == Node.ELEMENT_NODE)
      for (int i = 0; i < GEOMETRY_NAMES.length; i++)
        if (GML.localName(n).equals(GEOMETRY_NAMES[i]))
          return (Element)n;
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      Element e = find(c);
      if (e != null)
        return e;
    }
    return null;
  }

  private static int geometry(Element e, GML.Builder b) throws DataException
  {
    String l = GML.localName(e);
    if (l.equals("Point")) {
      b.elem(1, 1);
      b.add(coordinates(e, b.dims), 0);
      return JGeometry.GTYPE_POINT;
    }
    if (l.equals("LineString") || l.equals("LinearRing")) {
      b.elem(2, 1);
      b.add(coordinates(e, b.dims), 0);
      return JGeometry.GTYPE_CURVE;
    }
    if (l.equals("Polygon")) {
      // Children other than outerBoundaryIs and innerBoundaryIs are skipped, and each boundary's
      // coordinates are gathered from anywhere below it, for example inside its LinearRing.
      ArrayList c = GML.children(e);
      for (int i = 0; i < c.size(); i++) {
        Element r = (Element)c.get(i);
        String n = GML.localName(r);
        if (!n.equals("outerBoundaryIs") && !n.equals("innerBoundaryIs"))
          continue;
        b.elem(n.equals("outerBoundaryIs") ? 1003 : 2003, 1);
        b.add(coordinates(r, b.dims), 0);
      }
      return JGeometry.GTYPE_POLYGON;
    }
    if (l.equals("MultiGeometry")) {
      ArrayList c = GML.children(e);
      int common = -1;
      for (int i = 0; i < c.size(); i++) {
        // Each child is searched, so a geometry wrapped in another element still counts, and
        // children with no geometry are ignored.
        Element m = find((Node)c.get(i));
        if (m == null)
          continue;
        int t = geometry(m, b);
        // common starts at -1, takes the first member's type and drops to 0 at any mismatch:
        // Point, Point gives MULTIPOINT; Point, LineString gives COLLECTION; a MultiGeometry with
        // no geometry members also gives COLLECTION.
        common = common == -1 || common == t ? t : 0;
      }
      switch (common) {
      case JGeometry.GTYPE_POINT: return JGeometry.GTYPE_MULTIPOINT;
      case JGeometry.GTYPE_CURVE: return JGeometry.GTYPE_MULTICURVE;
      case JGeometry.GTYPE_POLYGON: return JGeometry.GTYPE_MULTIPOLYGON;
      default: return JGeometry.GTYPE_COLLECTION;
      }
    }
    throw new DataException("13034: unsupported KML geometry " + e.getNodeName());
  }

  private static void collectTuples(Node n, ArrayList tuples) throws DataException
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if (GML.localName(c).equals("coordinates")) {
        // Tuples are separated by whitespace and values by commas, so "1, 2" splits into "1," and
        // "2", each with one value, and throws.
        StringTokenizer t = new StringTokenizer(GML.text(c));
        while (t.hasMoreTokens()) {
          StringTokenizer v = new StringTokenizer(t.nextToken(), ",");
          double[] tuple = new double[v.countTokens()];
          for (int i = 0; i < tuple.length; i++)
            tuple[i] = GML.number(v.nextToken());
          if (tuple.length < 2)
            throw new DataException("13034: KML coordinates need longitude and latitude");
          tuples.add(tuple);
        }
      } else
        collectTuples(c, tuples);
    }
  }

  /** The ordinates of the coordinates inside e, dims a point (a missing altitude is 0). */
  private static double[] coordinates(Element e, int dims) throws DataException
  {
    ArrayList tuples = new ArrayList();
    collectTuples(e, tuples);
    double[] o = new double[tuples.size() * dims];
    for (int i = 0; i < tuples.size(); i++) {
      double[] t = (double[])tuples.get(i);
      for (int k = 0; k < dims; k++)
        o[i * dims + k] = k < t.length ? t[k] : 0;
    }
    return o;
  }
}
