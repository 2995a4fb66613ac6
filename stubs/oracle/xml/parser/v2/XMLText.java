/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLText: a Xerces DOM text
 * node. One made with new XMLText(text) belongs to a document of its own until it is appended
 * into another document, which adopts it.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.TextImpl;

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
}
