/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLElement: a Xerces DOM
 * element (ElementNSImpl) with XPath selection, printing, text access, and namespace
 * resolution from the xmlns declarations on it and its ancestors (so that an element can
 * serve as the NSResolver of an XPath). An element made with new XMLElement(name) belongs to
 * a document of its own until it is appended into another document, which adopts it.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.ElementNSImpl;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements XMLNode, NSResolver
{
  /** An element without namespace, not yet part of any tree. */
  public XMLElement(String tag)
  {
    super(new XMLDocument(), tag);
  }

  XMLElement(XMLDocument doc, String tag)
  {
    super(doc, tag);
  }

  XMLElement(XMLDocument doc, String namespaceURI, String qualifiedName)
  {
    super(doc, namespaceURI, qualifiedName);
  }

  XMLElement(XMLDocument doc, String namespaceURI, String qualifiedName, String localName)
  {
    super(doc, namespaceURI, qualifiedName, localName);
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

  /** The text of this element: the text of all its descendants, in document order. */
  public String getText()
  {
    return getTextContent();
  }

  /**
   * The namespace URI bound to prefix (null or "" for the default namespace) by this
   * element's name or xmlns attributes, or those of its ancestors.
   */
  public String resolveNamespacePrefix(String prefix)
  {
    String p = prefix == null ? "" : prefix;
    for (Node n = this; n != null && n.getNodeType() == Node.ELEMENT_NODE;
         n = n.getParentNode())
    {
      Element e = (Element) n;
      Attr decl = e.getAttributeNode(p.length() == 0 ? "xmlns" : "xmlns:" + p);
      if (decl != null)
        return decl.getValue();
      String own = e.getPrefix() == null ? "" : e.getPrefix();
      if (e.getNamespaceURI() != null && own.equals(p))
        return e.getNamespaceURI();
    }
    return null;
  }

  /** The element children with the given local name in namespace ns (null: none). */
  public NodeList getChildrenByTagName(String name, String ns)
  {
    return XMLNodes.childrenByTagName(this, name, ns);
  }
}
