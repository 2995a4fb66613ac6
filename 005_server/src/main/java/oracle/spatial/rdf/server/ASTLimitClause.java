/*
 * A marker node in the parse tree with no fields or behavior of its own.
 */
package oracle.spatial.rdf.server;

public class ASTLimitClause extends SimpleNode {
	public ASTLimitClause(int id) {
		super(id);
	}

	public ASTLimitClause(sparqlParse p, int id) {
		super(p, id);
	}
}
