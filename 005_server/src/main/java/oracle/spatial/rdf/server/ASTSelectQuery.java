/*
 * A parse-tree node for a select query that holds a modifier string, an all-columns flag and three
 * descriptors for the selected items, the sources and the solution modifiers. Both constructors
 * reset every field to its default, and cloneNode copies the string and flag and clones each
 * descriptor. The two toString forms print the descriptors in SELECT, FROM and SOLN MOD sections.
 */
package oracle.spatial.rdf.server;

/*
 * Represents SelectQuery node in SPARQL parse tree; keeps the parsed select,
 * source and solution modifier descriptors.
 */
public class ASTSelectQuery extends SimpleNode {
	// select modifier
	public String name;
	public boolean selectAllCols;

	/**
	 * These initializers build descriptors that each constructor then replaces with fresh ones.
	 */
	public SparqlSelectDescriptor selDesc = new SparqlSelectDescriptor();
	public SparqlSourceDescriptor sourceDesc = new SparqlSourceDescriptor();
	public SparqlSolnModDesc solnMod = new SparqlSolnModDesc();

	public ASTSelectQuery(int id) {
		super(id);
		name = "";
		selectAllCols = false;

		selDesc = new SparqlSelectDescriptor();
		sourceDesc = new SparqlSourceDescriptor();
		solnMod = new SparqlSolnModDesc();
	}

	public ASTSelectQuery(sparqlParse p, int id) {
		super(p, id);
		name = "";
		selectAllCols = false;

		selDesc = new SparqlSelectDescriptor();
		sourceDesc = new SparqlSourceDescriptor();
		solnMod = new SparqlSolnModDesc();
	}

	public Node cloneNode() {
		ASTSelectQuery c = new ASTSelectQuery(parser, id);
		c.children = null;
		c.parent = null;
		c.name = name;
		c.selectAllCols = selectAllCols;

		// If a clone fails, the error is printed and the copy is still returned; any descriptor
		// not yet cloned stays the fresh one its constructor built.
		try {
			c.selDesc = (SparqlSelectDescriptor) selDesc.clone();
			c.sourceDesc = (SparqlSourceDescriptor) sourceDesc.clone();
			c.solnMod = (SparqlSolnModDesc) solnMod.clone();
		} catch (CloneNotSupportedException cse) {
			System.out.println("Error cloning query tree [ASTSelectQuery]");
			cse.printStackTrace();
		}
		return c;
	}

	public String toString() {
		String str = super.toString() + " selectModifier: " + name + " selectAllCols: " + selectAllCols;

		str += "\n SELECT [\n" + selDesc.toString() + "]\n";

		str += "\n FROM [\n" + sourceDesc.toString() + "]\n";

		str += "\n SOLN MOD [\n" + solnMod.toString() + "]\n";

		return str;
	}

	/**
	 * Puts indent before each section header and passes it to the descriptors, then ends with a
	 * separator line and a closing bracket.
	 */
	public String toString(String indent) {
		String str = indent + super.toString() + " selectModifier: " + name + " selectAllCols: " + selectAllCols;
		str += "\n" + indent + "SELECT [\n" + selDesc.toString(indent) + indent + "]\n";

		str += "\n" + indent + "FROM [\n" + sourceDesc.toString(indent) + indent + "]\n";

		str += "\n" + indent + "SOLN MOD [\n" + solnMod.toString(indent) + indent + "]\n";

		str += "\n" + indent + "========================\n";

		str += "\n" + indent + "]\n";

		return str;
	}
}
