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
  XMLDocument getDocument();

  /** Nodes selected by the XPath expression with this node as context. */
  NodeList selectNodes(String xpath, NSResolver resolver) throws XSLException;

  NodeList selectNodes(String xpath) throws XSLException;

  /** First node selected by the XPath expression, or null. */
  Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException;

  Node selectSingleNode(String xpath) throws XSLException;

  /** Writes this node as XML (UTF-8, or the document's encoding). */
  void print(OutputStream out) throws IOException;

  void print(PrintWriter out) throws IOException;
}
