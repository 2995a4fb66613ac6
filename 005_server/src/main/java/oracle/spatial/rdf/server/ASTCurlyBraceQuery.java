package oracle.spatial.rdf.server;

/*
 * Represents CurlyBraceQuery node in SPARQL parse tree.
 */
public class ASTCurlyBraceQuery extends SimpleNode {
	/**
	 * Built from the node id alone, with no parser.
	 */
	public ASTCurlyBraceQuery(int id) {
		super(id);
	}

	/**
	 * Built by the parser with its own reference and the node id.
	 */
	public ASTCurlyBraceQuery(sparqlParse p, int id) {
		super(p, id);
	}
}
