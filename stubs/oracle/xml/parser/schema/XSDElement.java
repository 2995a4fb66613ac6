/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.schema.XSDElement: a global
 * element declaration of a schema (Xerces' XSElementDeclaration).
 */
package oracle.xml.parser.schema;

import org.apache.xerces.xs.XSElementDeclaration;

public class XSDElement
{
  private final XSElementDeclaration decl;

  XSDElement(XSElementDeclaration decl)
  {
    this.decl = decl;
  }

  /** The local name of the declared element. */
  public String getName()
  {
    return decl.getName();
  }
}
