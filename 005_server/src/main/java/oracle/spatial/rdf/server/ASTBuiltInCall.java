package oracle.spatial.rdf.server;

/*
 * Represents BuiltInCall node in SPARQL parse tree.
 */
public class ASTBuiltInCall extends SimpleNode {
  // name of the built-in call
  public String name;

  /**
   * Built from the node id alone, with no parser.
   */
  public ASTBuiltInCall(int id) {
    super(id);
  }

  public ASTBuiltInCall(sparqlParse p, int id) {
    super(p, id);
  }

  /**
   * Makes a detached copy without children or parent that keeps the call name.
   */
  public Node cloneNode() {
    ASTBuiltInCall c = new ASTBuiltInCall(parser, id);
    c.children = null;
    c.parent = null;
    c.name = name;
    return c;
  }

  /**
   * Appends the call name after the base node text.
   */
  public String toString() {
    return super.toString() + ": " + name;
  }
}
