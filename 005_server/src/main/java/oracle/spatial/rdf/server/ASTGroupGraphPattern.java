/*
 * A parse-tree node that carries a comment string, which its copy keeps and its text form shows.
 */
package oracle.spatial.rdf.server;

public class ASTGroupGraphPattern extends SimpleNode {
	// Comment string that is associated with this group graph pattern
	public String comment = "";

	public ASTGroupGraphPattern(int id) {
		super(id);
	}

	public ASTGroupGraphPattern(sparqlParse p, int id) {
		super(p, id);
	}

	/**
	 * The copy holds the same comment but starts detached from the tree, with no parent or
	 * children.
	 */
	public Node cloneNode() {
		ASTGroupGraphPattern c = new ASTGroupGraphPattern(parser, id);
		c.children = null;
		c.parent = null;
		c.comment = comment;

		return c;
	}

	public String toString() {
		return "ASTGroupGraphPattern Comment: [" + comment + "]";
	}
}
