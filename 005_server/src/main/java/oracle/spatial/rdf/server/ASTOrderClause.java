/*
 * A parse-tree node with no fields beyond those inherited from SimpleNode.
 */
package oracle.spatial.rdf.server;

public class ASTOrderClause extends SimpleNode {
	public ASTOrderClause(int id) {
		super(id);
	}

	public ASTOrderClause(sparqlParse p, int id) {
		super(p, id);
	}
}
