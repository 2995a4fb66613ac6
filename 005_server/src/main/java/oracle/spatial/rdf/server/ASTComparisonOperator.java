package oracle.spatial.rdf.server;

/*
 * Represents ComparisonOperator node in SPARQL parse tree.
 */
public class ASTComparisonOperator extends SimpleNode {
  // string representation of the operator
  public String name;

  /**
   * Built from the node id alone, with no parser.
   */
  public ASTComparisonOperator(int id) {
    super(id);
  }

  public ASTComparisonOperator(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * Returns a detached copy that keeps only the operator string and no tree links.
   */
  public Node cloneNode() {
    ASTComparisonOperator c = new ASTComparisonOperator(parser, id);
    c.children = null;
    c.parent = null;
    c.name = name;
    return c;
  }

  /**
   * Appends the operator string after the base node text.
   */
  public String toString() {
    return super.toString() + ": " + name;
  }
}
