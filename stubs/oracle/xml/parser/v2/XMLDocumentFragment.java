/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLDocumentFragment: a Xerces
 * DOM document fragment, here the result of an XSL transformation (XSLProcessor.processXSL).
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentFragmentImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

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
}
