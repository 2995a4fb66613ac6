package oracle.spatial.rdf.server;

/**
 * Represents a TriplePattern node of the "(s p o)" pattern syntax: its three children are the
 * subject, predicate and object atoms.
 */
public class ASTTriplePattern extends SimpleNode {
	/**
	 * id is a node type constant of sparqlParseTreeConstants, as for the other parse tree nodes.
	 */
	public ASTTriplePattern(int id) {
		super(id);
	}

	public ASTTriplePattern(sparqlParse p, int id) {
		super(p, id);
	}
}
