/*
 * A parse-tree node holding one prefix name and the value bound to it; cloning copies both, and
 * toString shows them as [name]-->[value].
 */
package oracle.spatial.rdf.server;

/* Represents PrefixDecl node: a prefix name and its value */
public class ASTPrefixDecl extends SimpleNode {
	/**
	 * The name starts empty while the value starts null, so an unset value prints as [null].
	 */
	String name = "";
	String value;

	public ASTPrefixDecl(int id) {
		super(id);
	}

	public ASTPrefixDecl(sparqlParse p, int id) {
		super(p, id);
	}

	public Node cloneNode() {
		ASTPrefixDecl c = new ASTPrefixDecl(parser, id);
		c.children = null;
		c.parent = null;
		c.name = name;
		c.value = value;
		return c;
	}

	public String toString() {
		return super.toString() + ": [" + name + "]-->[" + value + "]";
	}
}
