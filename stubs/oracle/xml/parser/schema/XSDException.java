/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.schema.XSDException: thrown by
 * XSDBuilder.build when a schema cannot be read or has errors.
 */
package oracle.xml.parser.schema;

public class XSDException extends Exception
{
  public XSDException(String message)
  {
    super(message);
  }
}
