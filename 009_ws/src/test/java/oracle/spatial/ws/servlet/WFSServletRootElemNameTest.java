package oracle.spatial.ws.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.StringReader;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;

import org.junit.jupiter.api.Test;

/**
 * WFSServlet.getRootElemName on a schema built as WFSServlet builds the XMLType wrapper's:
 * XSDBuilder.build(document, WFS_XSD_DIR). The root element is the first element the schema
 * declares, with and without a target namespace.
 */
public class WFSServletRootElemNameTest
{
  static XMLSchema schema(String attrs) throws Exception
  {
    DOMParser p = new DOMParser();
    p.parse(new StringReader("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" + attrs + ">" +
      "<xsd:element name=\"Zeta\" type=\"xsd:string\"/><xsd:element name=\"Alpha\" type=\"xsd:int\"/>" +
      "<xsd:element name=\"Mid\" type=\"xsd:date\"/></xsd:schema>"));
    return new XSDBuilder().build(p.getDocument(), new File(".").toURI().toURL());
  }

  @Test
  public void firstDeclaredElementIsTheRoot() throws Exception
  {
    WFSServlet servlet = new WFSServlet();
    assertEquals("Zeta", servlet.getRootElemName(schema(" targetNamespace=\"urn:roads\" xmlns=\"urn:roads\"")));
    assertEquals("Zeta", servlet.getRootElemName(schema("")));
  }
}
