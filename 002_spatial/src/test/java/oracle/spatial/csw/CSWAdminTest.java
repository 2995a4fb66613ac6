/*
 * Runs the CSWAdmin metadata calls against the test database and checks their effect, either by
 * querying the mdsys tables directly or by sending requests through CSWTestData.run to a
 * CSWCacheManager. Two tests share one static cache, which a daemon CSWCacheSyncThread keeps
 * current on its own connection. Because that thread works asynchronously, they poll up to 300
 * times at 50 ms (about 15 s) until a change appears in the cache. The last two tests first load
 * over a closed connection and expect SQLException, then repeat the load on a fresh connection to
 * show that the failure does not block it.
 */
package oracle.spatial.csw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.GeomMetaInfo;
import oracle.spatial.ws.Path;
import oracle.spatial.ws.PathElement;
import oracle.spatial.ws.PathInfo;
import oracle.xdb.XMLType;

import org.junit.jupiter.api.Test;

/**
 * K4: the CSWAdmin metadata calls and CSWCacheSyncThread taking a change of the domains into the
 * cache; a record type published, loaded by the sync thread, served (Transaction, GetRecords) and
 * dropped.
 */
class CSWAdminTest {

  /**
   * Returns the first column of the first row as text, or null when there is no row, which is why
   * counts are compared with strings such as "0".
   */
  static String one(Connection conn, String sql) throws Exception {
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /**
   * Static so that both tests share one cache and one sync thread; JUnit creates a new instance
   * for each test method, so an instance field would not carry over.
   */
  private static CSWCacheManager synced;

  /** One cache kept up to date by CSWCacheSyncThread, as the program runs it, for both tests. */
  static synchronized CSWCacheManager syncedCache() throws Exception {
    // The synchronized method and the null check build the cache and start the thread only once,
    // even when tests run in parallel.
    if (synced == null) {
      synced = CSWTestData.cache(CSWTestData.connection());
      // The sync thread gets its own connection, separate from each test's conn, with auto-commit
      // off so the driver does not commit each of its statements by itself.
      Connection syncConn = CSWTestData.connection();
      syncConn.setAutoCommit(false);
      CSWCacheSyncThread sync = new CSWCacheSyncThread(synced, syncConn);
      // A daemon thread does not keep the JVM alive, so the run can end while this thread is still
      // going.
      sync.setDaemon(true);
      sync.start();
    }
    return synced;
  }

  @Test
  void metadataCallsAndSyncThread() throws Exception {
    Connection conn = CSWTestData.connection();
    CSWCacheManager cache = syncedCache();
    // In the test data, Record in the csw namespace has id 1. An unknown namespace gives -1 rather
    // than an exception.
    int id = CSWAdmin.getRecordTypeId(conn, "http://www.opengis.net/cat/csw", "Record");
    assertEquals(1, id);
    assertEquals(-1, CSWAdmin.getRecordTypeId(conn, "urn:none", "Record"));

    // a new domain of values, logged for the sync thread, which loads it into the cache
    CSWAdmin.setDomainInfo(conn, id, null, "GetRecords.ElementSetName", new ArrayList<>(List.of("brief", "summary", "full")));
    // Polls GetDomain until the answer contains a value list. If that never happens, domain stays
    // null and the assertion message prints null.
    String domain = null;
    for (int i = 0; i < 300 && domain == null; i++) {
      Thread.sleep(50);
      String out = CSWTestData.run(conn, cache, "GetDomain", "", "<csw:ParameterName>GetRecords.ElementSetName</csw:ParameterName>");
      if (out.contains("<csw:ListOfValues>"))
        domain = out;
    }
    // The values must come back in the order they were given, and the update log table must be
    // empty once the change has been taken.
    assertTrue(domain != null && domain.contains("<csw:Value>brief</csw:Value><csw:Value>summary</csw:Value><csw:Value>full</csw:Value>"), domain);
    assertEquals("0", one(conn, "select count(*) from mdsys.CSW_RecordDomainUpdated$"));
    CSWAdmin.deleteDomainInfo(conn, id, "GetRecords.ElementSetName");
    assertEquals("0", one(conn, "select count(*) from mdsys.CSW_DomainInfo$ where parameterName = 'GetRecords.ElementSetName'"));

    CSWAdmin.setRecordViewMap(conn, "http://www.opengis.net/cat/csw", "Record", "BriefRecord",
        new XMLType(conn, "<map/>"), "brief");
    assertEquals("1", one(conn, "select count(*) from mdsys.CSW_RecordViewMap$ where viewSrcName = 'Record'"));
    CSWAdmin.deleteRecordViewMap(conn, "http://www.opengis.net/cat/csw", "Record", "BriefRecord", "brief");

    CSWAdmin.registerTypePluginMap(conn, "http://www.opengis.net/cat/csw", "Record", "oracle.spatial.csw.RecordPlugin");
    assertEquals("oracle.spatial.csw.RecordPlugin", one(conn, "select pluginName from mdsys.CSW_Plugin_Map$ where typeName = 'Record'"));

    // Only the title of the capabilities template is changed, the result is checked in
    // GetCapabilities, and the unchanged template is then written back so later runs see "Test
    // catalogue" again.
    String caps = one(conn, "select capabilitiesInfoTmpl from mdsys.CSW_CapabilitiesInfo$");
    CSWAdmin.setCapabilitiesInfo(conn, 1, new XMLType(conn, caps.replace("Test catalogue", "Catalogue of tests")));
    assertTrue(CSWTestData.run(conn, cache, "GetCapabilities", "", "").contains("<ows:Title>Catalogue of tests</ows:Title>"));
    CSWAdmin.setCapabilitiesInfo(conn, 1, new XMLType(conn, caps));
  }

  @Test
  void publishServeAndDrop() throws Exception {
    OracleConnection conn = (OracleConnection)CSWTestData.connection();
    CSWCacheManager cache = syncedCache();
    String ns = "http://www.example.com/cat", cat = "xmlns:cat=\"" + ns + "\"";
    // A single path step {ns}Extent, occurring once, gives the location of each record's geometry.
    // SRID 4326 matches the srsName EPSG:4326 of the inserted boxes.
    Path p = new Path();
    PathElement e = new PathElement();
    e.set(ns, "Extent");
    p.add(e);
    PathInfo extent = new PathInfo();
    extent.addPath(p);
    extent.setNumOfOccurrences(1);
    GeomMetaInfo g = new GeomMetaInfo(2);
    g.setSRID(4326);
    XMLType brief = new XMLType(conn, "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
        + "xmlns:csw=\"http://www.opengis.net/cat/csw\" " + cat + "><xsl:template match=\"/cat:Dataset\"><csw:BriefRecord>"
        + "<xsl:copy-of select=\"cat:Id\"/></csw:BriefRecord></xsl:template></xsl:stylesheet>");
    // The identifier XPath cat:Id is followed by the declaration of its prefix as the second list
    // item, and brief is passed for both stylesheet arguments.
    CSWAdmin.publishRecordType(conn, ns, "Dataset", new ArrayList<>(List.of("cat:Id", cat)), new ArrayList<>(List.of(extent)),
        null, new XMLType(conn, "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"" + ns
        + "\"><xsd:element name=\"Dataset\"/></xsd:schema>"), brief, brief, null, null, "XPATH", new ArrayList<>(List.of(g)),
        "EPSG", null);
    // the sync thread loads the published type into the running cache
    for (int i = 0; i < 300 && cache.getLastRecTypeUpdateTS().get(ns + CacheConstants.NS_SEP + "Dataset") == null; i++)
      Thread.sleep(50);

    // ID and BOX are replaced for each record: D1 gets the box 0,0 10,10 and D2 gets 50,50 60,60.
    // The query box 45,45 70,70 overlaps only D2's box, so GetRecords must return D2 and not D1.
    String dataset = "<cat:Dataset><cat:Id>ID</cat:Id><cat:Extent><gml:Box srsName=\"EPSG:4326\"><gml:coordinates>BOX"
        + "</gml:coordinates></gml:Box></cat:Extent></cat:Dataset>";
    assertTrue(CSWTestData.run(conn, cache, "Transaction", cat, "<csw:Insert>" + dataset.replace("ID", "D1").replace("BOX", "0,0 10,10")
        + dataset.replace("ID", "D2").replace("BOX", "50,50 60,60") + "</csw:Insert>").contains("<csw:totalInserted>2<"));
    String out = CSWTestData.run(conn, cache, "GetRecords", "resultType=\"results\" " + cat, "<csw:Query typeNames=\"cat:Dataset\">"
        + "<csw:ElementSetName>brief</csw:ElementSetName>" + CSWTestData.filter("<ogc:BBOX><ogc:PropertyName>cat:Extent</ogc:PropertyName>"
        + "<gml:Box><gml:coordinates>45,45 70,70</gml:coordinates></gml:Box></ogc:BBOX>") + "</csw:Query>");
    assertTrue(out.contains("<cat:Id>D2</cat:Id>") && !out.contains("D1"), out);

    // Dropping the type makes its id -1 again and removes its table; CSW_RT_2$ is the table the
    // test expects Dataset, the second type, to have had.
    CSWAdmin.dropRecordType(conn, ns, "Dataset");
    assertEquals(-1, CSWAdmin.getRecordTypeId(conn, ns, "Dataset"));
    assertEquals("0", one(conn, "select count(*) from tab where tname = 'CSW_RT_2$'"));
  }

  @Test
  void publishTypeWithoutSpatialPaths() throws Exception {
    OracleConnection conn = (OracleConnection)CSWTestData.connection();
    String ns = "http://www.example.com/notes";
    XMLType schema = new XMLType(conn, "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\""
        + ns + "\"><xsd:element name=\"Note\"/></xsd:schema>");
    // No spatial paths, stylesheets or geometry info are given. The publish must still return an
    // id above 1, since Record holds 1, and create the table CSW_RT_<id>$.
    CSWAdmin.publishRecordType(conn, ns, "Note", new ArrayList<>(List.of("n:Id", "xmlns:n=\"" + ns + "\"")), null, null,
        schema, null, null, null, null, "XPATH", null, null, null);
    int id = CSWAdmin.getRecordTypeId(conn, ns, "Note");
    assertTrue(id > 1, "id " + id);
    assertEquals("1", one(conn, "select count(*) from tab where tname = 'CSW_RT_" + id + "$'"));
    CSWAdmin.dropRecordType(conn, ns, "Note");
  }

  @Test
  void cacheLoadAfterLostConnection() throws Exception {
    Connection lost = CSWTestData.connection();
    lost.close();
    // After the load with the closed connection throws, a load under the same id on a fresh
    // connection must still leave a loaded cache.
    assertThrows(SQLException.class, () -> CSWCacheLoader.load("CSW_RELOAD", lost, false));
    CSWCacheLoader.load("CSW_RELOAD", CSWTestData.connection(), false);
    assertTrue(CSWCacheLoader.getCache("CSW_RELOAD").IsCacheLoaded());
  }

  @Test
  void typeLoadAfterLostConnection() throws Exception {
    CSWCacheManager cache = new CSWCacheManager();
    Connection lost = CSWTestData.connection();
    lost.close();
    assertThrows(SQLException.class, () -> cache.loadCSWTypeInfo(lost, true));
    Connection conn = CSWTestData.connection();
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> cache.loadCSWTypeInfo(conn, true));
    assertEquals(1, cache.getRecordTypeId("http://www.opengis.net/cat/csw" + CacheConstants.NS_SEP + "Record"));
  }
}
