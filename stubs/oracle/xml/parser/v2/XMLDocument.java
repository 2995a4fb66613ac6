/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLDocument: a Xerces DOM
 * document whose elements, texts and fragments are the classes of this package, so that the
 * code's casts to XMLElement/XMLText/XMLNode hold. DOMParser builds documents of this class.
 * The callers also use a document where an org.w3c.dom.Element is expected (a whole response
 * document returned as an Element): its Element methods act on the document element.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.xerces.dom.DocumentImpl;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class XMLDocument extends DocumentImpl implements XMLNode, Element
{
  public XMLDocument()
  {
    super();
  }

  public Element createElement(String tagName) throws DOMException
  {
    return new XMLElement(this, tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName)
    throws DOMException
  {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  /** Called by the Xerces parser with the local part it has already split off. */
  public Element createElementNS(String namespaceURI, String qualifiedName, String localpart)
    throws DOMException
  {
    return new XMLElement(this, namespaceURI, qualifiedName, localpart);
  }

  public Text createTextNode(String data)
  {
    return new XMLText(this, data);
  }

  public DocumentFragment createDocumentFragment()
  {
    return new XMLDocumentFragment(this);
  }

  public Node cloneNode(boolean deep)
  {
    XMLDocument copy = new XMLDocument();
    callUserDataHandlers(this, copy, UserDataHandler.NODE_CLONED);
    cloneNode(copy, deep);
    return copy;
  }

  public Node appendChild(Node newChild) throws DOMException
  {
    return super.appendChild(XMLNodes.adopt(this, newChild));
  }

  public Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    return super.insertBefore(XMLNodes.adopt(this, newChild), refChild);
  }

  public Node replaceChild(Node newChild, Node oldChild) throws DOMException
  {
    return super.replaceChild(XMLNodes.adopt(this, newChild), oldChild);
  }

  /** The encoding set or parsed from the XML declaration; UTF-8 when there is none. */
  public String getEncoding()
  {
    String enc = getXmlEncoding();
    return enc != null ? enc : "UTF-8";
  }

  /** True when the document is printed with an XML declaration. */
  boolean hasDeclaration()
  {
    return encoding != null || version != null;
  }

  public XMLDocument getDocument()
  {
    return this;
  }

  public void print(OutputStream out) throws IOException
  {
    XMLNodes.print(this, out, getEncoding());
  }

  /** Prints the document in the given encoding. */
  public void print(OutputStream out, String enc) throws IOException
  {
    XMLNodes.print(this, out, enc);
  }

  public void print(PrintWriter out) throws IOException
  {
    XMLNodes.print(this, out, getEncoding());
  }
  // Element, on the document element

  private Element root()
  {
    return getDocumentElement();
  }

  public String getTagName()
  {
    return root().getTagName();
  }

  public String getAttribute(String name)
  {
    return root().getAttribute(name);
  }

  public void setAttribute(String name, String value) throws DOMException
  {
    root().setAttribute(name, value);
  }

  public void removeAttribute(String name) throws DOMException
  {
    root().removeAttribute(name);
  }

  public Attr getAttributeNode(String name)
  {
    return root().getAttributeNode(name);
  }

  public Attr setAttributeNode(Attr attr) throws DOMException
  {
    return root().setAttributeNode(attr);
  }

  public Attr removeAttributeNode(Attr attr) throws DOMException
  {
    return root().removeAttributeNode(attr);
  }

  public String getAttributeNS(String ns, String localName) throws DOMException
  {
    return root().getAttributeNS(ns, localName);
  }

  public void setAttributeNS(String ns, String qualifiedName, String value) throws DOMException
  {
    root().setAttributeNS(ns, qualifiedName, value);
  }

  public void removeAttributeNS(String ns, String localName) throws DOMException
  {
    root().removeAttributeNS(ns, localName);
  }

  public Attr getAttributeNodeNS(String ns, String localName) throws DOMException
  {
    return root().getAttributeNodeNS(ns, localName);
  }

  public Attr setAttributeNodeNS(Attr attr) throws DOMException
  {
    return root().setAttributeNodeNS(attr);
  }

  public boolean hasAttribute(String name)
  {
    return root().hasAttribute(name);
  }

  public boolean hasAttributeNS(String ns, String localName) throws DOMException
  {
    return root().hasAttributeNS(ns, localName);
  }

  public TypeInfo getSchemaTypeInfo()
  {
    return root().getSchemaTypeInfo();
  }

  public void setIdAttribute(String name, boolean isId) throws DOMException
  {
    root().setIdAttribute(name, isId);
  }

  public void setIdAttributeNS(String ns, String localName, boolean isId) throws DOMException
  {
    root().setIdAttributeNS(ns, localName, isId);
  }

  public void setIdAttributeNode(Attr attr, boolean isId) throws DOMException
  {
    root().setIdAttributeNode(attr, isId);
  }
}
