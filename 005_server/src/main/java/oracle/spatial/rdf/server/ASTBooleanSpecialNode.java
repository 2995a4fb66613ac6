package oracle.spatial.rdf.server;

/*
 * Represents BooleanSpecialNode node in SPARQL parse tree that is used for
 * parse tree transformations.
 */
public class ASTBooleanSpecialNode extends SimpleNode {
	/**
	 * Fixed label that toString returns in place of the usual node name.
	 */
	public static final String BSN_LABEL = "BooleanSpecialNode";
	/**
	 * Negative id set aside for nodes made during tree transformations, never a grammar node id.
	 */
	public static final int BSN_ID = -1;
	// string representation of the operator.
	public String name;

	public ASTBooleanSpecialNode(int id) {
		super(id);
	}

	public ASTBooleanSpecialNode(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * The copy keeps the id and the operator string but drops children and parent.
	 */
	public Node cloneNode() {
		ASTBooleanSpecialNode c = new ASTBooleanSpecialNode(parser, id);
		c.children = null;
		c.parent = null;
		c.name = name;
		return c;
	}

	public String toString() {
		// Always returns the fixed label, so the operator string never appears in output.
		return BSN_LABEL;
	}
}
