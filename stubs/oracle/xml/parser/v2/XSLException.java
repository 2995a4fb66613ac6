/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XSLException: the checked
 * exception of XPath selections and XSL transformations.
 */
package oracle.xml.parser.v2;

public class XSLException extends Exception
{
  public XSLException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
