/*
 * A parse-tree node that inherits all its state from SimpleNode.
 */
package oracle.spatial.rdf.server;

public class ASTSolutionModifier extends SimpleNode {
	public ASTSolutionModifier(int id) {
		super(id);
	}

	public ASTSolutionModifier(sparqlParse p, int id) {
		super(p, id);
	}
}
