/*
 * A parse-tree node type with no state added to SimpleNode.
 */
package oracle.spatial.rdf.server;

public class ASTPrologue extends SimpleNode {
  public ASTPrologue(int id) {
    super(id);
  }

  public ASTPrologue(sparqlParse p, int id) {
    super(p, id);
  }
}
