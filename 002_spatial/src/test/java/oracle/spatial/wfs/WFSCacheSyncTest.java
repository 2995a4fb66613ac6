package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;

import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.junit.jupiter.api.Test;

/**
 * The cache of the configured feature types is loaded at start, and a row changed with plain
 * SQL in the registered feature table reaches the cached GetFeature through the change log and
 * WFSCacheSyncThread.
 */
class WFSCacheSyncTest {
    /**
     * The row must already be in the cache under this key. A missing row or NAME ends in a
     * NullPointerException, not in a failed assertion.
     */
    static String cachedName(CacheManager cm, String key) {
        Hashtable rows = (Hashtable)cm.getFeatureTableContent().get("WFSUSER.ROADS");
        return ((CacheItem)((Hashtable)rows.get(key)).get("NAME")).strVal();
    }

    /** The NAME of road 2 that GetFeature answers through the given cache. */
    static String servedName(CacheManager cm) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader("<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" " + WFSTestData.NS
            + "><wfs:Query typeName=\"myns:ROADS\"><ogc:Filter><ogc:GmlObjectId gml:id=\"2\"/></ogc:Filter>"
            + "</wfs:Query></wfs:GetFeature>"));
        Connection conn = WFSTestData.connection();
        XMLElement out = WFSProcessor.processWFSRequest((XMLElement)parser.getDocument().getDocumentElement(),
            conn, conn, cm, null, null, null);
        return out.getElementsByTagNameNS("http://www.example.com/myns", "NAME").item(0).getTextContent();
    }

    @Test
    void loadsAtStartAndFollowsAChangedRow() throws Exception {
        Connection conn = WFSTestData.connection();
        String oldPath = WSProperties.getPath();
        // The test's own WSConfig.xml is used only for this load. The old path is put back in
        // finally, even when the load throws, so later tests read their usual configuration.
        WSProperties.setPath(new File(getClass().getResource("/wfs/WSConfig.xml").toURI()).getPath());
        WSProperties.unload();
        try {
            CacheLoader.load("wfssynctest", conn, true);
        } finally {
            WSProperties.setPath(oldPath);
        }
        CacheManager cm = CacheLoader.getCache("wfssynctest");
        assertEquals("Mill Road", cachedName(cm, "2"));

        try (PreparedStatement ps = conn.prepareStatement("update WFSUSER.ROADS set NAME = ? where ID = 2")) {
            ps.setString(1, "Mill Street");
            ps.executeUpdate();
        }
        // the change is logged by the table's trigger (registerFeatureTable), the sync thread takes it
        conn.commit();
        // Waits up to 50 × 100 ms, about 5 seconds, for the sync thread. The assertion below
        // reports a timeout.
        for (int i = 0; i < 50 && !"Mill Street".equals(cachedName(cm, "2")); i++)
            Thread.sleep(100);
        assertEquals("Mill Street", cachedName(cm, "2"));
        // The served GetFeature must agree with the cache, not only the cache content table.
        assertEquals("Mill Street", servedName(cm));

        // Puts the name back, so a later run again finds "Mill Road", which the first assertion
        // expects.
        try (PreparedStatement ps = conn.prepareStatement("update WFSUSER.ROADS set NAME = ? where ID = 2")) {
            ps.setString(1, "Mill Road");
            ps.executeUpdate();
        }
        conn.commit();
    }
}
