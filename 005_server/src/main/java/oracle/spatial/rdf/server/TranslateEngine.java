package oracle.spatial.rdf.server;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

/**
  *  TranslateEngine.java creates a translator engine that parses SPARQL queries 
  *  into SQL queries.
  *
  */

public class TranslateEngine {

  sparqlParse parser;        // parser object
  Connection  conn;          // database connection object
  int         flag;          // behavior control flag
  
  static final String RDF_TERMS_ONLY    = "RDFT_ONLY=T";
  static final String PLUS_RDF_TERMS    = "PLUS_RDFT=T";
  static final String TOP_DOWN_TRANS    = "TOP_DOWN_TRANS=T";
  static final String NO_SRID_MSG       = "Unable to retrieve SRID value for semantic network";
  
  // Behavior control flags
  final static int FLAG_PROJECTALL              = 0x00000001;
  final static int FLAG_ENFORCEVPD              = 0x00000002;
  final static int FLAG_FROM_START              = 0x00000004; // from start fetch instead rewrite
  final static int FLAG_CTX_SPEC_SPARQL         = 0x00000008;
  final static int FLAG_CTX_PLUS_SPARQL         = 0x00000010;
  final static int FLAG_NG_ALL_UNNAMED          = 0x00000020;
  final static int FLAG_USE_ENT_UNNAMED         = 0x00000040;
  final static int FLAG_MATCH_UNNAMED           = 0x00000080;
  
  // Return flag [0] bit masks
  final static int FLAG_BAD_FILTER        = 0x00000001;     // bad filters for relaxation
  /**
   * These return masks reuse the numeric values of the behavior flags but mean different things.
   * 0x1 is FLAG_PROJECTALL in flag and FLAG_BAD_FILTER in flags[0], so the two must not be mixed.
   */
  final static int FLAG_LONG_QUERY        = 0x00000002;     // long query to start from start
  final static int FLAG_UNION_QUERY       = 0x00000004;
  final static int FLAG_ORDER_BY_QUERY    = 0x00000008;
  final static int FLAG_DISTICT_QUERY     = 0x00000010;

  final static int MAX_REWRITE_LENGTH     = 29000; // MAX Query rewrite length

  private String m_szOptions = " ";  
  
  public String getOptions()
  {
    return m_szOptions;
  }

  public void setOptions(String optString)
  {
    // A null argument resets the options to a single space, never to null or "".
    if(optString == null)
    {
      m_szOptions = " ";
    }
    else 
    {
      // The check is case-sensitive. Once FLAG_ENFORCEVPD is set it stays set, because later calls
      // never clear it.
      if(optString.indexOf("ENF_VPD=T") >= 0)
        flag |= FLAG_ENFORCEVPD;

      m_szOptions = optString;
    }
  }


  /**
   * The "kprb" URL gives the server-side default connection, so this constructor works only when
   * running inside the database JVM.
   */
  TranslateEngine(int flag) throws SQLException {
    parser = new sparqlParse((Reader) null);

    // obtain own default database connection
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    this.flag = flag;
  }
  

  /** Create a translate engine that uses the given connection.
   * 
   * @param flag  one of the FLAG flags, e.g. FLAG_PROJECTALL
   * @param c     database connection to use
   * @throws SQLException
   */
  public TranslateEngine(int flag, Connection c) throws SQLException {
    parser = new sparqlParse((Reader) null);
    conn = c;
    this.flag = flag;
  }

  
  /**
   * The flag field is left at 0 here, so no behavior flag is set.
   */
  TranslateEngine() throws SQLException {
    parser = new sparqlParse((Reader) null);

    // obtain own default database connection
    conn = DriverManager.getConnection("jdbc:oracle:kprb:");
  }


  /** Return variables occurring in the query.
   * 
   * @param query                   the SPARQL query to parse
   * @param szOptions               may contain "RDFT_ONLY=T" or "PLUS_RDFT=T"
   * @return                        the signature of the returned variables
   * @throws ParseException
   * @throws SQLException
   * @throws RDFException
   */
  public String [] getPatternVariables(String query, String szOptions)
    throws ParseException, SQLException, RDFException {

    ASTSelectQuery selQ = null;

    // parse query
    parser.reset();
    
    parser.parse(query, null);
    
    /**
     * When dealing with Return Expressions, 
     * the ASTSelectQuery stored in parser.selQs is used.
     */
    // return variables
    if(!parser.selQs.isEmpty())
    {
      selQ = parser.selQs.get(0);
      
      String m_szUpperCase = "";
      if(szOptions != null)
        m_szUpperCase = szOptions.toUpperCase();  

      // RDFT_ONLY=T takes precedence over PLUS_RDFT=T. Option matching ignores case.
      if (m_szUpperCase.indexOf("RDFT_ONLY=T") >= 0)
        return selQ.selDesc.returnSignature();
      else if(m_szUpperCase.indexOf("PLUS_RDFT=T") >= 0)
        return selQ.selDesc.returnVDollarSignature(true);
      else
        return selQ.selDesc.returnVDollarSignature(false);
    }

    // With no select query, the signature comes from all variables the parser collected.
    return parser.variables.returnSignature();    
  }
  
  public String getPatternVariablesStr(String query, String szOptions)
    throws ParseException, SQLException, RDFException {

    ASTSelectQuery selQ = null;

    // parse query
    parser.reset();
    
    parser.parse(query, null);
    
    // return variables
    if(!parser.selQs.isEmpty())
    {
      selQ = parser.selQs.get(0);
      
      String m_szUpperCase = "";
      if(szOptions != null)
        m_szUpperCase = szOptions.toUpperCase();  

      if (m_szUpperCase.indexOf("RDFT_ONLY=T") >= 0)
        return selQ.selDesc.returnSignatureStr();
      else if(m_szUpperCase.indexOf("PLUS_RDFT=T") >= 0)
        return selQ.selDesc.returnVDollarSignatureStr(true);
      else
        return selQ.selDesc.returnVDollarSignatureStr(false);
    }
    
    return parser.variables.returnSignatureStr();
  }


  /** Return data sources defined in the query.
   * 
   * @param query                   the SPARQL query to parse
   * @param nsSet                   a map of namespace prefixes to URIs
   * @param defaultGraphs           set of "default-graph-uri"
   * @param namedGraphs             set of "named-graph-uri"
   * @throws ParseException
   * @throws SQLException
   * @throws RDFException
   */
  @SuppressWarnings("unchecked")
  public void getSources(String query, HashMap nsSet, Collection<String> defaultGraphs, 
		  					Collection<String> namedGraphs)
    throws ParseException, SQLException, RDFException {

    ASTSelectQuery selQ;

    // parse query
    parser.reset();
    parser.parse(query, nsSet);

    // return data sources
    if(!parser.selQs.isEmpty())
    {
      selQ = parser.selQs.get(0);
      // Graphs are appended to the caller's collections, which are not cleared first. Nothing is
      // added when the query has no select.
      defaultGraphs.addAll(selQ.sourceDesc.getDefaultGraphs()); 
      namedGraphs.addAll(selQ.sourceDesc.getNamedGraphs());
    }
  }


  /** The main interface of this class.
   * 
   *  @param  tripleCounts      passed to the code generator
   *  @param  query             the SPARQL query to be translated
   *  @param  models            an array of models used as FROM
   *  @param  mapped_prop       customized RDF terms
   *  @param  mapped_class
   *  @param  mapped_class_prop
   *  @param  gmodels           an array of models specifying GRAPH (within query)
   *  @param  grulebases        an array of rulebases specifying GRAPH (within query)
   *  @param  contextIDs
   *  @param  countexts
   *  @param  nsSet             a map of namespace prefixes to URIs
   *  @param  srcTabName
   *  @param  signatures        [out parameter] return the values in SELECT clause. 
   *  @param  flags             [out parameter] flags[0] receives FLAG_LONG_QUERY etc.
   *  @param  vpdTriples 
   *  @param  vpdValue     
   *  @return                   The corresponding SQL query 
   * @throws RDFException 
   * @throws ParseException 
   * @throws SQLException 
   * @throws TypeException 
   * @throws FilterException 
   */ 
  @SuppressWarnings("unchecked")
  public String translateQueryPattern(int[] tripleCounts, String query, String[] models, 
	  String mapped_prop, long mapped_class, String mapped_class_prop, long[] gmodels, 
	  long[] grulebases, long[] contextIDs, String[] countexts, HashMap nsSet, 
	  String srcTabName, String[][] signatures, int[] flags, List<Integer> vpdTriples, String[] vpdValue)
    throws SQLException, ParseException, RDFException, TypeException, FilterException {

    boolean ast_optalt=false;               // true when using alternative syntax
    boolean ast_optfull=false;              // true when using full (new) syntax 
    boolean ast_curlysyntax=false;          // true when using curly brace syntax
    ASTInput astin=null;                    // main (root) expression node

    SQLGenContext constraints = new SQLGenContext();  // SQL Code Generator context

    // parse query                                            
    parser.reset();
    astin = parser.parse(query, nsSet);
    SimpleNode topNode = (SimpleNode)astin;

    // check that the query is terminated correctly (0 = input node)
    if(topNode.id == 0)
      {
        SimpleNode node = (SimpleNode)(topNode.jjtGetChild(0));
        if(node.id == 2)
          {
            ast_optalt=true;
            constraints.syntaxType=2;
          }
        else if(node.id == 4)
          {
            ast_optfull=true;
            constraints.syntaxType=4;
          }
        else if(node.id == 3)
          {
            ast_curlysyntax=true;
            constraints.syntaxType=3;
          }
        else 
          System.out.println("Unexpected AST firstChild id: "+node.id+"\n");
      }
    else 
      System.out.println("Unexpected AST root id: "+topNode.id+"\n");

    // When the root is not an input node, or its first child is not id 2, 3 or 4, this message
    // string is returned in place of SQL. In that case signatures and flags are left untouched.
    if(ast_optalt==false && ast_optfull==false && ast_curlysyntax==false)
      return "Unrecognized RDF Query format!";

    // resolve literal and URI references
    parser.URIs.resolve(conn);
    // The options check is case-sensitive, unlike the RDFT checks below. Canonical IDs are updated
    // only after URIs.resolve, so the update works on resolved IDs.
    if(getOptions().indexOf("OPT_SAMEAS=T") != -1)
      parser.URIs.updateToCanonicalIDs(conn, mapped_prop);
    parser.literals.resolve(conn);

    // The VPD policy is applied to the tree after URI and literal resolution and before any SQL
    // generation. It is refused for every syntax except curly braces.
    if((this.flag & FLAG_ENFORCEVPD) > 0)
      {
        // VPD. only works for curly brace syntax of queries
        if(ast_curlysyntax==false)
          throw new ParseException(
        	"VPD: Unrecognized RDF Query format for VPD. Use Curly Brace Syntax");

        // used by sparqlSemAnalyzer
        sparqlSemAnalyzer semAnalyzer = new sparqlSemAnalyzer(
              models, true, conn, parser.URIs, parser.literals);  

        if( astin instanceof ASTInput )
            semAnalyzer.applyVPDPolicy((SimpleNode)astin);
        else
          throw new RDFException("RDFVPD Internal Error [root node is not of ASTInput type]");
      }

    // set up the code generator context
    constraints.models      = models;     // RDF models used in FROM clause ("default-graph-uri")
    // Generated SQL always reads from the "BASIC_TRIPLES" WITH entry built below. The srcTabName
    // argument is only passed to resolveModels.
    constraints.srcTabName  = "BASIC_TRIPLES";
    constraints.URImap      = parser.URIs;
    constraints.varMap      = parser.variables;
    constraints.litMap      = parser.literals;
    
    // Each context behavior flag maps onto one contextFlags bit: FLAG_CTX_SPEC_SPARQL sets 1,
    // FLAG_CTX_PLUS_SPARQL sets 2 and FLAG_MATCH_UNNAMED sets 4. Any of them requires curly brace
    // syntax.
    if((this.flag & (FLAG_CTX_SPEC_SPARQL | FLAG_CTX_PLUS_SPARQL | FLAG_MATCH_UNNAMED)) > 0)
    {
      // RDF Semantic Contents
      if(ast_curlysyntax==false)
        throw new ParseException(
      	"CTX: Unrecognized RDF Query format for Semantic Search. Use Curly Brace Syntax");
      if((flag & FLAG_MATCH_UNNAMED) > 0)
        constraints.contextFlags |= 4;
      if((flag & FLAG_CTX_SPEC_SPARQL) > 0)
    	constraints.contextFlags |= 1;
      if((flag & FLAG_CTX_PLUS_SPARQL) > 0)
  	    constraints.contextFlags |= 2;	  
    }

    // The first argument is true exactly when the query text ends with a space.
    GenerateQuery qGen = new GenerateQuery((query.endsWith(" ") == true), this);
    
    //=========================FROM Clause========================================
    // build BASIC_TRIPLES from the resolved models
    qGen.addWithMap("BASIC_TRIPLES",
                qGen.resolveModels(models, 
                mapped_prop, 
                mapped_class,
                mapped_class_prop,
                srcTabName,
                gmodels,
                grulebases,
                contextIDs,
                countexts,
                flag));
    //===========================================================================
    
    String text = new String("");
    // This path is the alternative syntax, id 2. Hints are built twice, first with false before
    // the joins and then with true after them, so the order of these calls matters.
    if(ast_optfull==false && ast_curlysyntax==false) { // alternative syntax
      qGen.buildHint(constraints, false);
      qGen.buildJoin_LINK(constraints, astin);
      if((this.flag & FLAG_PROJECTALL) != 0)
        qGen.buildJoin_VALUE(constraints, null); // constraints.aliasvec join not set
      else  
        qGen.buildJoin_VALUE(constraints, tripleCounts);
      qGen.buildHint(constraints, true);

      if(qGen.hint0present == true)
        qGen.adjustWhereVec(constraints);
      
      text = qGen.buildSQLQuery(true);
    }
    else {
      // Top-down translation is rejected only for full syntax. Curly brace queries may use it.
      if(getOptions() != null && getOptions().indexOf(TOP_DOWN_TRANS) >= 0 && ast_optfull) 
        throw new ParseException("Top-down translation is not allowed with full SPARQL syntax");
      
      // The SRID is queried only when the tree calls one of the listed spatial functions.
      // Non-spatial queries make no extra round trip.
      if(isSpatialQuery(astin))
        constraints.srid = getSRIDForNetwork();
        
      text=qGen.buildSQLfromSPARQL(constraints, 
            (SimpleNode)(astin), 
            tripleCounts, flag, flags, vpdTriples, vpdValue);
    }

    // Handling of return values of the SELECT clause of the query 
    ASTSelectQuery selQ = null;
    if(!parser.selQs.isEmpty())
    {
      // Only the first select query supplies the signature. RDFT_ONLY=T wins over PLUS_RDFT=T when
      // both are present, and matching ignores case.
      selQ = parser.selQs.get(0);
      String szTempUpper = "";
      if(getOptions() != null)
        szTempUpper = getOptions().toUpperCase();
      // Return the same return values in the SELECT clause
      if (szTempUpper.indexOf("RDFT_ONLY=T") >= 0)
        signatures[0] = selQ.selDesc.returnSignature();
      else if(szTempUpper.indexOf("PLUS_RDFT=T") >= 0)
        signatures[0] = selQ.selDesc.returnVDollarSignature(true);        
      else
        signatures[0] = selQ.selDesc.returnVDollarSignature(false);
    }  
    else
      signatures[0] = parser.variables.returnSignature();
    
    // A rewrite longer than 29000 characters is not returned unless FLAG_FROM_START is set.
    // Instead the text becomes "" and FLAG_LONG_QUERY is OR-ed into flags[0]. For example, 30000
    // characters of SQL give "" plus that bit, while signatures[0] is still filled. Callers must
    // check flags[0] rather than treat "" as a query, and must initialise flags[0] because it is
    // only OR-ed here.
    if((this.flag & FLAG_FROM_START) == 0 && text.length() > MAX_REWRITE_LENGTH)
    { 
      GenerateQuery.log("Query length [" + text.length() + 
            "] exceedes max query rewrite length [" + MAX_REWRITE_LENGTH + 
              "] ... falling back to start-fetch-close strategy\n");
      text = "";
      flags[0] |= FLAG_LONG_QUERY;
    }
    return text;
  }

  /** Check whether a query is a spatial query, i.e. uses spatial functions or operations.
   * 
   * @param n The AST tree of the query
   * @return true if the query is a spatial query
   */
  private boolean isSpatialQuery(Node n)
  {
    SimpleNode sn;
    Stack stack;
    Set funcNames = new HashSet();

    // Matching is on the exact full IRI, so prefixed names must already be expanded. The bare
    // namespace entry matches a call to the namespace IRI itself.
    funcNames.add("http://www.opengis.net/rdf/functions#");
    funcNames.add("http://www.opengis.net/rdf/functions#relate");
    funcNames.add("http://www.opengis.net/rdf/functions#distance");    
    funcNames.add("http://www.opengis.net/rdf/functions#buffer");    
    funcNames.add("http://www.opengis.net/rdf/functions#envelope");    
    funcNames.add("http://www.opengis.net/rdf/functions#convexHull");    
    funcNames.add("http://www.opengis.net/rdf/functions#intersection");    
    funcNames.add("http://www.opengis.net/rdf/functions#union");    
    funcNames.add("http://www.opengis.net/rdf/functions#difference");    
    funcNames.add("http://www.opengis.net/rdf/functions#symDifference");    
    funcNames.add("http://xmlns.oracle.com/rdf/geo/withinDistance");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/idxWithinDistance");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/funcWithinDistance");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/relate");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/idxRelate");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/funcRelate");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/nearestNeighbor");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/area");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/centroid");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/length");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/maxMbrOrdinate");
    funcNames.add("http://xmlns.oracle.com/rdf/geo/minMbrOrdinate");      
    funcNames.add("http://xmlns.oracle.com/rdf/geo/distance");    
    funcNames.add("http://xmlns.oracle.com/rdf/geo/buffer");    
    funcNames.add("http://xmlns.oracle.com/rdf/geo/convexHull");    
    funcNames.add("http://xmlns.oracle.com/rdf/geo/intersection");    
    funcNames.add("http://xmlns.oracle.com/rdf/geo/union");    
    funcNames.add("http://xmlns.oracle.com/rdf/geo/difference");    
    funcNames.add("http://xmlns.oracle.com/rdf/geo/xor");    
    funcNames.add("http://xmlns.oracle.com/rdf/geo/mbr");    
    
    stack = new Stack();
    // The tree is walked depth first with an explicit stack instead of recursion. The walk stops
    // at the first spatial call found.
    stack.push(n);
    
    // search tree
    while(stack.isEmpty() == false)
      {
        sn = (SimpleNode)stack.pop();
        
        // check whether the node is a builtin call (22 or 34) whose first
        // child is a call name (36) naming a spatial function
        if((sn.id == 22 ||
                sn.id == 34) &&
          sn.jjtGetNumChildren() > 0 &&
          ((SimpleNode)sn.jjtGetChild(0)).id == 36)
          {
            // A child with id 36 is taken to be an ASTTripleAtom. The cast fails if it is another
            // node type.
            String name = ((ASTTripleAtom)sn.jjtGetChild(0)).name;
            if(funcNames.contains(name))
              return true;
          }
        
        // move on to children
        for(int i = 0; i < sn.jjtGetNumChildren(); i++)
         stack.push(sn.jjtGetChild(i));
      }
    
    return false;
  }
  
  
  /** Retrieve SRID value for the semantic network.
   * 
   * @return the SRID value
   * @throws RDFException if the SRID value cannot be retrieved.
   * @throws SQLException 
   */
  private long getSRIDForNetwork()
    throws RDFException, SQLException
  {
    ResultSet rs = null;
    PreparedStatement stmt = null;
    long srid = -1;
    String query = 
      "SELECT md.srid as srid " +
      "FROM all_sdo_index_info ia, all_sdo_geom_metadata md " +
      "WHERE ia.index_name='RDF_V$GEO_IDX' AND ia.table_owner='MDSYS' " +
      "AND ia.table_name='RDF_VALUE$' AND md.owner ='MDSYS' " +
      "AND md.table_name='RDF_VALUE$' AND ia.column_name = md.column_name";
    
    try
    {
      stmt = conn.prepareStatement(query);
      rs = stmt.executeQuery();
      
      // Only the first row is read. An empty result and any other failure both surface as
      // RDFException with NO_SRID_MSG, so -1 is never returned.
      if(rs.next() == false)
        throw new RDFException(NO_SRID_MSG);
      
      srid = rs.getLong(1);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new RDFException(NO_SRID_MSG);      
    }
    finally
    {
      // Closing here can still throw SQLException, which then replaces the RDFException thrown
      // above.
      if(rs != null)
        rs.close();
      if(stmt != null)
        stmt.close();
    }
    
    return srid;
  }

  // render triples as text, collecting the IDs of URI predicates
  public String unparse(Vector v, HashSet distinctPredicates, URIset URImap) {
    int i;
    ASTTripleAtom atom; 
    String text="";
    Iterator it = v.iterator();
    while(it.hasNext()) {
      // Each element of v is a three-atom array, taken in order as subject, predicate and object.
      // Triples are concatenated with no separator, for example "(?s <p> \"x\"@en)(?s <q> ?o)".
      ASTTripleAtom[] atoms = (ASTTripleAtom[]) it.next();
      text+="(";
      for(i=0; i<3; ++i) {
        atom=atoms[i];
        if(i>0) text+=" ";
        switch(atom.type) {
        case 0 : text+="?"+atom.name; break;          // variable
        case 1 : text+="<"+atom.name+">";             // URI
            // Only URIs in predicate position are collected, and what is collected is the URImap
            // value for the name. Passing null for distinctPredicates skips collection.
            if(i == 1 && distinctPredicates != null) distinctPredicates.add((URImap.get(atom.name)));
            break;   
        // Type 2 is written as-is. Types outside 0 to 6 add nothing but the separating space.
        case 2 : text+=atom.name; break;   
        case 3 :                                      // plain literal
            text+="\""+atom.name+"\""; 
            break;
        case 4 :                                      // language-tagged literal
            text+="\""+atom.name+"\"@"+atom.litLang; 
            break;
        case 5 : 
        case 6 :                                      // typed literal
            text+="\""+atom.name+"\"^^<"+atom.litType+">"; 
            break;
        }        
      }
      text+=")";
    }   
    return text;
  }

  /**
   * Normalizes the antecedent and consequent patterns.
   *
   * Results of computation are returned to the parameter.
   * 
   * @param aPattern antecedent pattern (may be empty)
   * @param cPattern consequent pattern
   * @param nsSet specifies namespace prefixes and expansions, two strings 
   *        for each
   * @param nTriplesCount (returned) scalar indicating number of triples in cPattern
   * @param nVarsCount (returned) number of variables occuring in cPattern
   * @return IDs of the URI predicates occurring in the patterns, or null if none
   * 
   * @throws ParseException if pattern parsing error occurs
   * @throws SQLException if IDs cannot be resolved on the server
   */
  public long[] expandPattern(String[] aPattern, String[] cPattern,
                            HashMap nsSet, int[] nTriplesCount, int[] nVarsCount)
    throws ParseException, SQLException, RDFException {
    ASTInput sastin=null;      // consequent parse tree

    // accumulates IDs used in pattern 
    HashSet pattern_IDs=new HashSet();
    parser.reset(); // clear preexisting concrete definitions
    // the antecedent portion may be empty
    Set<String> aVariables = null;
    ASTInput astin = null;
    // An empty antecedent string means there is no antecedent. Without one, aVariables stays null
    // and every consequent variable counts as unbound.
    if(aPattern[0].equals("")) 
    { 
      astin=null;
      aVariables = null;
    }
    else
    {
      astin = this.parser.parse(aPattern[0], nsSet);
      aVariables = this.parser.variables.set.keySet();
    }

    // a) parse consequent pattern
    sastin = this.parser.parse(cPattern[0], nsSet);
    Set<String> cVariables = this.parser.variables.set.keySet();

    if(aVariables != null)
      cVariables.removeAll(aVariables);
    // Every consequent variable must occur in the antecedent. Only the first unbound one is named
    // in the message.
    if(!cVariables.isEmpty())
      throw new RDFException("Consequent variable '"+cVariables.iterator().next()+"' is unbound in antecedent.");

    // resolve literal references  - needs database access/commit
    this.parser.URIs.resolve(this.conn);
    this.parser.URIs.createUnresolved(this.conn);
    this.parser.literals.resolve(this.conn);
    this.parser.literals.createUnresolved(this.conn);    

    // b) write the antecedent string (normalized w.r.t syntax)  - no database access

    // if antecedent pattern exists
    if(astin!=null) {
      // aPattern and cPattern are overwritten in place with the normalised text. Predicate IDs
      // from both patterns go into one set.
      astin.collect();
      aPattern[0] = unparse(astin.getTriples(), pattern_IDs, this.parser.URIs);
    }          
    // c) do the consequent  - no database access
    sastin.collect();
    cPattern[0] = unparse(sastin.getTriples(), pattern_IDs, this.parser.URIs);
    // return the number of triples and variables in consequent pattern
    nTriplesCount[0]= sastin.getNTriples();
    nVarsCount[0]   = sastin.getNVars();

    // load distinct predicate IDs set if there is any
    if(pattern_IDs.isEmpty())
      return null;
    // This is reached only with at least one ID. Every collected value must be a numeric string or
    // parseLong throws. The array order follows HashSet iteration and is not stable.
    long[] predIDSet = new long[pattern_IDs.size()];
    Iterator it = pattern_IDs.iterator();
    int ctr = 0;
    while(it.hasNext())
        predIDSet[ctr++] = Long.parseLong((String)it.next());
    return predIDSet;
  }

  public ArrayList<String> processVPDPatterns(String[] aPattern, String[] cPattern, HashMap nsSet) 
    throws ParseException, RDFException
    {
      ArrayList<String> vpdInvolveVals = new ArrayList<String>();
      ASTInput sastin = null;
      
      // reset concrete definitions
      this.parser.reset();
      // Unlike expandPattern, an empty antecedent is not special-cased here and is passed straight
      // to the parser.
      ASTInput astin = this.parser.parse(aPattern[0], nsSet);
      Set<String> aVariables = this.parser.variables.set.keySet();
      
      // a) parse consequent pattern
      sastin = this.parser.parse(cPattern[0], nsSet);
      Set<String> cVariables = this.parser.variables.set.keySet();

      int checkSize = cVariables.size();

      if(aVariables != null)
        cVariables.removeAll(aVariables);

      // If removing antecedent variables leaves the count unchanged, no consequent variable is
      // bound by the antecedent, and that is rejected. A partly bound consequent passes.
      if(checkSize == cVariables.size())
        throw new RDFException("invalid apply pattern with all unbound variables");

      // resolve literal references  - needs database access/commit
      try
        {
          this.parser.URIs.resolve(this.conn);
          this.parser.URIs.createUnresolved(this.conn);
          this.parser.literals.resolve(this.conn);
          this.parser.literals.createUnresolved(this.conn);    
        }
      catch(SQLException e)
         {
           // SQL failures are rethrown as RDFException carrying only the message text.
           throw new RDFException("URI/Literal resolution error:" + e.getMessage());
         }

      SparqlQueryOptimizer optimizer = new GGPReduceOptimizer();

      ASTInput antecedent = null;
      ASTInput restriction = null;
      
      try
        {
          antecedent  = (ASTInput)optimizer.optimizeQuery(astin);
          restriction = (ASTInput)optimizer.optimizeQuery(sastin);
        }
      catch(Exception e)
        {
          // Any optimizer failure is rethrown as RDFException with its message, so the original
          // exception type is lost.
          throw new RDFException(e.getMessage());
        }

      sparqlSemAnalyzer.processVPDConstraint(cVariables, antecedent, restriction,
                                             parser.URIs, parser.literals, 
                                             vpdInvolveVals);


      // Both patterns are replaced by the unparsed optimized trees, not by the input text.
      aPattern[0] = sparqlSemAnalyzer.unparseSparql(antecedent);
      cPattern[0] = sparqlSemAnalyzer.unparseSparql(restriction);

    
      return vpdInvolveVals;
    }


  /** Test main of this class. */
  public static void main(String[] argv) throws SQLException, ParseException, RDFException, TypeException, FilterException {
    String        prefix=null;
    int[]         tripleCountArray = new int[5];
    String[]      variables = new String[1];
    HashMap       nsHashMap = new HashMap();  // HashMap of namespaces (used by SPARQL)
    String        URL = 
        "jdbc:oracle:thin:@(description=(address=(host=dbhost.example)(protocol=tcp)(port=2348))(connect_data=(sid=sdo1)))";
    

    // oci connection
    DriverManager.registerDriver(new OracleDriver());
    java.sql.Connection conn = DriverManager.getConnection(URL, "<db_user>", "<db_password>"); 
    // 5 is FLAG_PROJECTALL | FLAG_FROM_START (0x1 | 0x4).
    new TranslateEngine(5, conn); 
    String[][] kgmodels = new String[1][1];

    // assert "default" namespaces
    if(!nsHashMap.containsKey("rdf")) 
        nsHashMap.put("rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    if(!nsHashMap.containsKey("rdfs")) 
        nsHashMap.put("rdfs","http://www.w3.org/2000/01/rdf-schema#");
    if(!nsHashMap.containsKey("xsd")) 
        nsHashMap.put("xsd","http://www.w3.org/2001/XMLSchema#");
    if(!nsHashMap.containsKey("owl")) 
       nsHashMap.put("owl","http://www.w3.org/2002/07/owl#");
    if(!nsHashMap.containsKey("dc")) 
       nsHashMap.put("dc","http://purl.org/dc/elements/1.1/");
    if(!nsHashMap.containsKey("dcterms")) 
       nsHashMap.put("dcterms","http://purl.org/dc/terms/");
    if(!nsHashMap.containsKey("orardf")) 
       nsHashMap.put("orardf","http://xmlns.oracle.com/rdf/");      

    variables[0] = "RDFCTX_MOD_1";
  } // end test main 
}
