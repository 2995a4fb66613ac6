package oracle.spatial.rdf.server;

/*
 * Represents ArgList node in SPARQL parse tree.
 */
public class ASTArgList extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTArgList(int id) {
    super(id);
  }

  /**
   * Built by the parser with its own reference and the node id.
   */
  public ASTArgList(sparqlParse p, int id) {
    super(p, id);
  }
}
