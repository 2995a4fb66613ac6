/*
 * A parse-tree node with no fields or methods beyond SimpleNode's.
 */
package oracle.spatial.rdf.server;

public class ASTWhereClause extends SimpleNode {
  public ASTWhereClause(int id) {
    super(id);
  }

  public ASTWhereClause(sparqlParse p, int id) {
    super(p, id);
  }
}
