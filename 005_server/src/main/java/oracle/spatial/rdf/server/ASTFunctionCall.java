package oracle.spatial.rdf.server;

/*
 * Represents FunctionCall node in SPARQL parse tree.
 */
public class ASTFunctionCall extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTFunctionCall(int id) {
    super(id);
  }

  public ASTFunctionCall(sparqlParse p, int id) {
    super(p, id);
  }
}
