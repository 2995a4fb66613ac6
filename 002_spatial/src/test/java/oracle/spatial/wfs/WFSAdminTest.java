/*
 * Checks the admin API. registerXMLTypeColumn is expected to wrap an existing schema in the given
 * namespace. A document-based feature type is published while a cache is running, and a sync
 * thread started afterwards loads it. The type is then served through Transaction insert, a
 * GetFeature BBOX query, a table load, an Update, and finally dropped. The second test publishes a
 * type with no spatial paths and checks that its table exists.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.GeomMetaInfo;
import oracle.spatial.ws.Path;
import oracle.spatial.ws.PathElement;
import oracle.spatial.ws.PathInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xdb.XMLType;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.junit.jupiter.api.Test;

/**
 * The admin API: the XSD wrapper of an XML type column; a document-based feature type
 * published while the cache runs (loaded by its sync thread), served (Transaction, GetFeature
 * with the stored documents, Update) and dropped.
 */
class WFSAdminTest {
    @Test
    void registerXMLTypeColumnWrapsTheType() throws Exception {
        // Builds the schema from the class-path resource /wfs/note.xsd.
        XMLSchema schema = (XMLSchema)new XSDBuilder().build(getClass().getResource("/wfs/note.xsd"));
        // The result must have the given namespace as its target. Its first xsd:import must point
        // at the servlet address given here, followed by the query xmlTypeId=7.
        XMLDocument doc = WFSAdmin.registerXMLTypeColumn(schema, "Note", "http://www.example.com/myns",
            "ROADNOTE", "7", "http://localhost/wfsservlet");
        String xsd = doc.getDocumentElement().getAttribute("targetNamespace") + " "
            + ((org.w3c.dom.Element)doc.getElementsByTagName("xsd:import").item(0)).getAttribute("schemaLocation");
        assertTrue(xsd.equals("http://www.example.com/myns http://localhost/wfsservlet?xmlTypeId=7"), xsd);
    }

    /**
     * Builds a PathInfo holding one Path, with one element per step, all in namespace ns; path(ns,
     * "Park", "Id") gives the steps Park then Id.
     */
    static PathInfo path(String ns, String... steps) {
        Path p = new Path();
        for (String s : steps) {
            PathElement e = new PathElement();
            e.set(ns, s);
            p.add(e);
        }
        PathInfo pi = new PathInfo();
        pi.addPath(p);
        return pi;
    }

    /**
     * Replaces every occurrence of "NS" in the request with the test and parks namespace
     * declarations, so a request may not use those two letters for anything else. The same
     * connection is passed for both connection parameters.
     */
    static String run(CacheManager cm, String request) throws Exception {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(request.replace("NS", WFSTestData.NS + " xmlns:parks=\"http://www.example.com/parks\"")));
        Connection conn = WFSTestData.connection();
        StringWriter out = new StringWriter();
        XMLElement e = WFSProcessor.processWFSRequest((XMLElement)parser.getDocument().getDocumentElement(), conn, conn, cm, null, null, null);
        ((XMLDocument)e.getOwnerDocument()).print(new PrintWriter(out));
        return out.toString();
    }

    @Test
    void publishServeAndDrop() throws Exception {
        // Loads the cache "parks" with false as the last argument; the test starts its own sync
        // thread below, after publishing.
        OracleConnection conn = (OracleConnection)WFSTestData.connection();
        CacheLoader.load("parks", conn, false);
        CacheManager cm = CacheLoader.getCache("parks");
        String ns = "http://www.example.com/parks";
        // A minimal schema that declares only the element Park in the parks namespace.
        XMLType xsd = new XMLType(conn, "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"" + ns
            + "\"><xsd:element name=\"Park\"/></xsd:schema>");
        XMLType desc = new XMLType(conn, "<wfs:FeatureType xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:parks=\"" + ns
            + "\"><wfs:Name>parks:Park</wfs:Name><wfs:DefaultSRS>EPSG:4326</wfs:DefaultSRS></wfs:FeatureType>");
        // id is the path Park/Id and loc is the path Park/Location, both in the parks namespace.
        PathInfo id = path(ns, "Park", "Id"), loc = path(ns, "Park", "Location");
        // The SRID 4326 matches the EPSG:4326 srsName of every geometry in the requests below.
        GeomMetaInfo g = new GeomMetaInfo(2);
        g.setSRID(4326);
        // The id path's content is the only entry of the first list. The location path is passed
        // both as content and inside a list. The geometry info g is the only entry of its list.
        PublishFeatureType.publishFeatureType(conn, xsd, desc, new ArrayList<>(List.of(id.getPathContent())),
            loc.getPathContent(), null, null, ns, "Park", new ArrayList<>(List.of(loc)), new ArrayList<>(List.of(id)),
            new ArrayList<>(), new ArrayList<>(List.of(g)), null, null, null, true, true, null, null, null, false, null,
            null, true, new ArrayList<>(List.of(1, 1, 0)));
        // published while the cache runs: its sync thread loads the type
        WFSCacheSyncThread sync = new WFSCacheSyncThread(cm, DriverManager.getConnection(WFSTestData.URL, "wfsuser", "wfsuser"));
        // As a daemon, the thread never keeps the JVM alive after the tests end.
        sync.setDaemon(true);
        sync.start();
        // Polls up to 100 times, 50 ms apart, so about five seconds, until the cache holds the key
        // namespace + NS_SEP + Park. On timeout the loop simply ends, and the requests below then
        // fail.
        for (int i = 0; i < 100 && cm.getFeatureTypeTable().get(ns + CacheConstants.NS_SEP + "Park") == null; i++)
            Thread.sleep(50);

        // A template in which String.replace swaps ID and XY for each feature's identifier and
        // point.
        String park = "<parks:Park><parks:Id>ID</parks:Id><parks:Name>Green</parks:Name><parks:Location><gml:Point srsName=\"EPSG:4326\">"
            + "<gml:pos>XY</gml:pos></gml:Point></parks:Location></parks:Park>";
        // Inserts P1 at 10 20 and P2 at 50 60 in one Insert; both must be counted.
        assertTrue(run(cm, "<wfs:Transaction service=\"WFS\" version=\"1.1.0\" NS><wfs:Insert>" + park.replace("ID", "P1").replace("XY", "10 20")
            + park.replace("ID", "P2").replace("XY", "50 60") + "</wfs:Insert></wfs:Transaction>").contains("<wfs:totalInserted>2<"));
        // The box 0 0 to 15 25 contains P1's point 10 20 but not P2's 50 60. The request is sent
        // again after the update.
        String get = "<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" NS><wfs:Query typeName=\"parks:Park\"><ogc:Filter>"
            + "<ogc:BBOX><ogc:PropertyName>parks:Location</ogc:PropertyName><gml:Envelope srsName=\"EPSG:4326\"><gml:lowerCorner>0 0"
            + "</gml:lowerCorner><gml:upperCorner>15 25</gml:upperCorner></gml:Envelope></ogc:BBOX></ogc:Filter></wfs:Query></wfs:GetFeature>";
        // P1 must come back with its stored Id and Name, and P2 must not appear.
        String out = run(cm, get);
        assertTrue(out.contains("gml:id=\"P1\"><parks:Id>P1</parks:Id><parks:Name>Green<") && !out.contains("P2"), out);
        // the table cached, as the sync thread does after its change log, takes an Update
        cm.loadTable(ns, "Park", conn);
        // Changes Name to Oak and moves P1 to 12 22, still inside the query box, so the same
        // GetFeature still returns P1.
        out = run(cm, "<wfs:Transaction service=\"WFS\" version=\"1.1.0\" NS><wfs:Update typeName=\"parks:Park\"><wfs:Property>"
            + "<wfs:Name>parks:Name</wfs:Name><wfs:Value>Oak</wfs:Value></wfs:Property><wfs:Property><wfs:Name>parks:Location</wfs:Name>"
            + "<wfs:Value><gml:Point srsName=\"EPSG:4326\"><gml:pos>12 22</gml:pos></gml:Point></wfs:Value></wfs:Property>"
            + "<ogc:Filter><ogc:GmlObjectId gml:id=\"P1\"/></ogc:Filter></wfs:Update></wfs:Transaction>");
        String after = run(cm, get);
        assertTrue(out.contains("<wfs:totalUpdated>1<") && after.contains("<parks:Name>Oak<") && after.contains("12 22"), out + after);

        // Dropping the type must remove both its row and its table WFS_FT_3$.
        WFSAdmin.dropFeatureType(conn, ns, "Park");
        // Adds the count of type rows named Park to the count of tables named WFS_FT_3$; zero
        // means both are gone.
        try (ResultSet rs = conn.createStatement().executeQuery("select (select count(*) from mdsys.WFS_FeatureType$ where"
            + " featureTypeName = 'Park') + (select count(*) from tab where tname = 'WFS_FT_3$') from dual")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void publishesATypeWithoutSpatialPaths() throws Exception {
        // Uses no cache; only the stored result of publishing is checked.
        OracleConnection conn = (OracleConnection)WFSTestData.connection();
        String ns = "http://www.example.com/parks";
        XMLType xsd = new XMLType(conn, "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"" + ns
            + "\"><xsd:element name=\"Trail\"/></xsd:schema>");
        XMLType desc = new XMLType(conn, "<wfs:FeatureType xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:parks=\"" + ns
            + "\"><wfs:Name>parks:Trail</wfs:Name></wfs:FeatureType>");
        PathInfo id = path(ns, "Trail", "Id");
        // The location path is null, and the spatial path and geometry info lists are empty, so
        // the type has an id path but no geometry.
        PublishFeatureType.publishFeatureType(conn, xsd, desc, new ArrayList<>(List.of(id.getPathContent())), null, null,
            null, ns, "Trail", new ArrayList<>(), new ArrayList<>(List.of(id)), new ArrayList<>(), new ArrayList<>(), null,
            null, null, false, true, null, null, null, false, null, null, true, new ArrayList<>(List.of(1, 1, 0)));
        // Builds the table name from the stored featureTypeId and joins it with tab; a count of 1
        // means the type's table was created.
        try (ResultSet rs = conn.createStatement().executeQuery("select count(*) from tab t, mdsys.WFS_FeatureType$ f"
            + " where f.featureTypeName = 'Trail' and t.tname = 'WFS_FT_' || f.featureTypeId || '$'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // Drops the type again, so Trail does not stay registered for other tests.
        WFSAdmin.dropFeatureType(conn, ns, "Trail");
    }
}
