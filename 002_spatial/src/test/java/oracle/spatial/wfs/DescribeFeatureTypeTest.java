/*
 * Checks schema generation for feature types in three ways. One is a POST DescribeFeatureType
 * through WFSTestData.run. Another calls the XSD generator directly for a 1.0.0 type. The third
 * calls the servlet's GET handler, which also stores the generated schema and its time in the
 * feature type table and the cache. All tests share the connection and cache from WFSTestData.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.servlet.DoGetDescribeFeatureType11;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;

/**
 * DescribeFeatureType (POST, and GET as the servlet runs it), the feature type XSD the servlet
 * serves, and the unknown type report.
 */
class DescribeFeatureTypeTest {
    /**
     * Expects ROADS to become an element in substitution group gml:_Feature with type ROADSType.
     * GEOM is expected to be a nillable geometry property, and a string column is expected to
     * carry maxLength 100.
     */
    @Test
    void describesTheColumnsAsSchema() throws Exception {
        String out = WFSTestData.run("<wfs:DescribeFeatureType service=\"WFS\" version=\"1.1.0\" " + WFSTestData.NS
            + "><wfs:TypeName>myns:ROADS</wfs:TypeName></wfs:DescribeFeatureType>");
        assertTrue(out.contains("<xsd:element name=\"ROADS\" substitutionGroup=\"gml:_Feature\" type=\"myns:ROADSType\"/>"), out);
        assertTrue(out.contains("name=\"GEOM\" nillable=\"true\" type=\"gml:GeometryPropertyType\""), out);
        assertTrue(out.contains("<xsd:restriction base=\"xsd:string\"><xsd:maxLength value=\"100\"/>"), out);
    }

    @Test
    void featureTypeXsdOfTheServlet() throws Exception {
        // Given the target namespace, the type ROADS10, the base address for schemas and version
        // 1.0.0, the schema is expected to name ROADS10Type in that namespace.
        XMLDocument xsd = DescribeFeatureTypeProcess.generateFeatureTypeXSD(WFSTestData.connection(),
            "http://www.example.com/myns", "ROADS10", WFSTestData.cache(), "http://localhost/xsds/", "1.0.0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        xsd.print(bytes);
        String out = bytes.toString("UTF-8");
        assertTrue(out.contains("name=\"ROADS10Type\""), out);
        assertTrue(out.contains("targetNamespace=\"http://www.example.com/myns\""), out);
    }

    @Test
    void getRequestStoresTheGeneratedSchema() throws Exception {
        Connection conn = WFSTestData.connection();
        // A request for one type name yields exactly one xsd:complexType.
        XMLDocument xsd = DoGetDescribeFeatureType11.doGetDescribeFeatureType11(conn, new ArrayList<>(List.of("myns:ROADS")),
            null, "WFS", "1.1.0", WFSTestData.cache(), "http://localhost/wfsservlet");
        assertTrue(xsd.getDocumentElement().getElementsByTagName("xsd:complexType").getLength() == 1);
        // the block of the GET request stored the schema and its time, which the cache now holds
        try (ResultSet rs = conn.createStatement().executeQuery("select describeFeatureType, lastDescribeFeatureTypeGenTS"
            + " from mdsys.WFS_FeatureType$ where featureTypeId = 1")) {
            // next() must find the row with featureTypeId 1, which must exist for the reads below.
            rs.next();
            assertTrue(rs.getString(1).contains("ROADSType"));
            // The cache entry is keyed by namespace, NS_SEP and type name, and must hold the same
            // timestamp the GET call wrote to the table.
            assertEquals(rs.getTimestamp(2), ((Hashtable)WFSTestData.cache().getFeatureTypeTable()
                .get("http://www.example.com/myns" + CacheConstants.NS_SEP + "ROADS")).get(CacheConstants.LASTDESCRIBEFEATURETYPEGENTS));
        }
    }

    @Test
    void unknownFeatureTypeIsReported() throws Exception {
        // NOSUCH is not a published type, so the response is an exception report with
        // InvalidParameterValue and the text Unknown Feature Type.
        String out = WFSTestData.run("<wfs:DescribeFeatureType service=\"WFS\" version=\"1.1.0\" " + WFSTestData.NS
            + "><wfs:TypeName>myns:NOSUCH</wfs:TypeName></wfs:DescribeFeatureType>");
        assertTrue(out.contains("ows:ExceptionReport"), out);
        assertTrue(out.contains("exceptionCode=\"InvalidParameterValue\""), out);
        assertTrue(out.contains("Unknown Feature Type"), out);
    }
}
