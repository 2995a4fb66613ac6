package oracle.spatial.rdf.server;

/*
 * Represents UnaryOperator node in SPARQL parse tree.
 */
public class ASTUnaryOperator extends SimpleNode {
  // string representation of the operator
  public String name;

  public ASTUnaryOperator(int id) {
    super(id);
  }

  public ASTUnaryOperator(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * Makes a detached copy that keeps only the operator string.
   */
  public Node cloneNode() {
    ASTUnaryOperator c = new ASTUnaryOperator(parser, id);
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
