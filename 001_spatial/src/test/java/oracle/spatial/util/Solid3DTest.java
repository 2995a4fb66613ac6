/*
 * Checks the 3D operations of Adapters: measures, relations, distances, element labels, affine
 * moves, extrusion, layer validation and point cloud clipping. Solids are stored through the
 * default connection as boxes given by two corners. The layer test runs an SQL resource script and
 * reads the diagnostic table it fills. The clip test writes points into a temporary BLOB with
 * writepts, clips them, and reads the kept points with readpts.
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.type.SdoNumberArray;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

/** The 3D calls of Adapters on boxes, a point, a line and an extruded polygon with a hole. */
public class Solid3DTest
{
  /**
   * Tolerance shared by every call that takes one.
   */
  static final NUMBER TOL = new NUMBER(0.005);

  /**
   * A solid (etype 1007, interpretation 3) given only by its minimum and maximum corners, so
   * corners holds six values: x1 y1 z1 x2 y2 z2.
   */
  static STRUCT box(Connection c, double... corners) throws Exception
  {
    return JGeometry.store(new JGeometry(3008, 0, new int[] { 1, 1007, 3 }, corners), c);
  }

  static void runScript(Connection c, String resource) throws Exception
  {
    InputStream in = Solid3DTest.class.getResourceAsStream(resource);
    // The (?m) flag makes ^ and $ match at each line, so only whole lines starting with "--" are
    // removed, and their newlines stay.
    String sql = new String(in.readAllBytes(), "UTF-8").replaceAll("(?m)^--.*$", "");
    Statement st = c.createStatement();
    // A statement ends at a semicolon followed by optional whitespace and then a newline or the
    // end of the text. Semicolons inside a line are kept, and blank pieces are skipped.
    for (String s : sql.split(";\\s*(\\n|$)"))
      if (s.trim().length() > 0)
        st.execute(s);
    st.close();
  }

  @Test
  public void measuresAndRelations() throws Exception
  {
    Connection c = DriverManager.getConnection("jdbc:default:connection:");
    // A 2 x 3 x 4 box, a small box inside it, and a box 3 units away along x.
    STRUCT box = box(c, 0, 0, 0, 2, 3, 4), small = box(c, 0.5, 0.5, 0.5, 1, 1, 1), far = box(c, 5, 0, 0, 6, 1, 1);
    STRUCT line = JGeometry.store(new JGeometry(3002, 0, new int[] { 1, 2, 1 }, new double[] { 5, 5, 5, 5, 5, 9 }), c);

    // Volume is 2*3*4 = 24, and surface area is 2*(6+8+12) = 52.
    assertEquals(24, Adapters.volume(box, TOL).doubleValue(), 1e-9);
    assertEquals(52, Adapters.area(box, TOL).doubleValue(), 1e-9);
    // The line runs from z 5 to z 9, a length of 4.
    assertEquals(4, Adapters.length(line, new NUMBER(3), TOL).doubleValue(), 1e-9);
    assertEquals("TRUE", Adapters.anyInteract(box, small, "FALSE", TOL));
    assertEquals("FALSE", Adapters.anyInteract(box, far, "FALSE", TOL));
    assertEquals("TRUE", Adapters.inside3d(small, box, "FALSE", TOL));
    assertEquals("FALSE", Adapters.inside3d(box, small, "FALSE", TOL));
    assertEquals(3, Adapters.distance(box, far, TOL).doubleValue(), 1e-9);
    // The box corner (2,3,4) is nearest the line point (5,5,5). The gaps are 3, 2 and 1, so the
    // distance is sqrt(9+4+1).
    assertEquals(Math.sqrt(14), Adapters.distance(box, line, TOL).doubleValue(), 1e-9);
    // The two nearest points sit on the faces x = 2 and x = 5, and both have y = z = 0.
    assertArrayEquals(new double[] { 2, 0, 0, 5, 0, 0 },
                      JGeometry.load(Adapters.closestPoints(box, far, TOL)).getOrdinatesArray(), 1e-9);
    // The centroid of the box is the midpoint of its corners.
    assertArrayEquals(new double[] { 1, 1.5, 2 }, JGeometry.load(Adapters.centroid_3d(box, TOL)).getPoint(), 1e-9);

    // elements by label: the second face of the outer shell is the top
    STRUCT top = Adapters.extract3d(box, "1,2");
    // Label "1,2" names the second face of the first element, the ring at z = 4.
    assertArrayEquals(new double[] { 0, 0, 4, 2, 0, 4, 2, 3, 4, 0, 3, 4, 0, 0, 4 },
                      JGeometry.load(top).getOrdinatesArray());
    assertEquals("1,2", Adapters.getlabelbyelement(box, top, TOL));
    // Triplets in the expanded element info: one solid, one composite surface and six faces.
    assertEquals(1 + 1 + 6, JGeometry.load(Adapters.expandG3Dgeoms(box)).getElemInfo().length / 3);

    // translation by (1, 2, 3)
    STRUCT moved = Adapters.affineTransforms(box, "TRUE", new NUMBER(1), new NUMBER(2), new NUMBER(3),
      "FALSE", null, new NUMBER(1), new NUMBER(1), new NUMBER(1), "FALSE", null, null, new NUMBER(0), new NUMBER(3),
      "FALSE", new NUMBER(0), new NUMBER(0), new NUMBER(0), new NUMBER(0), new NUMBER(0), new NUMBER(0),
      "FALSE", null, null, new NUMBER(3), "FALSE", null, null);
    assertArrayEquals(new double[] { 1, 2, 3, 3, 5, 7 }, JGeometry.load(moved).getOrdinatesArray(), 1e-9);
  }

  @Test
  public void extrusionAndValidation() throws Exception
  {
    Connection c = DriverManager.getConnection("jdbc:default:connection:");
    STRUCT sq = Adapters.wktToSTRUCT("POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0), (1 1, 1 2, 2 2, 2 1, 1 1))");
    SdoNumberArray ten = new SdoNumberArray(new NUMBER[] { new NUMBER(10) });
    SdoNumberArray zero = new SdoNumberArray(new NUMBER[] { new NUMBER(0) });
    // The base is 16 minus a hole of 1, so 15, and it is extruded from 0 to 10: 15 * 10 = 150.
    STRUCT solid = Adapters.extrusion2(sq, ten, zero, TOL, null);
    assertEquals(3008, JGeometry.load(solid).getGType());
    assertEquals(150, Adapters.volume(solid, TOL).doubleValue(), 1e-9);
    assertEquals("TRUE", Adapters.validateGeom(solid, "FALSE", new NUMBER(0), TOL));
    // a ground above the top comes back as a point whose type is the error number
    assertEquals(54554, JGeometry.load(Adapters.extrusion2(sq, zero, ten, TOL, null)).getGType());

    runScript(c, "/geometry/layer3d.sql");
    // The returned 3 matches the "Rows Processed 3" line checked below.
    assertEquals(3, Adapters.validate_layer_with_context_3D("SOLIDS3D", "GEOM", "SOLIDS3D_DIAG",
                                                             new NUMBER(2), "FALSE", new NUMBER(0), TOL).intValue());
    c = DriverManager.getConnection("jdbc:default:connection:");
    // NULLS LAST puts the row with a null SDO_ROWID, the rows-processed summary, at the end.
    ResultSet rs = c.createStatement().executeQuery("SELECT RESULT FROM SOLIDS3D_DIAG ORDER BY SDO_ROWID NULLS LAST");
    ArrayList found = new ArrayList();
    while (rs.next())
      found.add(rs.getString(1));
    // The row of the failing solid has the error number followed by the element counts at the
    // place of the error.
    assertEquals("54502 Point:0,Edge:3,Ring:1,Polygon:1,Comp-Surf:1,Solid:1,Multi:0,", found.get(0));
    assertEquals("NULL", found.get(1));
    assertEquals("Rows Processed 3", found.get(2));
  }

  @Test
  public void pointCloudClip() throws Exception
  {
    Connection c = DriverManager.getConnection("jdbc:default:connection:");
    // The first point is inside the box and has a fourth ordinate of 7. The second is also inside
    // but its 7 is now 50, outside the range. The third lies outside the box. Only pt_id 1 meets
    // both tests.
    Adapters.Ptclass[] pts = {
      new Adapters.Ptclass(new double[] { 1, 1, 1, 7 }, 4, 1, 1),
      new Adapters.Ptclass(new double[] { 1, 1, 1, 50 }, 4, 1, 2),
      new Adapters.Ptclass(new double[] { 9, 9, 9, 7 }, 4, 1, 3) };
    BLOB in = BLOB.createTemporary(c, true, BLOB.DURATION_SESSION);
    // Writes 3 points of 4 ordinates into the BLOB.
    Adapters.writepts(in, 3, 4, pts);
    // the fourth ordinate must lie in [0, 10]
    STRUCT range = new STRUCT("MDSYS.SDO_PC_RANGE", new Object[] {
      new oracle.sql.ARRAY("MDSYS.SDO_NUMBER_ARRAY", new double[] { 0 }),
      new oracle.sql.ARRAY("MDSYS.SDO_NUMBER_ARRAY", new double[] { 10 }) });
    BLOB out = Adapters.pctrclip(box(c, 0, 0, 0, 2, 3, 4), range, in, new NUMBER(3), new NUMBER(4),
                                 null, null, TOL);
    Adapters.Ptclass[] kept = new Adapters.Ptclass[1];
    // The output holds one point: four 8-byte ordinates plus 8 more bytes.
    assertEquals(4 * 8 + 8, out.length());
    Adapters.readpts(out, 1, 4, kept);
    // The kept point is the one both inside the box and inside the range.
    assertEquals(1, kept[0].pt_id);
  }
}
