/*
 * Checks reading GML 2, GML 3.1.1 and KML into SDO geometry STRUCTs, and writing GML 3.1.1 with
 * GML3 and reading it back. Geometries are built from WKT or stored from JGeometry through the
 * default connection. Readback is checked by loading the result into a JGeometry and comparing
 * gtype, SRID, element info and ordinates. Written GML is passed as the failure message, so a
 * failing case shows the document.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

/** GML 2, GML 3.1.1 and KML to SDO_GEOMETRY, and SDO_GEOMETRY to GML 3.1.1. */
public class GmlKmlTest
{
  /**
   * Each fragment is a document of its own, so its root element must declare the gml prefix
   * itself.
   */
  static final String NS = "xmlns:gml=\"http://www.opengis.net/gml\"";

  @Test
  public void readsGmlAndKml() throws Exception
  {
    // GML 2 form: rings sit in outerBoundaryIs and innerBoundaryIs, and each point is written as
    // comma-joined x,y. The srsName EPSG:4326 becomes SRID 4326.
    JGeometry g = JGeometry.load(Adapters.gmlToSTRUCT(
      "<gml:Polygon " + NS + " srsName=\"EPSG:4326\"><gml:outerBoundaryIs><gml:LinearRing>"
      + "<gml:coordinates>0,0 10,0 10,10 0,10 0,0</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs>"
      + "<gml:innerBoundaryIs><gml:LinearRing><gml:coordinates>2,2 2,4 4,4 4,2 2,2</gml:coordinates>"
      + "</gml:LinearRing></gml:innerBoundaryIs></gml:Polygon>"));
    assertEquals(2003, g.getGType());
    assertEquals(4326, g.getSRID());
    // The exterior ring has 5 points, which is 10 ordinates, so the hole's triplet starts at
    // ordinate 11.
    assertArrayEquals(new int[] { 1, 1003, 1, 11, 2003, 1 }, g.getElemInfo());

    // GML 3.1.1 form: each point is a space-separated pair in a posList. The second posList has no
    // srsDimension, so that case is read as 2D as well.
    g = JGeometry.load(Adapters.gml311ToSTRUCT(
      "<gml:MultiSurface " + NS + " srsName=\"urn:ogc:def:crs:EPSG::4326\">"
      + "<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList srsDimension=\"2\">"
      + "0 0 1 0 1 1 0 0</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>"
      + "<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>"
      + "5 5 6 5 6 6 5 5</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:surfaceMember>"
      + "</gml:MultiSurface>"));
    assertEquals(2007, g.getGType());
    // Two surfaces give multipolygon gtype 2007. Each ring has 4 points (8 ordinates), so the
    // second polygon starts at 9.
    assertArrayEquals(new int[] { 1, 1003, 1, 9, 1003, 1 }, g.getElemInfo());

    // Three values in a KML coordinate make a 3D point (3001). KML names no SRS, yet the result
    // has SRID 8307.
    g = JGeometry.load(Adapters.kmlToSTRUCT(
      "<Placemark><Point><coordinates>-71.5,42.25,100</coordinates></Point></Placemark>"));
    assertEquals(3001, g.getGType());
    assertEquals(8307, g.getSRID());
    assertArrayEquals(new double[] { -71.5, 42.25, 100 }, g.getPoint());
  }

  @Test
  public void writesGml3ThatReadsBack() throws Exception
  {
    Connection conn = DriverManager.getConnection("jdbc:default:connection:");
    STRUCT poly = Adapters.wktToSTRUCT("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))");
    String gml = GML3.to_GML3Geometry(poly, null, null);
    // Null srs arguments leave the srsName in the SDO: form.
    assertTrue(gml.startsWith("<gml:Polygon srsName=\"SDO:\""), gml);
    assertArrayEquals(JGeometry.load(poly).getOrdinatesArray(),
                      JGeometry.load(Adapters.gml311ToSTRUCT(gml)).getOrdinatesArray());

    // a 3D box solid is written as a solid of six explicit faces
    STRUCT box = JGeometry.store(new JGeometry(3008, 0, new int[] { 1, 1007, 3 },
                                               new double[] { 0, 0, 0, 2, 3, 4 }), conn);
    gml = GML3.to_GML3Geometry(box, null, null);
    // Splitting on a tag gives one piece more than the number of times the tag occurs, so this
    // counts surfaceMember elements.
    assertEquals(6, gml.split("<gml:surfaceMember>").length - 1, gml);
    JGeometry solid = JGeometry.load(Adapters.gml311ToSTRUCT(gml));
    assertEquals(3008, solid.getGType());
    // Only the first two triplets are compared: a solid (1007) of one element, then a composite
    // surface (1006) of 6 faces. The face triplets follow.
    assertArrayEquals(new int[] { 1, 1007, 1, 1, 1006, 6 },
                      java.util.Arrays.copyOf(solid.getElemInfo(), 6));

    // a 2D collection is split by SDO_UTIL.GETNUMELEM/EXTRACT in the database
    gml = GML3.to_GML3Geometry(Adapters.wktToSTRUCT("GEOMETRYCOLLECTION (POINT (1 2), LINESTRING (0 0, 3 4))"), null, null);
    assertTrue(gml.contains("<gml:geometryMember><gml:Point") && gml.contains("0.0 0.0 3.0 4.0"), gml);

    // an SRID known as legacy keeps the SDO: form
    gml = GML3.to_GML3Geometry(JGeometry.store(new JGeometry(1, 2, Double.NaN, 8307), conn), null, null);
    assertTrue(gml.startsWith("<gml:Point srsName=\"SDO:8307\""), gml);
  }

  @Test
  public void curvedRingsAndPatchesReadBack() throws Exception
  {
    Connection conn = DriverManager.getConnection("jdbc:default:connection:");
    // a circle polygon, and a polygon whose compound hole (an arc and a line) precedes another hole
    JGeometry[] polys = {
      new JGeometry(2003, 0, new int[] { 1, 1003, 4 }, new double[] { 0, -1, 1, 0, 0, 1 }),
      new JGeometry(2003, 0, new int[] { 1, 1003, 1, 11, 2005, 2, 11, 2, 2, 15, 2, 1, 19, 2003, 1 },
                    new double[] { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 2, 2, 3, 3, 4, 2, 2, 2,
                                   6, 6, 6, 8, 8, 8, 8, 6, 6, 6 }) };
    // Each geometry is written to GML, read back, and must match its element info and ordinates
    // exactly. The first is a circle given by three points (etype 1003, interpretation 4). The
    // second has a compound hole (2005) of 2 subelements, an arc and a line, followed by a plain
    // hole.
    for (int i = 0; i < polys.length; i++) {
      String gml = GML3.to_GML3Geometry(JGeometry.store(polys[i], conn), null, null);
      JGeometry g = JGeometry.load(Adapters.gml311ToSTRUCT(gml));
      assertArrayEquals(polys[i].getElemInfo(), g.getElemInfo(), gml);
      assertArrayEquals(polys[i].getOrdinatesArray(), g.getOrdinatesArray(), gml);
    }

    // a composite surface whose member is a surface of two patches counts two polygons
    JGeometry g = JGeometry.load(Adapters.gml311ToSTRUCT(
      "<gml:CompositeSurface " + NS + "><gml:surfaceMember><gml:Surface><gml:patches>"
      + "<gml:PolygonPatch><gml:exterior><gml:LinearRing><gml:posList>0 0 1 0 1 1 0 0</gml:posList>"
      + "</gml:LinearRing></gml:exterior></gml:PolygonPatch>"
      + "<gml:PolygonPatch><gml:exterior><gml:LinearRing><gml:posList>1 0 2 0 1 1 1 0</gml:posList>"
      + "</gml:LinearRing></gml:exterior></gml:PolygonPatch>"
      + "</gml:patches></gml:Surface></gml:surfaceMember></gml:CompositeSurface>"));
    // One composite surface of 2 polygons. Each ring has 4 points (8 ordinates), so the second
    // ring starts at 9.
    assertArrayEquals(new int[] { 1, 1006, 2, 1, 1003, 1, 9, 1003, 1 }, g.getElemInfo());
  }

  @Test
  public void unsupportedGeometryGivesNoClob() throws Exception
  {
    // an LRS line has no GML 3.1.1 form
    STRUCT lrs = JGeometry.store(new JGeometry(3302, 8307, new int[] { 1, 2, 1 }, new double[] { 0, 0, 0, 1, 1, 1 }),
                                 DriverManager.getConnection("jdbc:default:connection:"));
    // The gtype 3302 carries a measure dimension; for that, the CLOB writer returns null instead
    // of throwing.
    assertNull(GML3.to_GML3GeometryCLOB(lrs, "http://example.com/srs", "ex"));
  }
}
