package oracle.spatial.rdf.server;

/*
 * Represents OptionalGraphPattern node in SPARQL parse tree.
 */
public class ASTOptionalGraphPattern extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTOptionalGraphPattern(int id) {
    super(id);
  }

  public ASTOptionalGraphPattern(sparqlParse p, int id) {
    super(p, id);
  }
}
