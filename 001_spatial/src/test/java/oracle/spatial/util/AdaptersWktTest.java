/*
 * Checks that Adapters turns WKT (as text or CLOB) and WKB into SDO geometry STRUCTs and back, and
 * how it reports bad WKT. Each conversion is checked in one of two ways: the STRUCT is loaded into
 * a JGeometry to read its gtype, element info and ordinates, or it is written back to WKT and the
 * strings are compared. The WKT that Adapters writes gives every coordinate as a double, so "0"
 * comes back as "0.0".
 */
package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.BLOB;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

/** WKT and WKB conversions and their validation through Adapters. */
public class AdaptersWktTest
{
  @Test
  public void wktRoundTrips() throws Exception
  {
    STRUCT st = Adapters.wktToSTRUCT("POLYGON ((0 0, 4 0, 4 4, 0 4, 0 0))");
    JGeometry g = JGeometry.load(st);
    assertEquals(2003, g.getGType());
    // One exterior ring (etype 1003) of straight lines starts at ordinate 1.
    assertArrayEquals(new int[] { 1, 1003, 1 }, g.getElemInfo());
    assertArrayEquals(new double[] { 0, 0, 4, 0, 4, 4, 0, 4, 0, 0 }, g.getOrdinatesArray());
    assertEquals("POLYGON ((0.0 0.0, 4.0 0.0, 4.0 4.0, 0.0 4.0, 0.0 0.0))", Adapters.structToWktString(st));

    String[] wkts = {
      "POINT (1.5 -2.0)",
      "LINESTRING (0.0 0.0, 1.0 1.0, 2.0 0.0)",
      "POLYGON ((0.0 0.0, 10.0 0.0, 10.0 10.0, 0.0 10.0, 0.0 0.0), (2.0 2.0, 2.0 4.0, 4.0 4.0, 4.0 2.0, 2.0 2.0))",
      "MULTIPOLYGON (((0.0 0.0, 1.0 0.0, 1.0 1.0, 0.0 0.0)), ((5.0 5.0, 6.0 5.0, 6.0 6.0, 5.0 5.0)))",
      "GEOMETRYCOLLECTION (POINT (1.0 2.0), LINESTRING (0.0 0.0, 3.0 4.0))" };
    // Each string is already in output form, so a lossless round trip reproduces it exactly.
    for (int i = 0; i < wkts.length; i++)
      assertEquals(wkts[i], Adapters.structToWktString(Adapters.wktToSTRUCT(wkts[i])));

    // the CLOB forms
    oracle.sql.CLOB clob = Adapters.structToWkt(st);
    assertEquals(Adapters.structToWktString(st), clob.getSubString(1, (int)clob.length()));
    assertArrayEquals(g.getOrdinatesArray(), JGeometry.load(Adapters.wktToSTRUCT(clob)).getOrdinatesArray());

    // large and small coordinates come back as they went in
    String big = Adapters.structToWktString(Adapters.wktToSTRUCT("POINT (12345678 0.0001)"));
    // Reading the written text back must give the exact values, so the writer keeps all digits of
    // both large and small numbers.
    JGeometry p = JGeometry.load(Adapters.wktToSTRUCT(big));
    assertArrayEquals(new double[] { 12345678, 0.0001 }, p.getPoint());

    // the binary form
    BLOB wkb = Adapters.structToWkb(st);
    // WKB of this polygon: a 1-byte byte order, a 4-byte type, a 4-byte ring count, a 4-byte point
    // count, then 5 points of two 8-byte doubles.
    assertEquals(1 + 4 + 4 + 4 + 5 * 16, wkb.length());
    assertEquals(Adapters.structToWktString(st), Adapters.structToWktString(Adapters.wkbToSTRUCT(wkb)));
    assertEquals("TRUE", Adapters.validateWkb(wkb));
  }

  @Test
  public void malformedWktIsReported() throws Exception
  {
    SQLException e = assertThrows(SQLException.class,
                                  () -> Adapters.wktToSTRUCT("POLYGON ((0 0, 4 0, 4 x, 0 0))"));
    assertEquals("Malformed WKT", e.getMessage());
    assertEquals("TRUE", Adapters.validateWkt("LINESTRING (0 0, 1 1)"));
    String v = Adapters.validateWkt("LINESTRING (0 0, 1 1");
    assertTrue(v.startsWith("Invalid WKT"), v);
    // A bad ordinate is reported by the geometry type and the 1-based position of the point, here
    // the second.
    assertTrue(Adapters.validateWkt("LINESTRING (0 0, 1 a)").endsWith("LINESTRING point 2"));
    assertTrue(Adapters.validateWkt("POINT (1 2) junk").startsWith("Invalid WKT"));
  }
}
