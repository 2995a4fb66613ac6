package oracle.spatial.rdf.server;

/*
 * Represents UnaryExpression node in SPARQL parse tree.
 */
public class ASTUnaryExpression extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTUnaryExpression(int id) {
    super(id);
  }

  public ASTUnaryExpression(sparqlParse p, int id) {
    super(p, id);
  }
}
