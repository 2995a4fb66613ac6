package oracle.spatial.csw;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.WSProperties;
import oracle.xml.parser.v2.XMLElement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * K1: GetCapabilities and DescribeRecord through the proxy's CSW handler (CSWHandler ->
 * CSWProcessor.processCSW).
 */
class CSWCapabilitiesTest {
  /** The addresses the program started on port 8916 hands the handler from /xmlcswservlet. */
  static final String PREFIX = "http://localhost:8916", CTX = "/SpatialWS-SpatialWS-context-root";

  /** A second record type, h:Survey of its own namespace (recordTypeId 2). */
  @BeforeAll
  static void secondType() throws Exception {
    // Type 2 points at the table of type 1 and lives in its own namespace, urn:h.
    try (Statement st = CSWTestData.connection().createStatement()) {
      st.execute("INSERT INTO MDSYS.CSW_Record_Types$ (recordTypeId, typeName, typeNameNS, describeRecord, dataPointer) "
          + "VALUES (2, 'Survey', 'urn:h', XMLTYPE('<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
          + "targetNamespace=\"urn:h\"><xsd:element name=\"Survey\"/></xsd:schema>'), 'CSWUSER.CSW_RT_1$')");
    }
  }

  /** The handler answers with the cache of CSW_CACHE_ID, loaded here as the loader would. */
  private static Element handle(String xml) throws Exception {
    Connection conn = CSWTestData.connection();
    String id = WSProperties.getProperty("CSW_CACHE_ID");
    CSWCacheLoader.load(id, conn, false);
    CSWHandler h = new CSWHandler();
    Element req = CSWTestData.request(xml);
    // makeSpatialRequest is only called on requests the handler accepts.
    assertTrue(h.canHandle(req));
    Hashtable properties = new Hashtable();
    // The handler builds the Get address from SERVICE_URI_PREFIX + CSW_GET_URI_PATTERN and the
    // Post address from SERVICE_URI_PREFIX + SERVICE_URI_PATTERN.
    properties.put("SERVICE_URI_PREFIX", PREFIX);
    properties.put("CSW_GET_URI_PATTERN", CTX + "/xmlcswservlet");
    properties.put("SERVICE_URI_PATTERN", CTX + "/SpatialWSXmlServlet");
    return h.makeSpatialRequest(req, null, (OracleConnection)conn, properties);
  }

  @Test
  void capabilitiesListRecordTypeAndAddresses() throws Exception {
    // The prefix of the csw namespace is whatever the output declares; the back-reference \1 ties
    // the type name to that prefix, whatever its number.
    String out = CSWTestData.text((XMLElement)handle(CSWTestData.csw("GetCapabilities", "", "")));
    assertTrue(out.contains("<csw:Capabilities"), out);
    // the type names of DescribeRecord and GetRecords are those of the cache
    assertTrue(out.matches("(?s).*xmlns:(ns\\d+)=\"http://www.opengis.net/cat/csw\".*<ows:Value>\\1:Record</ows:Value>.*"), out);
    // the addresses of the running program
    assertTrue(out.contains("<ows:Get xlink:href=\"" + PREFIX + CTX + "/xmlcswservlet\"/>"), out);
    assertTrue(out.contains("<ows:Post xlink:href=\"" + PREFIX + CTX + "/SpatialWSXmlServlet\"/>"), out);
    // No address may be left over from the template's host:8888.
    assertFalse(out.contains("host:8888"), out);
  }

  @Test
  void describeOneAndSeveralTypes() throws Exception {
    String one = CSWTestData.text((XMLElement)handle(CSWTestData.csw("DescribeRecord", "",
        "<csw:TypeName targetNamespace=\"http://www.opengis.net/cat/csw\">Record</csw:TypeName>")));
    assertTrue(one.contains("<xsd:element name=\"Record\""), one);
    // With one type, its schema is returned directly, without an import.
    assertFalse(one.contains("xsd:import"), one);

    // The imports must follow the order of the TypeName elements, and each refers to its type's
    // recordTypeId.
    String two = CSWTestData.text((XMLElement)handle(CSWTestData.csw("DescribeRecord", "",
        "<csw:TypeName targetNamespace=\"http://www.opengis.net/cat/csw\">Record</csw:TypeName>"
        + "<csw:TypeName targetNamespace=\"urn:h\">Survey</csw:TypeName>")));
    // several types: a schema importing each type's XSD from the servlet by recordTypeId
    assertTrue(two.contains("<xsd:import namespace=\"http://www.opengis.net/cat/csw\" "
        + "schemaLocation=\"" + PREFIX + CTX + "/xmlcswservlet?recordTypeId=1\"/>"
        + "<xsd:import namespace=\"urn:h\" schemaLocation=\"" + PREFIX + CTX + "/xmlcswservlet?recordTypeId=2\"/>"), two);
  }
}
