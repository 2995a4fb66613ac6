/*
 * A plain parse-tree node that only inherits what SimpleNode provides.
 */
package oracle.spatial.rdf.server;

public class ASTOffsetClause extends SimpleNode {
	public ASTOffsetClause(int id) {
		super(id);
	}

	public ASTOffsetClause(sparqlParse p, int id) {
		super(p, id);
	}
}
