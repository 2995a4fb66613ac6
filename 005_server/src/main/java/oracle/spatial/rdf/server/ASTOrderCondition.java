/*
 * A parse-tree node for one ordering key, whose dir field holds ASC or DESC.
 */
package oracle.spatial.rdf.server;

public class ASTOrderCondition extends SimpleNode {
	public static final int ASC = 0;
	public static final int DESC = 1;

	/**
	 * Defaults to 0, which is ASC; toString prints the raw number, so a DESC key shows as ": 1".
	 */
	public int dir = 0;

	public ASTOrderCondition(int id) {
		super(id);
	}

	public ASTOrderCondition(sparqlParse p, int id) {
		super(p, id);
	}

	public Node cloneNode() {
		ASTOrderCondition c = new ASTOrderCondition(parser, id);
		c.children = null;
		c.parent = null;
		c.dir = dir;
		return c;
	}

	public String toString() {
		return super.toString() + ": " + dir;
	}
}
