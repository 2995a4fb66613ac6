package oracle.spatial.util;

import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;

/**
 * Writes KML 2.1 documents for the KML servlet: the geometries found in a
 * bounding box as placemarks, or, when a box holds too many geometries, a
 * region for each quarter of the box whose network link asks the servlet
 * for that quarter at the next level of detail.
 * <p>
 * Coordinates are written as they are stored (longitude, latitude and the
 * height of 3D data, with altitude mode absolute). Points, lines, polygons
 * (with their interior rings), the members of multi geometries and
 * collections, and the faces of surfaces and solids are written; arcs are
 * written by their vertices, the parts of compound curves as lines.
 */
public class ExtendedKML2
{
  static final String KML_NS = "http://earth.google.com/kml/2.1";
  static final String SERVLET_PATH = "/SpatialWS-SpatialWS-context-root/kmlservlet";

  /**
   * The placemarks of the geometries.
   * @param geoms        the geometries
   * @param tableNames   [0]: the table they come from (the document name)
   * @param label        [0]: the text before each placemark's number
   * @param LODs         [0]: the level of detail of the request
   */
  public static String to_KML(ArrayList geoms, String[] tableNames, String[] columnNames,
                              int numOfGeoms, String[] label, String[] LODs,
                              boolean[] polygonGotSmaller, String[] serverName, int[] serverPort)
  {
    StringBuffer sb = new StringBuffer();
    header(sb, tableNames[0] + " " + columnNames[0]);
    sb.append("<Folder>\n<name>LOD ").append(LODs[0]).append("</name>\n");
    for (int i = 0; i < geoms.size(); i++) {
      // A null label becomes "" through escape. Each name is the label followed by a 1-based
      // number, e.g. "Parcel 1".
      sb.append("<Placemark>\n<name>").append(escape(label[0])).append(i + 1).append("</name>\n");
      geometry((JGeometry)geoms.get(i), sb);
      sb.append("</Placemark>\n");
    }
    sb.append("</Folder>\n");
    return footer(sb);
  }

  /**
   * The regions of the four quarters of a box, each with a network link
   * that asks the servlet for the geometries in that quarter at the next
   * level of detail, and the outline of the box.
   * @param box          the outline of the box (its points give the extent)
   * @param numOfGeoms   the largest number of geometries to draw in one box
   */
  public static String to_KML(JGeometry box, String[] tableNames, String[] columnNames,
                              int numOfGeoms, String[] label, String[] LODs,
                              boolean[] polygonGotSmaller, String[] serverName, int[] serverPort)
  {
    double[] mbr = box.getMBR();
    // getMBR gives all minimums and then all maximums. For 3D data that is [minX, minY, minZ,
    // maxX, maxY, maxZ], so maxX is mbr[3].
    int d = mbr.length / 2;
    double minX = mbr[0], minY = mbr[1], maxX = mbr[d], maxY = mbr[d + 1];
    // The box is split at its middle. For 0,0 to 10,20 the quarters meet at 5,10.
    double midX = (minX + maxX) / 2, midY = (minY + maxY) / 2;
    int lod = 0;
    try {
      lod = Integer.parseInt(LODs[0].trim());
    } catch (RuntimeException e) {
      // A missing or unparsable LOD counts as 0, so the quarters are requested at LOD 1.
      lod = 0;
    }
    StringBuffer sb = new StringBuffer();
    header(sb, tableNames[0] + " " + columnNames[0]);
    sb.append("<Placemark>\n<name>LOD ").append(lod).append("</name>\n");
    geometry(box, sb);
    sb.append("</Placemark>\n");
    // Each quarter is west, south, east, north, in the order lower left, lower right, upper left,
    // upper right.
    double[][] quarters = { { minX, minY, midX, midY }, { midX, minY, maxX, midY },
                            { minX, midY, midX, maxY }, { midX, midY, maxX, maxY } };
    for (int q = 0; q < 4; q++) {
      double[] b = quarters[q];
      String bbox = b[0] + "," + b[1] + "," + b[2] + "," + b[3];
      // A quarter is loaded once its region covers at least 128 pixels, with no upper limit (-1).
      // The '&' of the query string is written as "&amp;" because the link sits in XML text.
      sb.append("<NetworkLink>\n<name>").append(bbox).append("</name>\n")
        .append("<Region>\n<LatLonAltBox><north>").append(b[3]).append("</north><south>").append(b[1])
        .append("</south><east>").append(b[2]).append("</east><west>").append(b[0])
        .append("</west></LatLonAltBox>\n<Lod><minLodPixels>128</minLodPixels><maxLodPixels>-1</maxLodPixels></Lod>\n</Region>\n")
        .append("<Link>\n<href>http://").append(serverName[0]).append(':').append(serverPort[0])
        .append(SERVLET_PATH).append("?BBOX=").append(bbox)
        .append("&amp;TABLENAME=").append(escape(tableNames[0]))
        .append("&amp;COLUMNNAME=").append(escape(columnNames[0]))
        .append("&amp;GEOMETRYCOUNT=").append(numOfGeoms)
        .append("&amp;LABEL=").append(escape(label[0]))
        .append("&amp;LOD=").append(lod + 1)
        .append("</href>\n<viewRefreshMode>onRegion</viewRefreshMode>\n</Link>\n</NetworkLink>\n");
    }
    return footer(sb);
  }

  private static void header(StringBuffer sb, String name)
  {
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"").append(KML_NS)
      .append("\">\n<Document>\n<name>").append(escape(name)).append("</name>\n");
  }

  private static String footer(StringBuffer sb)
  {
    return sb.append("</Document>\n</kml>").toString();
  }

  static String escape(String s)
  {
    if (s == null)
      return "";
    // '&' must be replaced first, or the '&' of "&lt;" and "&gt;" would be escaped again. Quotes
    // are left as they are, so this suits element text only.
    return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
  }

  /** Writes a geometry: one KML geometry, or a MultiGeometry of its parts. */
  static void geometry(JGeometry g, StringBuffer sb)
  {
    // Geometries of fewer than two dimensions are read as 2D.
    int dims = g.getDimensions() >= 2 ? g.getDimensions() : 2;
    ArrayList parts = new ArrayList();
    int[] ei = g.getElemInfo();
    double[] o = g.getOrdinatesArray();
    if (ei == null || o == null) {
      double[] p = g.getPoint();
      if (p != null)
        parts.add("<Point>" + altitude(p.length) + "<coordinates>" + coords(p, 0, p.length, p.length)
                  + "</coordinates></Point>");
    } else {
      StringBuffer polygon = null;
      int n = ei.length / 3;
      for (int t = 0; t < n; t++) {
        int et = ei[3 * t + 1], interp = ei[3 * t + 2];
        // Element offsets are 1-based. An element runs up to the start of the next one, or to the
        // end of the ordinates. With {1,1003,1, 11,2003,1} in 2D, the outer ring is o[0..10) and
        // the inner ring starts at o[10].
        int from = ei[3 * t] - 1, to = t + 1 < n ? ei[3 * (t + 1)] - 1 : o.length;
        // This matches exterior (1003) and interior (2003) rings. Interpretation 3 is a rectangle
        // given by two corners. Header elements of compound curves, surfaces and solids match no
        // branch; their line parts (2) are written as lines.
        if (et % 1000 == 3) {
          String ring = "<LinearRing><coordinates>"
                        + (interp == 3 ? rectangle(o, from, dims) : coords(o, from, to, dims))
                        + "</coordinates></LinearRing>";
          if (et == 2003) {
            // An interior ring joins the last exterior ring; one that comes before any exterior
            // ring is dropped.
            if (polygon != null)
              polygon.append("<innerBoundaryIs>").append(ring).append("</innerBoundaryIs>");
          } else {
            // A new exterior ring closes the polygon before it.
            if (polygon != null)
              parts.add(polygon.append("</Polygon>").toString());
            polygon = new StringBuffer("<Polygon>" + altitude(dims) + "<outerBoundaryIs>" + ring
                                       + "</outerBoundaryIs>");
          }
        } else if (et == 2) {
          parts.add("<LineString>" + altitude(dims) + "<coordinates>" + coords(o, from, to, dims)
                    + "</coordinates></LineString>");
        } else if (et == 1) {
          // A point cluster gives one Point for each point.
          for (int k = from; k + dims <= to; k += dims)
            parts.add("<Point>" + altitude(dims) + "<coordinates>" + coords(o, k, k + dims, dims)
                      + "</coordinates></Point>");
        } else if ((et == 1007 || et == 2007) && interp == 3 && dims == 3) {
          parts.addAll(boxFaces(o, from));
        }
      }
      if (polygon != null)
        parts.add(polygon.append("</Polygon>").toString());
    }
    // A single part is written bare, without a MultiGeometry.
    if (parts.size() == 1) {
      sb.append(parts.get(0)).append('\n');
      return;
    }
    sb.append("<MultiGeometry>\n");
    for (int i = 0; i < parts.size(); i++)
      sb.append(parts.get(i)).append('\n');
    sb.append("</MultiGeometry>\n");
  }

  private static String altitude(int dims)
  {
    return dims > 2 ? "<altitudeMode>absolute</altitudeMode>" : "";
  }

  /** The points [from, to) as KML tuples x,y[,z]. */
  private static String coords(double[] o, int from, int to, int dims)
  {
    StringBuffer sb = new StringBuffer();
    // A trailing incomplete point is skipped. Of 4D data only x, y and z are written.
    for (int i = from; i + dims <= to; i += dims) {
      if (i > from)
        sb.append(' ');
      sb.append(o[i]).append(',').append(o[i + 1]);
      if (dims > 2)
        sb.append(',').append(o[i + 2]);
    }
    return sb.toString();
  }

  /** The closed ring of an axis aligned rectangle from its two corners (at the first corner's height). */
  private static String rectangle(double[] o, int from, int dims)
  {
    // The corners are stored one point apart, so the second corner starts dims ordinates after the
    // first.
    double x1 = o[from], y1 = o[from + 1], x2 = o[from + dims], y2 = o[from + dims + 1];
    // The ring is closed by repeating the first corner: five points.
    double[] r = { x1, y1, x2, y1, x2, y2, x1, y2, x1, y1 };
    if (dims == 2)
      return coords(r, 0, r.length, 2);
    double z = o[from + 2];
    double[] r3 = new double[15];
    for (int i = 0; i < 5; i++) {
      r3[3 * i] = r[2 * i];
      r3[3 * i + 1] = r[2 * i + 1];
      r3[3 * i + 2] = z;
    }
    return coords(r3, 0, r3.length, 3);
  }

  /** The six faces of a box solid given by its two corners. */
  private static ArrayList boxFaces(double[] o, int from)
  {
    // The two corners of the box are read as 3D points, six ordinates from `from`.
    double x1 = o[from], y1 = o[from + 1], z1 = o[from + 2];
    double x2 = o[from + 3], y2 = o[from + 4], z2 = o[from + 5];
    double[][] faces = {
      { x1, y1, z1, x1, y2, z1, x2, y2, z1, x2, y1, z1, x1, y1, z1 },
      { x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2, x1, y1, z2 },
      { x1, y1, z1, x2, y1, z1, x2, y1, z2, x1, y1, z2, x1, y1, z1 },
      { x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1, x1, y2, z1 },
      { x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1, x1, y1, z1 },
      { x2, y1, z1, x2, y2, z1, x2, y2, z2, x2, y1, z2, x2, y1, z1 } };
    ArrayList l = new ArrayList();
    for (int f = 0; f < 6; f++)
      l.add("<Polygon>" + altitude(3) + "<outerBoundaryIs><LinearRing><coordinates>"
            + coords(faces[f], 0, 15, 3) + "</coordinates></LinearRing></outerBoundaryIs></Polygon>");
    return l;
  }
}
