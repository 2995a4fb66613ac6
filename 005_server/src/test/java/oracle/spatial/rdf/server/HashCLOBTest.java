package oracle.spatial.rdf.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.sql.CLOB;

import org.junit.jupiter.api.Test;

/** hashCLOB, as the database calls it on a CLOB. */
class HashCLOBTest {

  @Test
  void hashOfSlices() throws Exception {
    StringBuilder sb = new StringBuilder();
    // 5000 characters make one full 4096-character slice and a 904-character rest.
    for (int i = 0; i < 5000; i++)
      sb.append((char) ('a' + i % 26));
    String text = sb.toString();
    // slices of 4096 characters, XOR-ed onto the seed
    int expected = 0x9e3779b9 ^ text.substring(0, 4096).hashCode() ^ text.substring(4096).hashCode();
    assertEquals(expected, SQLEntryPoints.hashCLOB(new CLOB(text)));
  }
}
