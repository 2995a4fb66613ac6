package oracle.spatial.rdf.server;

/*
 * Represents TriplesBlock node in SPARQL parse tree.
 */
public class ASTTriplesBlock extends SimpleNode {
	/**
	 * Built from the node id alone, with no parser.
	 */
	public ASTTriplesBlock(int id) {
		super(id);
	}

	public ASTTriplesBlock(sparqlParse p, int id) {
		super(p, id);
	}
}
