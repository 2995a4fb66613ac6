package oracle.spatial.csw;

import java.sql.Connection;
import oracle.xml.parser.v2.XMLElement;
import org.junit.jupiter.api.Test;

class ScratchTest {
  @Test
  void run() throws Exception {
    Connection conn = CSWTestData.connection();
    CSWCacheManager cache = CSWTestData.cache(conn);
    String[] reqs = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("/tmp/csw-reqs.txt"))).split("\n");
    for (String r : reqs) {
      if (r.trim().isEmpty()) continue;
      XMLElement res = CSWTestData.process(r, conn, cache);
      System.out.println("REQ: " + r);
      System.out.println("RES: " + (res == null ? null : CSWTestData.text(res)));
    }
  }
}
