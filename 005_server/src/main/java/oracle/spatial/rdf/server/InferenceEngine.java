/*
 * Runs forward-chaining rule inference inside the database over one or more models, or over a
 * single source table, and writes the inferred triples into the destination table named by dest.
 * The run and update methods load rules from the rulebase tables and parse them with one shared
 * parser, so every URI and literal lands in one pair of sets. They then resolve those sets to
 * value ids, build the source query, and run axioms and then rules until a pass infers nothing.
 * Axioms and RDFS12 container-membership triples are collected in a HashSet, stripped of triples
 * already in the source, and inserted row by row.
 */
package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

	public class InferenceEngine
{  
   
    String[] models;          // Input graph
    String[] rulebases;       // Rulebases
    String   dest;            // Output table
    
    Connection conn;  
    /**
     * Set only by the second constructor; when non-null, generateSource reads triples from this
     * table instead of resolving models.
     */
    String     m_sourceTab;
    
    /**
     * Rules parsed as type 1 go to axioms and are inserted once as fixed triples; all other rules
     * go to rules and are evaluated on every pass.
     */
    LinkedList  axioms;
    LinkedList  rules;
    
    /**
     * Filled from the parser in loadRules and resolved to ids in resolveNames; the same sets are
     * handed to every Rule and to the SQL generation context.
     */
    URIset URIs;
    LiteralSet literals;
    
    /**
     * Query over the input triples plus the destination table; rule SQL and filterAxioms both
     * embed it, so it must be built before runRules.
     */
    String srcQuery;
    /**
     * Set when any loaded rule name ends with -RDFS12; it turns on generation of
     * container-membership axioms.
     */
    boolean rdfsCMPAxioms;
    
    InferenceEngine(String[] models, String[] rulebases, String dest)
    throws SQLException
    {
        this.models = models;
        this.rulebases = rulebases;
        this.dest = dest;  
        
        // Both constructors use the server-side internal driver, so the engine only works when it
        // runs inside a database session.
        conn = DriverManager.
               getConnection("jdbc:oracle:kprb:");
        rules = new LinkedList();
        axioms = new LinkedList();
        rdfsCMPAxioms = false;
    }

    /**
     * Leaves models null; generateSource then reads from m_sourceTab instead of resolving models.
     */
    InferenceEngine(String m_sourceTab, String[] rulebases, String dest)
    throws SQLException
    {
        this.m_sourceTab = m_sourceTab; 
        this.rulebases = rulebases;
        this.dest = dest;  
        
        conn = DriverManager.
               getConnection("jdbc:oracle:kprb:");
        
        rules = new LinkedList();
        axioms = new LinkedList();
        rdfsCMPAxioms = false;
    }
    
    /**
     * The newline is printed before the message, so each call starts on a fresh line.
     */
    protected static void log(String str)
    {
         System.out.print ("\n");
         System.out.print (str);
    }

    /**
     * The order matters: names must be resolved before generateSource and runRules, because rules
     * need value ids and axiom filtering needs srcQuery.
     */
    public void run()
    throws SQLException, RDFException, ParseException
    {       
    	try {
	        loadRules();
	        resolveNames();
	
	        srcQuery = generateSource(null);
	        runRules();
        } finally {
        	closeRules();
        }
    }

    /**
     * Follows the same sequence as run, except that insertTable is passed on to
     * GenerateQuery.resolveModels when the source query is built.
     */
    public void update(String insertTable)
    throws SQLException, RDFException, ParseException
    {       
    	try {
    		loadRules();
    		resolveNames();
    
    		srcQuery = generateSource(insertTable);
    		runRules();
    	} finally {
    		closeRules();
    	}
    }
    
    public void loadRules()
        throws SQLException, RDFException, ParseException
    {        
        PreparedStatement lp = null;
        ResultSet rs = null;
        // One parser instance is reused for every rule, so its URI and literal sets accumulate
        // across all rules.
        sparqlParse parser = new sparqlParse((Reader)null);
        
        try
        {           
        	String query = "";
            // Each rulebase adds one UNION ALL branch whose bind parameter prefixes rule names
            // with the rulebase name; for example, rulebases {A, B} give two branches with binds
            // 1=A and 2=B, and names such as A-R1.
            for (int i = 0; i < rulebases.length; i++)
            {
                if (i > 0)
                    query += "\nUNION ALL\n";
                // The table name is checked by DBMS_ASSERT.SIMPLE_SQL_NAME, which raises an error
                // for anything that is not a simple SQL name, before it is concatenated into the
                // query.
                query += "SELECT ? || '-' || rule_name name, " +
                    "consequents, antecedents, filter\n" +
                    "FROM MDSYS." + simpleSqlName("RDFR_" + rulebases[i]);
            }
            // Grouping on the rule content collapses identical rules found in several rulebases
            // into one row, keeping the smallest qualified name.
            query = "SELECT MIN(NAME) NAME, consequents, antecedents, filter\n" +
                "FROM (" + query + ")\n" +
                "GROUP BY consequents, antecedents, filter";
                    
            lp = conn.prepareStatement(query);
            for (int i = 0; i < rulebases.length; i++)
                lp.setString(i + 1, rulebases[i]);
            rs = lp.executeQuery();
            
            while (rs.next())
            {
                Rule r = new Rule(rs);
                r.parse(parser);
                if (r.type == 1)
                    axioms.add(r);
                else
                    rules.add(r);
                	
                // Names carry the rulebase prefix added by the query, so this matches a rule named
                // RDFS12 in any rulebase.
                if (r.name.endsWith("-RDFS12"))
                	rdfsCMPAxioms = true;
            }
            
            // Read after the loop, once every rule has been parsed into the shared sets.
            URIs = parser.URIs;
            literals = parser.literals; 
        } finally {
        
	        if (rs != null) rs.close();
	        if (lp != null) lp.close();
        }
   }

    private String simpleSqlName(String name)
        throws SQLException
    {
        CallableStatement cs = null;
        try
        {
            cs = conn.prepareCall("{ ? = call SYS.DBMS_ASSERT.SIMPLE_SQL_NAME(?) }");
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.setString(2, name);
            cs.execute();
            return cs.getString(1);
        } finally {
            if (cs != null) cs.close();
        }
    }

    public void resolveNames()
    throws SQLException
    {
    	// addCMPAxioms uses these URIs; putting them here sends them through the same resolve call
    	// as the rule URIs.
    	if (rdfsCMPAxioms) {
    		URIs.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
    		URIs.put("http://www.w3.org/2000/01/rdf-schema#domain");
    		URIs.put("http://www.w3.org/2000/01/rdf-schema#range");
    		URIs.put("http://www.w3.org/2000/01/rdf-schema#Resource");
    		URIs.put("http://www.w3.org/2000/01/rdf-schema#ContainerMembershipProperty");
    	}

    	// The sets are resolved before the rules, because Rule.resolve receives the resolved sets.
    	URIs.resolve(conn);  
        literals.resolve(conn);
        
        ListIterator it = rules.listIterator();        
        while (it.hasNext()) {
            Rule r = (Rule)it.next();       
            r.resolve(conn, URIs, literals);
        }

        it = axioms.listIterator();        
        while (it.hasNext()) {
            Rule r = (Rule)it.next(); 
            r.resolve(conn, URIs, literals);
        }
    }
    
    /**
     * Calls MDSYS.RDF_APIS.ANALYZE_INTERMEDIATE. On success the statement is closed and nulled, so
     * the finally block only closes it after a failure, and a close error there is swallowed so
     * the original exception propagates.
     */
    private void collectStats()
    throws SQLException
    {
    	CallableStatement cs = null; 
    	StringBuffer query = new StringBuffer();
    	try
    	{
	    	query.append(" { call mdsys.rdf_apis.analyze_intermediate } ");
	
	        cs = conn.prepareCall(query.toString());
	        cs.execute();
	        cs.close();
	        cs = null;
        } finally {
        	try {
        		if (cs != null)
        			cs.close();
        	} catch (SQLException sqle) {}
        }    	
	}
    
    /**
     * Counts the rows now in the destination table and returns 0 if the query yields no row.
     */
    private int getRowCount()
        throws SQLException
    {
        PreparedStatement ps = null;
        
        int cnt = 0;
        
        try
        {
            ps = conn.prepareStatement("select count(1) from " + dest);
            ResultSet rs = ps.executeQuery();
            
            if (rs.next())
            {
                cnt = rs.getInt(1);
                rs.close();
            }    
            ps.close();
            ps = null;
        } finally {
            try
            {
                if (ps != null)
                    ps.close();
            }
            catch (SQLException sqle) {}
        }
        return cnt;
    }
    
    public void runRules()
    throws SQLException, RDFException
    {
        // Axioms are inserted before any rule SQL runs, so the first pass already sees them.
        SQLGenContext ctx = new SQLGenContext();
        
        runAxioms();
        
        // One context is shared by the SQL generation of every rule.
        ctx.srcTabName = "BASIC_TRIPLES";
        ctx.URImap     = URIs;
        ctx.litMap     = literals; 

        ListIterator it = rules.listIterator();
        while (it.hasNext()) {
            Rule r = (Rule)it.next(); 
            
            if (r.ignore) it.remove();
            
            // Each rule compiles its statements once here against srcQuery and dest; later passes
            // only call run.
            r.generateSQL(ctx, conn, srcQuery, dest);
        }
        
        // tc tracks the total rows in dest, pc the total at the last statistics refresh, and ic
        // the rows inferred in the current pass.
        int tc = getRowCount();
        int pc = tc;
        
        int ic = 0;
        
        // Fixed-point loop: the first pass always runs, and another pass follows only if the
        // previous one inferred at least one row.
        for (int itn = 0; itn == 0 || ic > 0 ; itn++)
        {
            ic = 0;
            InferenceEngine.log("iteration: " + itn);
            
            // Run all rule templates
            //
            it = rules.listIterator();
            while (it.hasNext())
            {
                Rule r = (Rule)it.next();   
                int nc = r.run();
                // Rows are committed per rule, so work from earlier rules stays committed if a
                // later rule fails.
                conn.commit();
                
                ic += nc;
                // ic is a running total for this pass, so the logged count grows rule by rule.
                log("cnt: " + ic);
                
                tc += nc;
                
                // infer new axioms based on matches to liN rule patterns (RDFS12)
                //
                if (nc > 0 && rdfsCMPAxioms && r.has_liN)
                {
	                // The new axioms go through filterAxioms before insertion, so triples already
	                // in the source are not added again; clearing has_liN afterwards stops later
	                // passes from rebuilding the same axioms for this rule.
	                HashSet cmpAxioms = new HashSet();
	                addCMPAxioms (cmpAxioms, r.liN_refs);
	                filterAxioms (cmpAxioms);                
	                insertAxioms (cmpAxioms);
	                r.has_liN = false;
                }
 
                // Type 2 rules that produced rows are closed and
                // not executed in the next iterations
                //
                if (nc > 0 && r.type == 2)
                {
                    r.close();
                    // Removing through the iterator is required; removing from the list directly
                    // during iteration would throw ConcurrentModificationException.
                    it.remove();
                }
                // Refresh statistics once enough new rows have been inferred
                int rc = tc - pc;
                // Example: with pc=1000, statistics refresh once 300 new rows accumulate; with
                // pc=100, (100/10)*3 is only 30, but the 200-row floor applies, so 200 rows are
                // needed.
                if (rc >= (pc/10)*3 && rc >= 200) {
                	collectStats();
                	pc = tc;
                }
                	
            }
        }
    }
    
    // Close compiled rule statements. 
    //
    void closeRules()
    throws SQLException
    {
        if (rules == null)
            return;
        
        // Type 2 rules removed during runRules were closed at removal and are no longer in the
        // list.
        Iterator it = rules.listIterator();
        while (it.hasNext()) {
            Rule r = (Rule)it.next();   
            r.close();
        }        
    }

    String generateSource(String insertTable)
        throws SQLException, RDFException
    {
        StringBuffer SQL = new StringBuffer();
        String modelSQL;
        
        boolean optimizeLike = false;
        
        // A given source table is read directly, with canon_end_node_id repeated as end_node_id to
        // match the column list of the destination branch.
        if (m_sourceTab != null) 
        {
            StringBuffer sb = new StringBuffer();
            
            sb.append("SELECT start_node_id, p_value_id, canon_end_node_id, ");
            sb.append("canon_end_node_id end_node_id\n");
            sb.append("FROM ");
            sb.append(m_sourceTab);
            
            modelSQL = sb.toString();
            
        } else {
            // Insert a simple hint to force inlining of model query
            if (optimizeLike == true)
            {
            	SQL.append("SELECT /*+ INLINE */ start_node_id, p_value_id, ");
            	SQL.append("canon_end_node_id, canon_end_node_id end_node_id\n from (");
            }
            
            // resolveModels receives the models, insertTable (null when called from run) and the
            // string VALID.
            modelSQL = (new GenerateQuery()).resolveModels(models, insertTable, "VALID");
        }
        
        // With no model query, the source is the destination table alone; otherwise both are
        // combined by UNION ALL, so rules see original and inferred triples together.
        if (modelSQL != null && modelSQL.trim().length() > 0)
        {
            SQL.append(modelSQL);
            SQL.append("\nUNION ALL\n");
        }
        SQL.append("SELECT start_node_id, p_value_id, canon_end_node_id, ");
        SQL.append("canon_end_node_id end_node_id\n");
        SQL.append("FROM ");
        SQL.append(dest);
        
        if (optimizeLike)
            SQL.append("\n)");
        
        return SQL.toString();
    }

    void createTransientTable()
        throws SQLException 
    {
    }
    
    /**
     * Returns count comma-separated placeholders; for example, 3 gives ?, ?, ? and a count of 0
     * still returns a single ?.
     */
    String makeInList(int count)
    {
    	String in = "?";
    	for (int i = 1; i < count; i++)
    		in += ", ?";
    	return in;
    }

    /**
     * Returns count tuples of size placeholders; for example, count 2 and size 3 give (?, ?, ?),
     * (?, ?, ?), the shape filterAxioms needs for triples.
     */
    String makeInList(int count, int size)
    {
    	String a = "(?";
    	for (int i = 1; i < size; i++)
    		a += ", ?";
    	a+= ")";
    	
    	String in = a;
    	for (int i = 1; i < count; i++)
    		in += ", " + a;
    	return in;
    }
    
    // Create explicit axioms in the inference table
    //
    void runAxioms()
        throws SQLException 
    {
        // Candidate triples from all axioms; duplicates collapse as far as IDTriple equality
        // allows.
        HashSet cmpAxioms = new HashSet();
        
        ListIterator it = axioms.listIterator();
        while (it.hasNext())
        {
            Rule r = (Rule)it.next();
            // Axiom triples are built from the already resolved URI and literal ids.
            IDTriple[] triples = r.getAxiomTriples(URIs, literals);
            for (int i = 0; i < triples.length; i++)
            	cmpAxioms.add(triples[i]);

            // infer new axioms based on matches to liN rule patterns  (RDFS12)
            //
            if (rdfsCMPAxioms && r.has_liN) {
	            addCMPAxioms (cmpAxioms, r.liN_refs);
	            r.has_liN = false;
            }
        }
        
        // check existing model(s) for rdfs:ContainerMembershipProperty declarations
        //
        if (rdfsCMPAxioms)
        {
        	Statement stmt = null;
        	ResultSet rset = null;
        	try {
        		stmt = conn.createStatement();
        		// Each VALUE_ID returned by GenerateQuery.selectCMP gets the three
        		// container-membership axioms.
        		rset = stmt.executeQuery(GenerateQuery.selectCMP(models));
        		while (rset.next()) {
        			addCMPAxioms (cmpAxioms, rset.getString("VALUE_ID"));
        		}
        	} finally {
        		if (rset != null)
        			rset.close();
        		if (stmt != null)
        			stmt.close();
        	}
        }
                
        // Filtering embeds srcQuery, so generateSource must have run before this method.
        filterAxioms (cmpAxioms);
        insertAxioms (cmpAxioms);
    }

    
    // Remove existing triples from the cmpAxioms set
    // by querying source data
    // 
    void filterAxioms (HashSet cmpAxioms)
    throws SQLException
    {

    	// The IN list has one (?, ?, ?) tuple per set element, so an N-element set binds 3N
    	// parameters; for example, 2 triples bind 6 values.
    	String rdfCheckQuery=("SELECT start_node_id s, p_value_id p, canon_end_node_id co\n");
    	rdfCheckQuery += "FROM (" + srcQuery + ")\n";
    	rdfCheckQuery += "WHERE (start_node_id, p_value_id, canon_end_node_id) IN\n";
    	rdfCheckQuery += "(" + makeInList(cmpAxioms.size(), 3) + ")";
    	
        PreparedStatement ps = null;
        ResultSet rs = null;

        // makeInList(0, 3) still yields one tuple whose placeholders would never be bound, so an
        // empty set must return before the query is prepared.
        if (cmpAxioms.isEmpty())
        	return;
    	
        try {
        	ps = conn.prepareStatement(rdfCheckQuery);
        	Iterator it = cmpAxioms.iterator();
        	int inNdx = 1;
        	
        	while (it.hasNext())
        	{
        		IDTriple trp = (IDTriple)it.next();
        		ps.setLong(inNdx++, trp.s); 
        		ps.setLong(inNdx++, trp.p); 
        		ps.setLong(inNdx++, trp.co); 
        	}
        	// One scratch triple is reused for every row as the lookup key for remove, so matching
        	// depends on IDTriple's equals and hashCode.
        	IDTriple tempTrp = new IDTriple();
        	rs = ps.executeQuery();
        	
        	while (rs.next())
        	{
        		tempTrp.s = rs.getLong("S");
        		tempTrp.p = rs.getLong("P");
        		tempTrp.co = rs.getLong("CO");
        		if(!cmpAxioms.remove(tempTrp)) {}
        		
        	}
        } finally {
        	if (rs != null)
        		rs.close();
        	if (ps != null)
        		ps.close();
        }
    }
    
    // Insert triples from the cmpAxioms set into the inference table
    // 
    void insertAxioms (HashSet cmpAxioms)
    throws SQLException
    {
        PreparedStatement ps = null;
        
        // With nothing to insert, the statement is never prepared.
        if (cmpAxioms.isEmpty())
    	return;
    	
        try {
        	ps = conn.prepareStatement(
        			"INSERT INTO " + dest + 
        			"(start_node_id, p_value_id, canon_end_node_id)" +
        			" VALUES(?, ?, ?)");
        	Iterator it = cmpAxioms.iterator();
        	while (it.hasNext())
        	{
        		IDTriple trp = (IDTriple)it.next();
        		ps.setLong(1, trp.s); 
        		ps.setLong(2, trp.p); 
        		ps.setLong(3, trp.co); 
        		// Each triple is inserted separately, and only the three id columns are supplied.
        		ps.executeUpdate();
        	}
        } finally {
        	if (ps != null)
        		ps.close();
        }
    	
    }
    
    /**
     * For one list-member property id, adds three triples to the set: the id typed as
     * rdfs:ContainerMembershipProperty, and its rdfs:domain and rdfs:range, both rdfs:Resource.
     */
    public void addCMPAxioms (HashSet cmpAxioms, String xmlLiValId)
      throws SQLException
    {
    	IDTriple typeStmt = null;
    	IDTriple domainStmt = null;
    	IDTriple rangeStmt = null;
    	typeStmt = new IDTriple();
    	domainStmt = new IDTriple();
    	rangeStmt = new IDTriple();
    	
    	typeStmt.set(0, xmlLiValId);
    	domainStmt.set(0, xmlLiValId);
    	rangeStmt.set(0, xmlLiValId);
    	
    	typeStmt.set(1, URIs.getOrCreate(conn, "http://www.w3.org/1999/02/22-rdf-syntax-ns#type")); //rdf:type
    	String ContainerMbrshp = URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#ContainerMembershipProperty"); //rdfs:ContainerMembershipProperty
    	// In each triple, the object id is written to both position 2 and position 3.
    	typeStmt.set(2, ContainerMbrshp);
    	typeStmt.set(3, ContainerMbrshp);
    	domainStmt.set(1, URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#domain"));  //rdfs:domain
    	rangeStmt.set(1, URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#range"));    //rdfs:range
    	
    	String rdfsResource = URIs.getOrCreate(conn, "http://www.w3.org/2000/01/rdf-schema#Resource"); 
    	domainStmt.set(2, rdfsResource);    	
    	domainStmt.set(3, rdfsResource);
    	rangeStmt.set(2, rdfsResource);
    	rangeStmt.set(3, rdfsResource);
    	
    	cmpAxioms.add(typeStmt);
    	cmpAxioms.add(domainStmt);
    	cmpAxioms.add(rangeStmt);    	
    }
    
    // Add axioms for each valId in xmlLiVals Vector
    //
    public void addCMPAxioms (HashSet cmpAxioms, Vector xmlLiVals)
      throws SQLException
    {
    	// Each element must be a String value id; any other type fails the cast.
    	Iterator it = xmlLiVals.iterator();
    	while (it.hasNext())
    	{
    		String liVal = (String)it.next();
    		addCMPAxioms(cmpAxioms, liVal);
    	}
    }

    
    public String toString()
    {
    	String res = URIs.toString();

    	for (int pass = 0; pass < 3; pass++)
    	{
    		res += "Axioms:\n";
    		ListIterator it = axioms.listIterator();
    		while (it.hasNext()) {
    			Rule r = (Rule)it.next();   
    			res += r.toString() + "\n";
    		}
    		res += "Rules:\n";
    		it = rules.listIterator();
    		while (it.hasNext()) {
    			Rule r = (Rule)it.next();   
    			res += r.toString() + "\n";
    		}
    	}
    	return res;
    }
}
