/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.schema.XSDBuilder: builds an
 * XMLSchema from a schema document with Xerces' XML Schema loader (XSLoader), imports and
 * includes resolved against the schema's URL.
 */
package oracle.xml.parser.schema;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.apache.xerces.impl.xs.XSImplementationImpl;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamedMap;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XSDBuilder
{
  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  /** Builds the schema read from url. */
  public XMLSchema build(URL url) throws XSDException
  {
    String u = url.toExternalForm();
    return build(text(parse(new InputSource(u), u)), u, u);
  }

  /** Builds the schema held in doc; its relative imports and includes resolve against base. */
  public XMLSchema build(XMLDocument doc, URL base) throws XSDException
  {
    return build(text(doc), base == null ? null : base.toExternalForm(), null);
  }

  private static XMLDocument parse(InputSource in, String where) throws XSDException
  {
    try
    {
      DOMParser parser = new DOMParser();
      parser.parse(in);
      return parser.getDocument();
    }
    catch (SAXException | IOException e)
    {
      throw new XSDException("cannot read schema " + where + ": " + e.getMessage());
    }
  }

  private static String text(XMLDocument doc) throws XSDException
  {
    StringWriter text = new StringWriter();
    try
    {
      doc.print(new PrintWriter(text));
    }
    catch (IOException e)
    {
      throw new XSDException(e.getMessage());
    }
    return text.toString();
  }

  private XMLSchema build(String text, String base, String systemId) throws XSDException
  {
    XSImplementationImpl impl = (XSImplementationImpl) XSImplementationImpl.getDOMImplementation();
    XSLoader loader = impl.createXSLoader(null);
    final StringBuilder errors = new StringBuilder();
    loader.getConfig().setParameter("error-handler", new DOMErrorHandler() {
      public boolean handleError(DOMError e)
      {
        if (e.getSeverity() != DOMError.SEVERITY_WARNING)
          errors.append(errors.length() > 0 ? "; " : "").append(e.getMessage());
        return true;
      }
    });
    LSInput in = ((DOMImplementationLS) impl).createLSInput();
    in.setStringData(text);
    in.setSystemId(base);
    XSModel model = loader.load(in);
    if (model == null || errors.length() > 0)
      throw new XSDException("schema errors: " + errors);

    // read back from the text, so that names a document was built with (xsd:element made by
    // createElement) carry their namespaces
    Element root = parse(new InputSource(new StringReader(text)), base).getDocumentElement();
    String targetNS = root.getAttribute("targetNamespace");
    // the names of the global elements in the order the schema document declares them
    List<String> order = new ArrayList<String>();
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE && XSD_NS.equals(n.getNamespaceURI()) &&
          "element".equals(n.getLocalName()))
        order.add(((Element) n).getAttribute("name"));

    Hashtable<String, XMLSchemaNode> nodes = new Hashtable<String, XMLSchemaNode>();
    StringList namespaces = model.getNamespaces();
    for (int i = 0; i < namespaces.getLength(); i++)
    {
      String ns = namespaces.item(i);
      if (XSD_NS.equals(ns))
        continue;
      String key = ns == null ? "" : ns;
      XSNamedMap decls = model.getComponentsByNamespace(XSConstants.ELEMENT_DECLARATION, ns);
      List<XSDElement> elements = new ArrayList<XSDElement>();
      if (key.equals(targetNS))
        for (String name : order)
        {
          XSElementDeclaration d = (XSElementDeclaration) decls.itemByName(ns, name);
          if (d != null)
            elements.add(new XSDElement(d));
        }
      for (int j = 0; j < decls.getLength(); j++)
      {
        XSElementDeclaration d = (XSElementDeclaration) decls.item(j);
        if (!key.equals(targetNS) || !order.contains(d.getName()))
          elements.add(new XSDElement(d));
      }
      nodes.put(key, new XMLSchemaNode(elements.toArray(new XSDElement[0])));
    }
    return new XMLSchema(targetNS, systemId, nodes);
  }
}
