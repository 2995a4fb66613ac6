package oracle.spatial.rdf.server;

import java.util.Vector;

/*
 * Represents Input node in SPARQL parse tree; also collects the triples found
 * below it.
 */
public class ASTInput extends SimpleNode {
	// vector of ASTTripleAtom arrays (one array of three atoms per triple),
	// filled by the collect method
	protected Vector tripleVec;
	// number of variables in all added triples
	protected int nVars;

	/**
	 * Starts with no triple vector, so the getters throw NullPointerException until collect has
	 * run.
	 */
	public ASTInput(int id) {
		super(id);
		tripleVec = null;
	}

	/**
	 * Starts with an empty vector, so getNTriples returns 0 before collect.
	 */
	public ASTInput(sparqlParse p, int id) {
		super(p, id);
		tripleVec = new Vector();
	}

	/**
	 * The copy shares the same triple vector object rather than a copy, so adding to one changes
	 * both.
	 */
	public Node cloneNode() {
		ASTInput c = new ASTInput(parser, id);
		c.children = null;
		c.parent = null;
		c.nVars = nVars;
		c.tripleVec = tripleVec;
		return c;
	}

	/**
	 * Depth-first walk: it stops descending at each triple node and recurses into every other
	 * node.
	 */
	private void collectWalk(SimpleNode n) {
		ASTTripleAtom[] taArr;

		// node id 37: a triple whose first three children are its atoms
		if (n.id == sparqlParseTreeConstants.JJTTRIPLEPATTERN) {
			// Assumes every child at positions 0 to 2 is an ASTTripleAtom; any other node type
			// throws ClassCastException.
			taArr = new ASTTripleAtom[3];
			for (int i = 0; i < taArr.length; i++) {
				taArr[i] = (ASTTripleAtom) (n.jjtGetChild(i));
				// Counts every variable occurrence, so a variable used twice counts twice; for
				// example (?s ?p ?s) adds 3.
				if (taArr[i].type == ASTTripleAtom.ATOM_TYPE_VAR)
					nVars++;
			}
			tripleVec.add(taArr);
		} else {
			for (int i = 0; i < n.jjtGetNumChildren(); i++)
				collectWalk((SimpleNode) n.jjtGetChild(i));
		}
	}

	/**
	 * Resets both the vector and the count first, so running it again does not double the results.
	 */
	public void collect() {
		tripleVec = new Vector();
		nVars = 0;
		collectWalk(this);
	}

	public int getNTriples() {
		return tripleVec.size();
	}

	public int getNVars() {
		return nVars;
	}

	public Vector getTriples() {
		return tripleVec;
	}
}
