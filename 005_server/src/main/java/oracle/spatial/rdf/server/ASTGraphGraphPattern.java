package oracle.spatial.rdf.server;

/*
 * Represents GraphGraphPattern node in SPARQL parse tree.
 */
public class ASTGraphGraphPattern extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTGraphGraphPattern(int id) {
    super(id);
  }

  public ASTGraphGraphPattern(sparqlParse p, int id) {
    super(p, id);
  }
}
