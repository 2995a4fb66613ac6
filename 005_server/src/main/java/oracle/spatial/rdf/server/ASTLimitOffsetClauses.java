/*
 * A parse-tree node with no state of its own; both constructors just call SimpleNode.
 */
package oracle.spatial.rdf.server;

public class ASTLimitOffsetClauses extends SimpleNode {
	public ASTLimitOffsetClauses(int id) {
		super(id);
	}

	public ASTLimitOffsetClauses(sparqlParse p, int id) {
		super(p, id);
	}
}
