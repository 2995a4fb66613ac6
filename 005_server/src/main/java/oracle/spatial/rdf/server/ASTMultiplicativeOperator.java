package oracle.spatial.rdf.server;

/*
 * Represents MultiplicativeOperator node in SPARQL parse tree.
 */
public class ASTMultiplicativeOperator extends SimpleNode {
  // string representation of the operator
  public String name;

  public ASTMultiplicativeOperator(int id) {
    super(id);
  }

  public ASTMultiplicativeOperator(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * The copy keeps the operator string but has no children and no parent.
   */
  public Node cloneNode() {
    ASTMultiplicativeOperator c = new ASTMultiplicativeOperator(parser, id);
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
