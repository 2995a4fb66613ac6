package oracle.spatial.rdf.server;

/**
 * An error while rewriting a SPARQL filter expression.
 */
public class FilterException extends Exception {
  /**
   * Carries only a message; buildSQLfromSPARQL declares it.
   */
  public FilterException(String message) {
    super(message);
  }
}
