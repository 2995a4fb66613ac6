package oracle.spatial.rdf.server;

/*
 * Represents ConditionalAndExpression node in SPARQL parse tree.
 */
public class ASTConditionalAndExpression extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTConditionalAndExpression(int id) {
    super(id);
  }

  /**
   * Built by the parser with its own reference and the node id.
   */
  public ASTConditionalAndExpression(sparqlParse p, int id) {
    super(p, id);
  }
}
