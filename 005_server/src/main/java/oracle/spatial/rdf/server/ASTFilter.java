/*
 * A parse-tree node type that adds nothing to SimpleNode beyond its constructors.
 */
package oracle.spatial.rdf.server;

public class ASTFilter extends SimpleNode {
	public ASTFilter(int id) {
		super(id);
	}

	public ASTFilter(sparqlParse p, int id) {
		super(p, id);
	}
}
