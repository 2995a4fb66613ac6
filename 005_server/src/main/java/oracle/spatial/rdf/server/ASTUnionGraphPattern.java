/*
 * A parse-tree node type with only the two inherited-style constructors.
 */
package oracle.spatial.rdf.server;

public class ASTUnionGraphPattern extends SimpleNode {
  public ASTUnionGraphPattern(int id) {
    super(id);
  }

  public ASTUnionGraphPattern(sparqlParse p, int id) {
    super(p, id);
  }
}
