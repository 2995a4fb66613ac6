package oracle.spatial.rdf.server;

/*
 * Represents GraphPatternNotTriples node in SPARQL parse tree.
 */
public class ASTGraphPatternNotTriples extends SimpleNode {
  /**
   * Built from the node id alone, with no parser.
   */
  public ASTGraphPatternNotTriples(int id) {
    super(id);
  }

  /**
   * Built by the parser with its own reference and the node id.
   */
  public ASTGraphPatternNotTriples(sparqlParse p, int id) {
    super(p, id);
  }
}
