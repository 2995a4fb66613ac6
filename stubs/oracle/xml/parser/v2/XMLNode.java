/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLNode. Here it is the
 * interface shared by the DOM nodes of this package (XMLDocument, XMLElement, XMLText,
 * XMLDocumentFragment), which extend Xerces' DOM classes: XPath selection and printing.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XMLNode extends Node
{
  /** The document this node belongs to (a document: itself). */
  default XMLDocument getDocument()
  {
    return (XMLDocument) getOwnerDocument();
  }

  /** Nodes selected by the XPath expression with this node as context. */
  default NodeList selectNodes(String xpath, NSResolver resolver) throws XSLException
  {
    return XMLNodes.selectNodes(this, xpath, resolver);
  }

  default NodeList selectNodes(String xpath) throws XSLException
  {
    return XMLNodes.selectNodes(this, xpath, null);
  }

  /** First node selected by the XPath expression, or null. */
  default Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException
  {
    return XMLNodes.selectSingleNode(this, xpath, resolver);
  }

  default Node selectSingleNode(String xpath) throws XSLException
  {
    return XMLNodes.selectSingleNode(this, xpath, null);
  }

  /** Writes this node as XML (UTF-8, or the document's encoding). */
  default void print(OutputStream out) throws IOException
  {
    XMLNodes.print(this, out, XMLNodes.encoding(getOwnerDocument()));
  }

  default void print(PrintWriter out) throws IOException
  {
    XMLNodes.print(this, out, XMLNodes.encoding(getOwnerDocument()));
  }
}
