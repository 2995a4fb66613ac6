package oracle.spatial.rdf.server;

/*
 * Represents IRIrefOrFunction node in SPARQL parse tree.
 */
public class ASTIRIrefOrFunction extends SimpleNode {
	/**
	 * Built from the node id alone, with no parser.
	 */
	public ASTIRIrefOrFunction(int id) {
		super(id);
	}

	public ASTIRIrefOrFunction(sparqlParse p, int id) {
		super(p, id);
	}
}
