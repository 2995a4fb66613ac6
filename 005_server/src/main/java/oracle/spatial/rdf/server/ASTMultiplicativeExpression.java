package oracle.spatial.rdf.server;

/*
 * Represents MultiplicativeExpression node in SPARQL parse tree.
 */
public class ASTMultiplicativeExpression extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTMultiplicativeExpression(int id) {
    super(id);
  }

  public ASTMultiplicativeExpression(sparqlParse p, int id) {
    super(p, id);
  }
}
