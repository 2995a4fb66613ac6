package oracle.spatial.rdf.server;

/**
 * An error of the RDF query translation or inference (bad pattern, unresolved term, internal error).
 */
public class RDFException extends Exception {
  /**
   * Checked, so callers of translation and inference must handle or declare it.
   */
  public RDFException(String message) {
    super(message);
  }
}
