package oracle.spatial.rdf.server;

/*
 * Represents AdditiveOperator node in SPARQL parse tree.
 */
public class ASTAdditiveOperator extends SimpleNode {
  // string representation of the operator
  public String name;

  public ASTAdditiveOperator(int id) {
    super(id);
  }

  public ASTAdditiveOperator(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * The copy holds no children and no parent, so it is a detached single node to be re-linked by
   * the caller; only the operator string is carried over.
   */
  public Node cloneNode() {
    ASTAdditiveOperator c = new ASTAdditiveOperator(parser, id);
    c.children = null;
    c.parent = null;
    c.name = name;
    return c;
  }

  /**
   * Appends the operator string, so a null name prints as "null".
   */
  public String toString() {
    return super.toString() + ": " + name;
  }
}
