package oracle.spatial.rdf.server;

/**
 * A type error in a SPARQL filter expression, such as a comparison of incompatible values.
 */
public class TypeException extends Exception {
  /**
   * Checked; it is not an RDFException, so catching RDFException does not catch it.
   */
  public TypeException(String message) {
    super(message);
  }
}
