package oracle.spatial.util;

import static org.junit.jupiter.api.Assertions.*;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

/** G3: buffer, Visvalingam-Whyatt simplification and the approximate union of rings. */
public class BufferSimplifyTest
{
  @Test
  public void bufferSimplifyAndRingUnion() throws Exception
  {
    // the 12 x 12 buffer of a 10 x 10 square with round corners; its 2 x 2 hole closes
    STRUCT sq = Adapters.wktToSTRUCT("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))");
    JGeometry b = JGeometry.load(Adapters.buffer(sq, new NUMBER(1), new NUMBER(0), new NUMBER(0), new NUMBER(0.001)));
    assertEquals(2003, b.getGType());
    assertEquals(3, b.getElemInfo().length);
    assertEquals(144 - 4 + Math.PI, b.toJTS().getArea(), 0.01);
    assertArrayEquals(new double[] { -1, -1, 11, 11 }, b.getMBR(), 1e-9);

    // half of the 9 vertices go, the peak stays
    STRUCT line = Adapters.wktToSTRUCT("LINESTRING (0 0, 1 0.1, 2 0, 3 0.1, 4 0, 5 5, 6 0, 7 0.1, 8 0)");
    assertEquals("LINESTRING (0.0 0.0, 4.0 0.0, 5.0 5.0, 6.0 0.0, 8.0 0.0)",
                 Adapters.structToWktString(Adapters.simplifyVW(line, new NUMBER(50), new NUMBER(0.0000005), new NUMBER(0))));

    // two squares joined through the column they share; the ring needs more points than the
    // input has vertices
    STRUCT two = Adapters.wktToSTRUCT("MULTIPOLYGON (((0 4, 1 4, 1 7, 0 7, 0 4)), ((1 9, 3 9, 3 12, 1 12, 1 9)))");
    assertEquals("POLYGON ((0.0 4.0, 1.0 4.0, 1.0 7.0, 1.0 9.0, 3.0 9.0, 3.0 12.0, 1.0 12.0, 1.0 9.0, 1.0 7.0, 0.0 7.0, 0.0 4.0))",
                 Adapters.structToWktString(Adapters.ringUnionApprox(two, new NUMBER(0.001))));
  }
}
