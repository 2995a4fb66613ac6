/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLDocumentFragment: a Xerces
 * DOM document fragment, here the result of an XSL transformation (XSLProcessor.processXSL).
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.xerces.dom.DocumentFragmentImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDocumentFragment extends DocumentFragmentImpl implements XMLNode
{
  XMLDocumentFragment(XMLDocument doc)
  {
    super(doc);
  }

  public Node appendChild(Node newChild) throws DOMException
  {
    return super.appendChild(XMLNodes.adopt(this, newChild));
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument) getOwnerDocument();
  }

  public NodeList selectNodes(String xpath, NSResolver resolver) throws XSLException
  {
    return XMLNodes.selectNodes(this, xpath, resolver);
  }

  public NodeList selectNodes(String xpath) throws XSLException
  {
    return XMLNodes.selectNodes(this, xpath, null);
  }

  public Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException
  {
    return XMLNodes.selectSingleNode(this, xpath, resolver);
  }

  public Node selectSingleNode(String xpath) throws XSLException
  {
    return XMLNodes.selectSingleNode(this, xpath, null);
  }

  public void print(OutputStream out) throws IOException
  {
    XMLNodes.print(this, out, XMLNodes.encoding(getOwnerDocument()));
  }

  public void print(PrintWriter out) throws IOException
  {
    XMLNodes.print(this, out, XMLNodes.encoding(getOwnerDocument()));
  }
}
