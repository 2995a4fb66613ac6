package oracle.spatial.rdf.server;

/*
 * Represents BooleanLiteral node in SPARQL parse tree.
 */
public class ASTBooleanLiteral extends SimpleNode {
	// string representation of the boolean literal value
	public String name;

	public ASTBooleanLiteral(int id) {
		super(id);
	}

	public ASTBooleanLiteral(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * Returns a detached node with no children or parent; only the literal text is copied.
	 */
	public Node cloneNode() {
		ASTBooleanLiteral c = new ASTBooleanLiteral(parser, id);
		c.children = null;
		c.parent = null;
		c.name = name;
		return c;
	}

	/**
	 * A literal whose name was never set prints as "null".
	 */
	public String toString() {
		return super.toString() + ": " + name;
	}
}
