/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLParseException: the
 * checked exception DOMParser.parse throws for a document that is not well-formed (or not
 * valid when validating).
 */
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException
{
  /**
   * Holds a single error, unlike the parser's own class, which can carry several messages.
   */
  public XMLParseException(SAXParseException e)
  {
    super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(),
          e.getColumnNumber(), e);
  }
}
