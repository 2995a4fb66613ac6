package oracle.spatial.rdf.server;

/**
 * An internal error of the RDF query translator that callers are not expected to handle.
 */
public class RDFRuntimeException extends RuntimeException {
  /**
   * Unchecked, so it passes through methods such as cloneNode that declare nothing.
   */
  public RDFRuntimeException(String message) {
    super(message);
  }
}
