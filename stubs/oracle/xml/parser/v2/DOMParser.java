/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.DOMParser: parses XML with
 * Xerces into an XMLDocument (XMLElement, XMLText ... nodes), namespace-aware.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import org.w3c.dom.Node;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser extends XMLParser
{
  private XMLDocument document;

  public void parse(InputSource in) throws XMLParseException, SAXException, IOException
  {
    org.apache.xerces.parsers.DOMParser p = new org.apache.xerces.parsers.DOMParser();
    p.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                  XMLDocument.class.getName());
    p.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
    p.setFeature("http://xml.org/sax/features/namespaces", true);
    if (validationMode != NONVALIDATING)
    {
      p.setFeature("http://xml.org/sax/features/validation", true);
      p.setFeature("http://apache.org/xml/features/validation/dynamic", true);
      p.setFeature("http://apache.org/xml/features/validation/schema", true);
      if (schema != null && schema.getSystemId() != null)
      {
        String ns = schema.getSchemaTargetNS();
        if (ns.length() == 0)
          p.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
                        schema.getSystemId());
        else
          p.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation",
                        ns + " " + schema.getSystemId());
      }
    }
    if (entityResolver != null)
      p.setEntityResolver(entityResolver);
    p.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e)
      {
        if (showWarnings)
          report("Warning", e);
      }

      public void error(SAXParseException e) throws SAXException
      {
        report("Error", e);
        throw new XMLParseException(e);
      }

      public void fatalError(SAXParseException e) throws SAXException
      {
        report("Error", e);
        throw new XMLParseException(e);
      }
    });
    document = null;
    p.parse(in);
    document = (XMLDocument) p.getDocument();
    if (!preserveWhitespace)
      dropWhitespace(document);
  }

  public void parse(Reader in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(InputStream in) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(URL url) throws XMLParseException, SAXException, IOException
  {
    parse(new InputSource(url.toExternalForm()));
  }

  /** The document of the last parse. */
  public XMLDocument getDocument()
  {
    return document;
  }

  private void report(String kind, SAXParseException e)
  {
    if (errorStream != null)
      errorStream.println(kind + " at line " + e.getLineNumber() + ", column " +
                          e.getColumnNumber() + ": " + e.getMessage());
  }

  private static void dropWhitespace(Node parent)
  {
    Node n = parent.getFirstChild();
    while (n != null)
    {
      Node next = n.getNextSibling();
      if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().length() == 0)
        parent.removeChild(n);
      else if (n.getNodeType() == Node.ELEMENT_NODE)
        dropWhitespace(n);
      n = next;
    }
  }
}
