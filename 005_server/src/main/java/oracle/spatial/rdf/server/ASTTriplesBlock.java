/*
 * A parse-tree node whose first three children are read as the subject, predicate and object atoms
 * of a triple.
 */
package oracle.spatial.rdf.server;

/*
 * Represents TriplesBlock node in SPARQL parse tree.
 */
public class ASTTriplesBlock extends SimpleNode implements SPARQLTriplesBlock {
	public ASTTriplesBlock(int id) {
		super(id);
	}

	public ASTTriplesBlock(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * The cast is unchecked, so a ClassCastException follows if child 0 is not an ASTTripleAtom.
	 */
	public ASTTripleAtom getSubject() {
		return (ASTTripleAtom) jjtGetChild(0);
	}

	public ASTTripleAtom getPredicate() {
		return (ASTTripleAtom) jjtGetChild(1);
	}

	public ASTTripleAtom getObject() {
		return (ASTTripleAtom) jjtGetChild(2);
	}
}
