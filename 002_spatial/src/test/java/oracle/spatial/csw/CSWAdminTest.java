package oracle.spatial.csw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.xdb.XMLType;

import org.junit.jupiter.api.Test;

/**
 * K4: the CSWAdmin calls the database stand-in can run, the ones that need the real database,
 * and CSWCacheSyncThread taking a change of the domains into the cache.
 */
class CSWAdminTest {

  static String one(Connection conn, String sql) throws Exception {
    try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @Test
  void metadataCallsAndSyncThread() throws Exception {
    Connection conn = CSWTestData.connection();
    CSWCacheManager cache = CSWTestData.cache(conn);
    int id = CSWAdmin.getRecordTypeId(conn, "http://www.opengis.net/cat/csw", "Record");
    assertEquals(1, id);
    assertEquals(-1, CSWAdmin.getRecordTypeId(conn, "urn:none", "Record"));

    // a new domain of values, logged for the sync thread, which loads it into the cache
    CSWAdmin.setDomainInfo(conn, id, null, "GetRecords.ElementSetName", new ArrayList<>(List.of("brief", "summary", "full")));
    Connection syncConn = CSWTestData.connection();
    syncConn.setAutoCommit(false);
    CSWCacheSyncThread sync = new CSWCacheSyncThread(cache, syncConn);
    sync.setDaemon(true);
    sync.start();
    String domain = null;
    for (int i = 0; i < 100 && domain == null; i++) {
      Thread.sleep(50);
      String out = CSWTestData.run(conn, cache, "GetDomain", "", "<csw:ParameterName>GetRecords.ElementSetName</csw:ParameterName>");
      if (out.contains("<csw:ListOfValues>"))
        domain = out;
    }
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

    String caps = one(conn, "select capabilitiesInfoTmpl from mdsys.CSW_CapabilitiesInfo$");
    CSWAdmin.setCapabilitiesInfo(conn, 1, new XMLType(conn, caps.replace("Test catalogue", "Catalogue of tests")));
    assertTrue(CSWTestData.run(conn, cache, "GetCapabilities", "", "").contains("<ows:Title>Catalogue of tests</ows:Title>"));
    CSWAdmin.setCapabilitiesInfo(conn, 1, new XMLType(conn, caps));
  }

  @Test
  void dropNeedsTheDatabase() throws Exception {
    OracleConnection conn = (OracleConnection)CSWTestData.connection();
    String ns = "http://www.opengis.net/cat/csw";
    assertTrue(assertThrows(SQLException.class, () -> CSWAdmin.dropRecordType(conn, ns, "Record"))
        .getMessage().contains("EXECUTE IMMEDIATE"));
    assertEquals(1, CSWAdmin.getRecordTypeId(conn, ns, "Record"));
  }
}
