package oracle.spatial.rdf.server;

/*
 * Represents FullSparqlQuery node in SPARQL parse tree.
 */

public class ASTFullSparqlQuery extends SimpleNode {
	/**
	 * Built from the node id alone, with no parser.
	 */
	public ASTFullSparqlQuery(int id) {
		super(id);
	}

	public ASTFullSparqlQuery(sparqlParse p, int id) {
		super(p, id);
	}
}
