package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

/** Buffer, Visvalingam-Whyatt simplification and the approximate union of rings. */
public class BufferSimplifyTest
{
  @Test
  public void bufferSimplifyAndRingUnion() throws Exception
  {
    // the 12 x 12 buffer of a 10 x 10 square with round corners; its 2 x 2 hole closes
    STRUCT sq = Adapters.wktToSTRUCT("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))");
    // The 2 x 2 hole shrinks by 1 on every side, so it closes.
    JGeometry b = JGeometry.load(Adapters.buffer(sq, new NUMBER(1), new NUMBER(0), new NUMBER(0), new NUMBER(0.001)));
    assertEquals(2003, b.getGType());
    // A single element triple means one outer ring and no hole left.
    assertEquals(3, b.getElemInfo().length);
    // Area worked out: 100 + 4 * 10 * 1 for the sides + pi * 1 * 1 for the four quarter-circle
    // corners = 140 + pi.
    assertEquals(144 - 4 + Math.PI, b.toJTS().getArea(), 0.01);
    // The bounding box grows by the buffer distance on every side.
    assertArrayEquals(new double[] { -1, -1, 11, 11 }, b.getMBR(), 1e-9);

    // half of the 9 vertices go, the peak stays
    STRUCT line = Adapters.wktToSTRUCT("LINESTRING (0 0, 1 0.1, 2 0, 3 0.1, 4 0, 5 5, 6 0, 7 0.1, 8 0)");
    // The small bumps each span a triangle of area 0.1 and are dropped, while the peak at (5 5)
    // spans a large one and stays.
    assertEquals("LINESTRING (0.0 0.0, 4.0 0.0, 5.0 5.0, 6.0 0.0, 8.0 0.0)",
                 Adapters.structToWktString(Adapters.simplifyVW(line, new NUMBER(50), new NUMBER(0.0000005), new NUMBER(0))));

    // two squares joined through the column they share; the ring needs more points than the
    // input has vertices
    STRUCT two = Adapters.wktToSTRUCT("MULTIPOLYGON (((0 4, 1 4, 1 7, 0 7, 0 4)), ((1 9, 3 9, 3 12, 1 12, 1 9)))");
    // The ring runs from (1 7) to (1 9) and back along the same segment, a zero-width bridge; 11
    // points against 10 input vertices.
    assertEquals("POLYGON ((0.0 4.0, 1.0 4.0, 1.0 7.0, 1.0 9.0, 3.0 9.0, 3.0 12.0, 1.0 12.0, 1.0 9.0, 1.0 7.0, 0.0 7.0, 0.0 4.0))",
                 Adapters.structToWktString(Adapters.ringUnionApprox(two, new NUMBER(0.001))));
  }

  @Test
  public void bufferOfSurfaceKeepsFaceHole() throws Exception
  {
    // a 3D surface of one 10 x 10 face with a 2 x 2 hole: the 0.5 buffer keeps a 1 x 1 hole
    STRUCT face = JGeometry.store(new JGeometry(3003, 0, new int[] { 1, 1006, 1, 1, 1003, 1, 16, 2003, 1 },
      new double[] { 0, 0, 5, 10, 0, 5, 10, 10, 5, 0, 10, 5, 0, 0, 5, 2, 2, 5, 2, 4, 5, 4, 4, 5, 4, 2, 5, 2, 2, 5 }),
      DriverManager.getConnection("jdbc:default:connection:"));
    // The hole starts at ordinate 16, after five 3D vertices (15 ordinates).
    JGeometry b = JGeometry.load(Adapters.buffer(face, new NUMBER(0.5), new NUMBER(0), new NUMBER(0), new NUMBER(0.001)));
    // Area: 100 + 4 * 10 * 0.5 + pi * 0.25 for the outer ring, less the 1 x 1 hole left from 2 x 2
    // shrunk by 0.5 per side.
    assertEquals(120 + Math.PI / 4 - 1, b.toJTS().getArea(), 0.01);
  }

  @Test
  public void geodeticBufferIsInMeters() throws Exception
  {
    // 1000 m about a lon/lat point on WGS 84; its area measured by hand on the ellipsoid (local
    // east/north meters from the prime vertical and meridian radii at 37.8 N)
    STRUCT pt = JGeometry.store(new JGeometry(-122.4, 37.8, Double.NaN, 8307),
                                DriverManager.getConnection("jdbc:default:connection:"));
    // Semi-major axis and inverse flattening of WGS 84; the distance is in meters, not degrees.
    JGeometry b = JGeometry.load(Adapters.buffer(pt, new NUMBER(1000), new NUMBER(6378137),
                                                 new NUMBER(298.257223563), new NUMBER(0.1)));
    assertEquals(8307, b.getSRID());
    // e2 is the WGS 84 squared eccentricity; n and m are the prime vertical and meridian radii at
    // 37.8 N.
    double lat = Math.toRadians(37.8), e2 = 0.00669437999014, s = 1 - e2 * Math.sin(lat) * Math.sin(lat);
    double n = 6378137 / Math.sqrt(s), m = 6378137 * (1 - e2) / (s * Math.sqrt(s));
    double[] o = b.getOrdinatesArray();
    double area = 0;
    // Shoelace sum over the ring in local east/north meters; half of it must be within 0.1% of pi
    // * 1000 * 1000.
    for (int i = 0; i + 3 < o.length; i += 2)
      area += n * Math.cos(lat) * Math.toRadians(o[i] + 122.4) * m * Math.toRadians(o[i + 3] - 37.8)
            - n * Math.cos(lat) * Math.toRadians(o[i + 2] + 122.4) * m * Math.toRadians(o[i + 1] - 37.8);
    assertEquals(Math.PI * 1000 * 1000, area / 2, 0.001 * Math.PI * 1000 * 1000);
    // The west edge lies 1000 m along the parallel, whose radius is n * cos(lat), converted to
    // degrees.
    assertEquals(-122.4 - 1000 / (n * Math.cos(lat)) * 180 / Math.PI, b.getMBR()[0], 1e-6);
  }
}
