package oracle.spatial.rdf.server;

/*
 * Represents AdditiveExpression node in SPARQL parse tree.
 */
public class ASTAdditiveExpression extends SimpleNode {
  /**
   * Built by a constructor that takes only the node id, without a parser reference.
   */
  public ASTAdditiveExpression(int id) {
    super(id);
  }

  /**
   * Built by the parser, which passes itself and the node id.
   */
  public ASTAdditiveExpression(sparqlParse p, int id) {
    super(p, id);
  }
}
