package oracle.spatial.rdf.server;

/*
 * Represents ParenQuery node in SPARQL parse tree.
 */
public class ASTParenQuery extends SimpleNode {
	/**
	 * Built from the node id alone, with no parser.
	 */
	public ASTParenQuery(int id) {
		super(id);
	}

	public ASTParenQuery(sparqlParse p, int id) {
		super(p, id);
	}
}
