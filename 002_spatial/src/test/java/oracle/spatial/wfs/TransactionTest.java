/*
 * Drives WFS transactions end to end through WFSTestData.run: each of the first two tests sends an
 * Insert, Update or Delete wrapped by tx, then reads the feature back with byId's GmlObjectId
 * GetFeature to confirm the change reached the data. The 1.1.0 test checks the totals in the
 * transaction response, and the 1.0.0 test checks the InsertResult and SUCCESS status instead.
 * Both delete the feature they insert. The last test parses an Update itself and calls
 * ProcessUpdate.generateComplexColumnAlias on a separately loaded cache whose tag-attribute table
 * it edits first.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/** Transaction insert, update and delete, WFS 1.1.0 and 1.0.0. */
class TransactionTest {
    /**
     * Wraps body in a Transaction root of the given version, with the namespace declarations from
     * WFSTestData.NS that the prefixes in the bodies rely on.
     */
    static String tx(String version, String body) throws Exception {
        return WFSTestData.run("<wfs:Transaction service=\"WFS\" version=\"" + version + "\" " + WFSTestData.NS + ">"
            + body + "</wfs:Transaction>");
    }

    /**
     * Always asks as version 1.1.0 for type myns:ROADS, even for the feature the 1.0.0 test
     * inserts as ROADS10; a missing id gives an answer without featureMember, which the delete
     * checks rely on.
     */
    static String byId(String id) throws Exception {
        return WFSTestData.run("<wfs:GetFeature service=\"WFS\" version=\"1.1.0\" " + WFSTestData.NS
            + "><wfs:Query typeName=\"myns:ROADS\"><ogc:Filter><ogc:GmlObjectId gml:id=\"" + id
            + "\"/></ogc:Filter></wfs:Query></wfs:GetFeature>");
    }

    @Test
    void insertUpdateDelete11() throws Exception {
        // Inserts feature 10 with a posList LineString; the response must report one insert and a
        // fid equal to the inserted ID of 10.
        String out = tx("1.1.0", "<wfs:Insert><myns:ROADS><myns:ID>10</myns:ID><myns:NAME>New Road</myns:NAME>"
            + "<myns:LANES>7</myns:LANES><myns:GEOM><gml:LineString srsName=\"EPSG:4326\"><gml:posList>100 80 101 81"
            + "</gml:posList></gml:LineString></myns:GEOM></myns:ROADS></wfs:Insert>");
        assertTrue(out.contains("<wfs:totalInserted>1</wfs:totalInserted>"), out);
        assertTrue(out.contains("fid=\"10\""), out);
        assertTrue(byId("10").contains("New Road"));

        // Renames feature 10 by a GmlObjectId filter; exactly one row must change.
        out = tx("1.1.0", "<wfs:Update typeName=\"myns:ROADS\"><wfs:Property><wfs:Name>myns:NAME</wfs:Name>"
            + "<wfs:Value>Renamed Road</wfs:Value></wfs:Property><ogc:Filter><ogc:GmlObjectId gml:id=\"10\"/>"
            + "</ogc:Filter></wfs:Update>");
        assertTrue(out.contains("<wfs:totalUpdated>1</wfs:totalUpdated>"), out);
        assertTrue(byId("10").contains("Renamed Road"));

        out = tx("1.1.0", "<wfs:Delete typeName=\"myns:ROADS\"><ogc:Filter><ogc:GmlObjectId gml:id=\"10\"/>"
            + "</ogc:Filter></wfs:Delete>");
        assertTrue(out.contains("<wfs:totalDeleted>1</wfs:totalDeleted>"), out);
        // After the delete the lookup must return no featureMember at all.
        assertFalse(byId("10").contains("featureMember"));
    }

    @Test
    void insertAndDelete10() throws Exception {
        // The 1.0.0 form uses the ROADS10 type and comma-separated gml:coordinates pairs instead
        // of a posList.
        String out = tx("1.0.0", "<wfs:Insert><myns:ROADS10><myns:ID>11</myns:ID><myns:NAME>Old Road</myns:NAME>"
            + "<myns:LANES>7</myns:LANES><myns:GEOM><gml:LineString srsName=\"EPSG:4326\"><gml:coordinates>"
            + "120,80 121,81</gml:coordinates></gml:LineString></myns:GEOM></myns:ROADS10></wfs:Insert>");
        // Version 1.0.0 reports the new id inside InsertResult and the outcome as SUCCESS, not as
        // totals.
        assertTrue(out.contains("<wfs:InsertResult><ogc:FeatureId fid=\"11\""), out);
        assertTrue(out.contains("<wfs:SUCCESS/>"), out);
        assertTrue(byId("11").contains("Old Road"));

        // Version 1.0.0 filters by ogc:FeatureId fid rather than GmlObjectId.
        out = tx("1.0.0", "<wfs:Delete typeName=\"myns:ROADS10\"><ogc:Filter><ogc:FeatureId fid=\"11\"/>"
            + "</ogc:Filter></wfs:Delete>");
        assertTrue(out.contains("<wfs:SUCCESS/>"), out);
        assertFalse(byId("11").contains("featureMember"));
    }

    @Test
    void complexUpdateAliasOfASimpleTagsAttribute() throws Exception {
        // a cache of its own whose NAME tag has the attribute "lanes", held in the column LANES
        CacheLoader.load("tagattr", WFSTestData.connection(), false);
        CacheManager cm = CacheLoader.getCache("tagattr");
        // The tag-attribute key is the feature type, FIELD_SEP, then the tag, each written as
        // namespace, NS_SEP, local name; the value is a list of attribute maps, here one map from
        // ATTRNAME lanes to COLUMNNAME LANES.
        String ns = "http://www.example.com/myns", ft = ns + CacheConstants.NS_SEP + "ROADS";
        Hashtable attr = new Hashtable();
        attr.put(CacheConstants.ATTRNAME, "lanes");
        attr.put(CacheConstants.COLUMNNAME, "LANES");
        cm.getFeatureTypeTagAttrs().put(ft + CacheConstants.FIELD_SEP + ns + CacheConstants.NS_SEP + "NAME",
            new ArrayList(List.of(attr)));
        DOMParser parser = new DOMParser();
        // The Update carries no filter; the test inspects the parsed request, not its effect on
        // rows.
        parser.parse(new StringReader("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" " + WFSTestData.NS
            + "><wfs:Update typeName=\"myns:ROADS\"><wfs:Property><wfs:Name>myns:NAME/@lanes</wfs:Name><wfs:Value>3"
            + "</wfs:Value></wfs:Property></wfs:Update></wfs:Transaction>"));
        WFSRequest req = new WFSRequest();
        // processInput fills req with the parsed TransactionRequest, whose first operation is this
        // Update.
        WFSProcessor.processInput((XMLElement)parser.getDocument().getDocumentElement(), cm, WFSTestData.connection(),
            req, new WFSResult());
        UpdateRequest update = (UpdateRequest)((TransactionRequest)req.getRequest()).getOperations().get(0);
        // Starts empty and collects the columns the alias covers: NAME for the tag, then LANES for
        // its attribute.
        Vector cols = new Vector();
        // the attribute is assigned through the cursor variable of its own column
        assertEquals("wfs_col_alias1", ProcessUpdate.generateComplexColumnAlias(req, ft, "myns:NAME/@lanes", cols,
            (Node)update.getPropertyNodes().get(0)));
        assertEquals(List.of("NAME", "LANES"), cols);
    }
}
