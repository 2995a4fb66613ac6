package oracle.spatial.rdf.server;

/*
 * Represents RelationalExpression node in SPARQL parse tree.
 */
public class ASTRelationalExpression extends SimpleNode {
	/**
	 * Built from the node id alone, with no parser.
	 */
	public ASTRelationalExpression(int id) {
		super(id);
	}

	public ASTRelationalExpression(sparqlParse p, int id) {
		super(p, id);
	}
}
