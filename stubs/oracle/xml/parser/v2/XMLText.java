/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLText: a Xerces DOM text
 * node. One made with new XMLText(text) belongs to a document of its own until it is appended
 * into another document, which adopts it.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.xerces.dom.TextImpl;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLText extends TextImpl implements XMLNode
{
  public XMLText(String text)
  {
    super(new XMLDocument(), text);
  }

  XMLText(XMLDocument doc, String text)
  {
    super(doc, text);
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
