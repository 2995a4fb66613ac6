/*
 * Holds one inference rule built from a result row with NAME, ANTECEDENTS, FILTER and CONSEQUENTS
 * columns, and turns it into a prepared SQL INSERT that adds derived triples. parse must run
 * first: it builds both pattern trees, captures the variable mappings and classifies the rule.
 * After that, resolve creates ids for the consequents' URIs and literals, and getAxiomTriples or
 * generateSQL use those trees. run executes the statement that generateSQL prepared, and close
 * releases it.
 */
package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class Rule {
	/**
	 * Name of the WITH subquery that generateSQL binds to the caller's union SQL and that
	 * antecedent joins read from.
	 */
	public static final String BASIC_TRIPLES="BASIC_TRIPLES";
	/**
	 * Starts as general; parse can change it to axiom or one-shot.
	 */
	int type=TYPE_GENERAL;
	static final int TYPE_GENERAL=0;   // a general rule with both antecedents and consequents
	static final int TYPE_AXIOM=1;     // a rule with no antecedents
	static final int TYPE_ONESHOT=2;   // consequents contain no variables

	static final int NTYPES=3;

	boolean ignore; // true if some property used in the antecedents has no known id

	String name;
	String antecedents;   // antecedent pattern
	String filter;        // filter expression
	String consequents;   // consequent patterns

	ASTInput antecedentsTree;
	ASTInput consequentsTree;

	VariableSet variables;  // map of variable names to generated-SQL expressions
	boolean has_liN;        // true if consequent contains a triple of the form <s,<..#_i>,o>
	Vector liN_refs;        // for liN triples, a list of all property rdf:_N ids in the consequents triples

	/**
	 * Set only by generateSQL; run needs it and close tolerates it being null.
	 */
	PreparedStatement stmt;

	/**
	 * Copies the four text columns; trees and variables stay null until parse is called.
	 */
	Rule(ResultSet rset) throws SQLException{
		this.name = rset.getString("NAME");
		this.antecedents = rset.getString("ANTECEDENTS");
		this.filter = rset.getString("FILTER");
		this.consequents = rset.getString("CONSEQUENTS");
		this.antecedentsTree = null;
		this.consequentsTree = null;
		this.variables = null;
		this.has_liN = false;
		this.liN_refs = new Vector();
		this.ignore = false;
	}

	/**
	 * When antecedents are null the rule becomes an axiom, with no antecedent tree and no variable
	 * map. Otherwise variables are taken from the parser right after the antecedents are parsed. A
	 * non-axiom rule whose consequents use zero variables becomes one-shot.
	 */
	void parse(sparqlParse p) throws ParseException {
		if ( antecedents == null ){
			this.type = TYPE_AXIOM;
		}else{
			antecedentsTree = p.parse(antecedents, null);
			this.variables = p.variables;
		}
		consequentsTree = p.parse(consequents, null);
		if (type!=TYPE_AXIOM && consequentsTree.getNVars()==0 ){
			type = TYPE_ONESHOT;
		}
	}

	/**
	 * Builds one IDTriple per consequent triple. Slots 0 to 2 get the ids of URI atoms (type 1) or
	 * literal atoms (types 2 to 6), and any other atom type leaves its slot unset. The object also
	 * fills slot 3: for a URI this is the same id, and for a literal it is the id from getExact.
	 * For example, for <s, p, "x">, slots 0 and 1 hold URI ids, slot 2 holds literals.get and slot
	 * 3 holds literals.getExact.
	 */
	IDTriple[] getAxiomTriples(URIset uris, LiteralSet literals){
		int ntriples = consequentsTree.getNTriples();
		Vector tripleVec = consequentsTree.getTriples();
		IDTriple idtriples[] = new IDTriple[ntriples];

		for ( int j=0; j<ntriples; j++){
			idtriples[j] = new IDTriple();
			for ( int i=0; i<3; i++ ){
				ASTTripleAtom triple[] = (ASTTripleAtom[])tripleVec.elementAt(j);
				ASTTripleAtom atom = triple[i];
				switch ( atom.type){
				case 1:
					String uriID = uris.get(atom.name);
					idtriples[j].set(i,uriID);
					if (i==2) {
						idtriples[j].set(3,uriID);
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					String atomID=literals.get(atom);
					idtriples[j].set(i,atomID);
					if (i==2){
						String atomIDe=literals.getExact(atom);
						idtriples[j].set(3,atomIDe);
					}
					break;
				default:
					break;
				}
			}
		}
		return idtriples;
	}

	/**
	 * Without a filter the antecedent join goes straight into the outer query. With a filter it
	 * goes into a subquery, and the outer query selects its labelled columns and applies the
	 * filter. Each consequent triple yields three selected columns labelled T<i>_<p>, plus a NOT
	 * EXISTS probe so that triples already present are not inserted again.
	 */
	void generateSQL(SQLGenContext context, Connection conn,
			String SQLunionAllDistinct, String targetTable) throws SQLException, RDFException {
		// Ordered so that index p matches subject, predicate and object in each consequent triple.
		String keyColumns[] = {"START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID"};
		GenerateQuery query = new GenerateQuery();
		GenerateQuery subquery = null;

		boolean noliteraljoin=false;

		context.varMap = this.variables;
		context.srcTabName = Rule.BASIC_TRIPLES;
		context.nTriples = 0;
		query.addWithMap(Rule.BASIC_TRIPLES, SQLunionAllDistinct);

		if (this.filter == null){
			query.buildJoin_LINK(context, this.antecedentsTree);
		}else{
			subquery = new GenerateQuery();
			subquery.buildJoin_LINK(context, this.antecedentsTree);
			subquery.buildJoin_VALUE(context, null);
		}

		query.distinct = true;

		// For these two named rules the object variable O is joined to RDF_VALUE$ and restricted
		// to value_type 'UR'. noliteraljoin then skips the per-variable literal check below.
		if (this.name.equals("RDFS-RDFS3") || this.name.equals("RDFS-RDFS4B")){
			if (this.filter == null){
				query.addFrom("MDSYS.RDF_VALUE$ v");
				query.addWhere("v.value_id = " + this.variables.getMappingByName("O"));
				query.addWhere("v.value_type = 'UR'");
			}else{
				subquery.addFrom("MDSYS.RDF_VALUE$ v");
				subquery.addWhere("v.value_id = " + this.variables.getMappingByName("O"));
				subquery.addWhere("v.value_type = 'UR'");
			}
			noliteraljoin = true;
		}

		Vector tripleVec = this.consequentsTree.getTriples();
		GenerateQuery notExists[] = new GenerateQuery[tripleVec.size()];

		for (int i=0; i<tripleVec.size(); i++){
			ASTTripleAtom triple[] = (ASTTripleAtom[])tripleVec.elementAt(i);
			notExists[i] = new GenerateQuery();
			notExists[i].addSelect("*");
			// With one consequent the probe reads BASIC_TRIPLES; with several it inlines the union
			// SQL as its source.
			if (tripleVec.size()==1) {
				notExists[i].addFrom("BASIC_TRIPLES x");
			} else {
				notExists[i].addFrom("(" + SQLunionAllDistinct + ") x");
			}

			for ( int p=0; p<3; p++ ){
				String label="T"+i+"_"+p;
				String constraint=null;
				ASTTripleAtom atom = triple[p];
				String newl=null; // raw mapping for NOT EXISTS when constraint is wrapped in DECODE
				switch ( atom.type){
				case 0:
					constraint = this.variables.getMappingByName(atom.name);
					this.variables.getExactMappingByName(atom.name);
					// A subject or predicate variable that may hold a literal is joined to its own
					// RDF_VALUE$ alias, for example V0_1 for triple 0, predicate. Its value is
					// then wrapped in a DECODE that passes UR and BN values through and otherwise
					// calls raiseURIError with the rule name and position.
					if (p < 2 &&
						!noliteraljoin &&
						this.variables.getMaybeLiteralByName(atom.name) ){
						String vlabel = "V"+i+"_"+p;
						if (this.filter == null){
							query.addFrom("MDSYS.RDF_VALUE$ "+vlabel);
							query.addWhere(constraint + " = " + vlabel + ".value_id");
						}else{
							subquery.addFrom("MDSYS.RDF_VALUE$ "+vlabel);
							subquery.addWhere(constraint + " = " + vlabel + ".value_id");
						}
						// Keeps the unwrapped mapping so the single-consequent NOT EXISTS compares
						// raw ids instead of the DECODE expression.
						newl = constraint;
						constraint = "DECODE(" +
							vlabel + ".value_type, 'UR', " + constraint + ", " +
							"DECODE(" + vlabel + ".value_type, 'BN', " + constraint + ", " +
							"MDSYS.RDF_APIS.raiseURIError('" +this.name + "', " + p + ")))";
					}
					break;
				case 1:
					constraint = context.URImap.get(atom.name);
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					constraint = context.litMap.get(atom);
					context.litMap.getExact(atom);
					break;
				default:
					throw new RDFException("Internal Error: Rule.generateSQL() invalid atom type " + atom.type);
				}

				String whereClause=null;
				// With several consequents or a filter, the probe compares against the selected
				// label. Otherwise it compares against the expression itself, using the raw
				// mapping whenever that expression was wrapped in DECODE.
				if (tripleVec.size()>1 || this.filter != null){
					whereClause = "x." + keyColumns[p] + " = " + label;
				}else{
					if (constraint != null && constraint.startsWith("DECODE(")) {
						whereClause = "x." + keyColumns[p] + " = " + newl;
					}else{
						whereClause = "x." + keyColumns[p] + " = " + constraint;
					}
				}

				notExists[i].addWhere(whereClause);

				// With a filter the subquery computes each expression under its label, and the
				// outer query re-selects that label.
				if (this.filter == null){
					query.addSelect(constraint + " " + label);
				}else{
					query.addSelect(label);
					subquery.addSelect(constraint + " " + label);
				}
			}
		}
		String SQLstmt;
		if (this.filter != null){
			query.addFrom("\n( " + subquery.buildSQLQuery() + ")");
			query.addWhere("("+filter+")");
		}

		if (tripleVec.size()==1){
			query.addWhere("\nNOT EXISTS ( "+ notExists[0].buildSQLQuery()+")");
			SQLstmt="INSERT /*+ append */ INTO " + targetTable +
				" (START_NODE_ID,P_VALUE_ID,CANON_END_NODE_ID) /* rule: " + this.name + " */\n" + query.buildSQLQuery();
		}else{
			// For two consequents this emits WHEN...THEN INTO ... VALUES(T0_0, T0_1, T0_2), then
			// the same for T1_*, followed by the shared SELECT.
			SQLstmt = "INSERT ALL /* rule: " + this.name + " */\n";
			for (int i=0; i<tripleVec.size(); i++){
				SQLstmt += "WHEN NOT EXISTS (" + notExists[i].buildSQLQuery() + ")\n";
				SQLstmt += "THEN INTO " + targetTable +
					" (START_NODE_ID,P_VALUE_ID,CANON_END_NODE_ID) VALUES(";
				for (int p=0; p<3; p++){
					if (p>0) SQLstmt += ", ";
					SQLstmt += "T"+i+"_"+p;
				}
				SQLstmt +=")\n";
			}
			SQLstmt += query.buildSQLQuery();
		}

		// The generated SQL is printed to standard output before it is prepared.
		System.out.println("Rule "+this.name+":\n"+SQLstmt);
		this.stmt = conn.prepareStatement(SQLstmt);
	}

	/**
	 * Needs a prior generateSQL; returns the row count reported by executeUpdate and prints it.
	 */
	int run() throws SQLException {
		int rowcnt = this.stmt.executeUpdate();
		System.out.println("rule "+this.name+" rowcnt = "+rowcnt);
		return rowcnt;
	}

	void close() throws SQLException {
		if (this.stmt != null) this.stmt.close();
	}

	@Override
	public String toString(){
		String s = "A: "+this.antecedents+"\n";
		s += "F: "+this.filter+"\n";
		s += "C: "+this.consequents+"\n";
		return s;
	}

	/**
	 * For each consequent atom, a URI whose id lookup is null, or a literal whose exact lookup is
	 * null, is created through the connection. Each URI atom matching the rdf:_N pattern sets
	 * has_liN and appends its id to liN_refs, once per occurrence.
	 */
	public void resolve(Connection conn, URIset uris, LiteralSet literals) throws SQLException{
		int ntriples = this.consequentsTree.getNTriples();
		Vector tripleVec = this.consequentsTree.getTriples();
		for ( int j=0; j<ntriples; j++){
			for ( int i=0; i<3; i++ ){
				ASTTripleAtom triple[] = (ASTTripleAtom[])tripleVec.elementAt(j);
				ASTTripleAtom atom = triple[i];
				switch ( atom.type){
				case 1:
					if ( uris.get(atom.name) == null){
						uris.create(conn, atom.name);
					}
					if ( atom.name.matches("http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]*")){
						this.has_liN = true;
						this.liN_refs.add(uris.get(atom.name));
					}
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					if ( literals.getExact(atom) == null){
						literals.create(conn, atom);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * Collects the ids of constant-URI predicates in the antecedents. If any of them has no id,
	 * the set is cleared, ignore is set and the loop stops, so the caller gets an empty set.
	 */
	protected HashSet getAntecedentPropIDs(URIset u){
		HashSet ht = new HashSet();
		Iterator tii = this.antecedentsTree.tripleVec.iterator();
		while (tii.hasNext()) {
			ASTTripleAtom triple[] = (ASTTripleAtom[])tii.next();
			if (triple[1].type == 1) {
				String value = u.get(triple[1].name);
				if (value == null) {
					ht.clear();
					this.ignore = true;
					break;
				} else {
					ht.add(value);
				}
			}
		}
		return ht;
	}
	/**
	 * Collects the ids of constant-URI predicates in the consequents; an unknown URI adds null to
	 * the set instead of flagging the rule.
	 */
	protected HashSet getConsequentPropIDs(URIset u){
		HashSet ht = new HashSet();
		Iterator tii = this.consequentsTree.tripleVec.iterator();
		while (tii.hasNext()) {
			ASTTripleAtom triple[] = (ASTTripleAtom[])tii.next();
			if (triple[1].type == 1) {
				String value = u.get(triple[1].name);
				ht.add(value);
			}
		}
		return ht;
	}
}
