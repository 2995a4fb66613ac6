package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.xdb.XMLType;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;

/**
 * W6: the admin API. What the stand-in runs (registerXMLTypeColumn) runs; what needs the real
 * database (publishing PL/SQL with execute immediate) fails naming it.
 */
class WFSAdminTest {
    @Test
    void registerXMLTypeColumnWrapsTheType() throws Exception {
        XMLSchema schema = (XMLSchema)new XSDBuilder().build(getClass().getResource("/wfs/note.xsd"));
        XMLDocument doc = WFSAdmin.registerXMLTypeColumn(schema, "Note", "http://www.example.com/myns",
            "ROADNOTE", "7", "http://localhost/wfsservlet");
        String xsd = doc.getDocumentElement().getAttribute("targetNamespace") + " "
            + ((org.w3c.dom.Element)doc.getElementsByTagName("xsd:import").item(0)).getAttribute("schemaLocation");
        assertTrue(xsd.equals("http://www.example.com/myns http://localhost/wfsservlet?xmlTypeId=7"), xsd);
    }

    @Test
    void publishingNeedsTheDatabase() throws Exception {
        OracleConnection conn = (OracleConnection)WFSTestData.connection();
        XMLType xsd = XMLType.createXML(conn, getClass().getResourceAsStream("/wfs/note.xsd"));
        Exception e = assertThrows(Exception.class, () -> PublishFeatureType.publishFeatureType(conn, xsd, xsd,
            new ArrayList(), null, null, null, "http://www.example.com/notes", "Note", new ArrayList(),
            new ArrayList(), new ArrayList(), null, null, null));
        assertTrue(String.valueOf(e.getMessage()).contains("EXECUTE IMMEDIATE"), String.valueOf(e));
    }
}
