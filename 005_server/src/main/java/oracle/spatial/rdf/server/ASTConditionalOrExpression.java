package oracle.spatial.rdf.server;

/*
 * Represents ConditionalOrExpression node in SPARQL parse tree.
 */
public class ASTConditionalOrExpression extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTConditionalOrExpression(int id) {
    super(id);
  }

  /**
   * Built by the parser with its own reference and the node id.
   */
  public ASTConditionalOrExpression(sparqlParse p, int id) {
    super(p, id);
  }
}
