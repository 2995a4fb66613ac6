/*
 * Stand-in for the maker's XML parser interface oracle.xml.parser.v2.NSResolver:
 * maps the namespace prefixes of an XPath expression to namespace URIs.
 */
package oracle.xml.parser.v2;

public interface NSResolver
{
  /** The namespace URI bound to prefix, or null when it is unknown. */
  String resolveNamespacePrefix(String prefix);
}
