package oracle.spatial.csw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;
import oracle.spatial.ws.WSProperties;
import oracle.xml.parser.v2.XMLElement;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * K1: GetCapabilities and DescribeRecord through the proxy's CSW handler (CSWHandler ->
 * CSWProcessor.processCSW).
 */
class CSWCapabilitiesTest {

  /** The handler answers with the cache of CSW_CACHE_ID, loaded here as the loader would. */
  private static Element handle(String xml) throws Exception {
    Connection conn = CSWTestData.connection();
    String id = WSProperties.getProperty("CSW_CACHE_ID");
    CSWCacheLoader.load(id, conn, false);
    CSWHandler h = new CSWHandler();
    Element req = CSWTestData.request(xml);
    assertTrue(h.canHandle(req));
    return h.makeSpatialRequest(req, null, (OracleConnection)conn, new Hashtable());
  }

  @Test
  void capabilitiesListRecordTypeAndAddresses() throws Exception {
    String out = CSWTestData.text((XMLElement)handle(CSWTestData.csw("GetCapabilities", "", "")));
    assertTrue(out.contains("<csw:Capabilities"), out);
    // the type names of DescribeRecord and GetRecords are those of the cache
    assertTrue(out.matches("(?s).*xmlns:(ns\\d+)=\"http://www.opengis.net/cat/csw\".*<ows:Value>\\1:Record</ows:Value>.*"), out);
    assertTrue(out.contains("xlink:href=\"http://host:8888/cswservlet\""), out);
  }

  @Test
  void describeOneAndSeveralTypes() throws Exception {
    String one = CSWTestData.text((XMLElement)handle(CSWTestData.csw("DescribeRecord", "",
        "<csw:TypeName targetNamespace=\"http://www.opengis.net/cat/csw\">Record</csw:TypeName>")));
    assertTrue(one.contains("<xsd:element name=\"Record\""), one);
    assertFalse(one.contains("xsd:import"), one);

    String two = CSWTestData.text((XMLElement)handle(CSWTestData.csw("DescribeRecord", "",
        "<csw:TypeName targetNamespace=\"http://www.opengis.net/cat/csw\">Record</csw:TypeName>"
        + "<csw:TypeName targetNamespace=\"http://www.opengis.net/cat/csw\">Record</csw:TypeName>")));
    // several types: a schema importing each type's XSD from the servlet by recordTypeId
    assertEquals(2, two.split("<xsd:import namespace=\"http://www.opengis.net/cat/csw\" "
        + "schemaLocation=\"http://host:8888/cswservlet\\?recordTypeId=1\"/>", -1).length - 1, two);
  }
}
