/*
 * Stand-in for the maker's XML parser class oracle.xml.jaxp.JXDocumentBuilderFactory: the JAXP
 * DocumentBuilderFactory of the parser, so that documents built through JAXP are XMLDocuments
 * (their nodes XMLElement, XMLText ...). Parsing is Xerces' JAXP builder making XMLDocuments.
 */
package oracle.xml.jaxp;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JXDocumentBuilderFactory extends DocumentBuilderFactory
{
  private final DocumentBuilderFactory factory = new org.apache.xerces.jaxp.DocumentBuilderFactoryImpl();

  public JXDocumentBuilderFactory()
  {
    factory.setAttribute("http://apache.org/xml/properties/dom/document-class-name",
                         XMLDocument.class.getName());
    factory.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion", Boolean.FALSE);
  }

  public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
  {
    factory.setNamespaceAware(isNamespaceAware());
    factory.setValidating(isValidating());
    factory.setIgnoringElementContentWhitespace(isIgnoringElementContentWhitespace());
    factory.setExpandEntityReferences(isExpandEntityReferences());
    factory.setIgnoringComments(isIgnoringComments());
    factory.setCoalescing(isCoalescing());
    final DocumentBuilder builder = factory.newDocumentBuilder();
    return new DocumentBuilder() {
      public Document parse(InputSource is) throws SAXException, IOException
      {
        return builder.parse(is);
      }

      public boolean isNamespaceAware()
      {
        return builder.isNamespaceAware();
      }

      public boolean isValidating()
      {
        return builder.isValidating();
      }

      public void setEntityResolver(EntityResolver er)
      {
        builder.setEntityResolver(er);
      }

      public void setErrorHandler(ErrorHandler eh)
      {
        builder.setErrorHandler(eh);
      }

      public Document newDocument()
      {
        return new XMLDocument();
      }

      public DOMImplementation getDOMImplementation()
      {
        return builder.getDOMImplementation();
      }
    };
  }

  public void setAttribute(String name, Object value)
  {
    factory.setAttribute(name, value);
  }

  public Object getAttribute(String name)
  {
    return factory.getAttribute(name);
  }

  public void setFeature(String name, boolean value) throws ParserConfigurationException
  {
    factory.setFeature(name, value);
  }

  public boolean getFeature(String name) throws ParserConfigurationException
  {
    return factory.getFeature(name);
  }
  public void setSchema(Schema schema)
  {
    factory.setSchema(schema);
  }

  public Schema getSchema()
  {
    return factory.getSchema();
  }

  public void setXIncludeAware(boolean state)
  {
    factory.setXIncludeAware(state);
  }

  public boolean isXIncludeAware()
  {
    return factory.isXIncludeAware();
  }
}
