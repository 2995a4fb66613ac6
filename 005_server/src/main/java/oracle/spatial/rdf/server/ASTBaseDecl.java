package oracle.spatial.rdf.server;

/* Represents BaseDecl node in SPARQL parse tree. */
public class ASTBaseDecl extends SimpleNode {
	/**
	 * Built from the node id alone, with no parser.
	 */
	public ASTBaseDecl(int id) {
		super(id);
	}

	/**
	 * Built by the parser with its own reference and the node id.
	 */
	public ASTBaseDecl(sparqlParse p, int id) {
		super(p, id);
	}
}
