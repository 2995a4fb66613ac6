/*
 * Translates one basic graph pattern of a SPARQL query into a single Oracle SQL SELECT over link
 * and value tables. Triple blocks are collected through addTriplesBlock, which rebuilds the map
 * from each variable to its position. Filters and projected variables are kept only when the
 * triples here bind all their variables. toSQL then fixes the join variables and value-table
 * aliases, asks the hint generator for a hint and a leading-table order, and builds the WITH,
 * SELECT, FROM and WHERE text. Each triple becomes a link alias T0, T1, …, and an optional pushed
 * BGP is joined in as PBGP; the leading order decides which T alias stands for a variable.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;

public class SimpleBGP implements SPARQLBGP {
  /**
   * Appended after a column to make a predicate that never holds: ROWNUM < 1 lets the subquery
   * return no rows, so the IN list is empty and the triple or graph using it yields nothing.
   */
  private static final String BAD_CONST_QUERY =
      " IN (SELECT NULL FROM mdsys.rdf_namespace$ where rownum < 1)";
  /**
   * Name of the factored subquery used when the hint generator asks for USE_WITH; every T alias
   * then reads from this name.
   */
  private static final String WITH_ALIAS = "BASIC_TRIPLES";
  /**
   * Alias of the pushed BGP's source in FROM; its columns are read as PBGP.<var>$RDFVID.
   */
  private static final String PUSHED_BGP_ALIAS = "PBGP";
  /**
   * Value-table alias for the graph variable when that variable occurs in no triple pattern, so it
   * has no V<uniqueId> alias of its own.
   */
  private static final String GRAPH_ALIAS = "VG";
  private BasicGraphPattern bgp;
  /**
   * Variable name to the position of its first occurrence, taken from bgp.BGPelements; rebuilt
   * from scratch each time a triple block is added.
   */
  private Map<String, String> varset;
  private List<SPARQLTriplesBlock> myTrips;
  /**
   * Variables whose value-table row must be joined; recomputed by popVarsToJoin in toSQL from the
   * projected variables and the filters' join variables.
   */
  private Set<String> variablesToBeJoined;
  private List<Filter> filters;
  /**
   * Table alias to its place in the hint's leading order. A lower number wins when the
   * extractFirst* methods pick the T alias that represents a variable. When it is empty, triple
   * order decides.
   */
  private Map<String, Integer> hint0leadPosMap;
  private SQLGenContext ctx = null;
  private String userHint = "";
  private Set<String> projectVars;
  private Set<String> leftJoinVars;
  /**
   * Variable to value-table alias (V<uniqueId> or VG); filled in toSQL and passed to the filters
   * when they render SQL.
   */
  private Map<String, String> varAliases;
  /**
   * Variable to the SQL expression for its value id, such as T2.START_NODE_ID; passed to the
   * filters alongside varAliases.
   */
  private Map<String, String> varIDs;
  /**
   * WITH entry name to subquery text; only the USE_WITH branch of toSQL fills it.
   */
  private Map<String, String> withMap;
  private int id;
  private boolean m_bLog = false;
  private HintGenerator hintG;
  private String sqlHint;//oracle style string
  private Set<Hint.QueryOption> queryOptions;

  /**
   * Source that every T<k> alias reads from; toSQL overwrites it with the VM view, the WITH name
   * or the inline graph subquery.
   */
  private String link_tab = "BASIC_TRIPLES";
  private String subjectCol = "START_NODE_ID";
  private String predicateCol = "P_VALUE_ID";
  private String canonObjCol = "CANON_END_NODE_ID";
  private String exactObjCol = "END_NODE_ID";
  private String gidCol = "G_ID";

  private String values_tab = "MDSYS.RDF_VALUE$";
  private String vname_col = "VALUE_NAME";
  private String vid_col = "VALUE_ID";
  private String vtype_col = "VALUE_TYPE";
  private String prefix_col = "VNAME_PREFIX";
  private String suffix_col = "VNAME_SUFFIX";
  private String litType_col = "LITERAL_TYPE";
  private String langType_col = "LANGUAGE_TYPE";
  private String longLit_col = "LONG_VALUE";
  /**
   * Suffixes added to a variable name to form column aliases, so variable X yields X$RDFVID,
   * X$RDFVTYP and so on; a pushed BGP's SQL is read back through these names.
   */
  private String vid_alias = "$RDFVID";
  private String vtype_alias = "$RDFVTYP";
  private String prefix_alias = "$_PREFIX";
  private String suffix_alias = "$_SUFFIX";
  private String litType_alias = "$RDFLTYP";
  private String langType_alias = "$RDFLANG";
  private String longLit_alias = "$RDFCLOB";
  private SPARQLBGP pushedBGP = null;
  private String pushedBGPAlias = "";
  private boolean hasPushedBGP = false;
  private boolean graphQuery = false;

  private ASTTripleAtom activeGraph = null;
  private String graphVar = null;

  /**
   * Set by toSQL before any SQL is built; buildGidExpr and buildWhere use it through
   * wantGIDCoalesce.
   */
  private boolean disconnected = false;
  /**
   * T aliases in hint order, followed by the remaining ones in triple order; the graph section of
   * buildWhere walks it by index.
   */
  private List<String> optLinkAliasList;

  /**
   * Writes a newline and then the message to standard output, with no trailing newline.
   */
  private static void log(String s) {
    System.out.print("\n");
    System.out.print(s);
  }


  /**
   * userHint ends up null, not the field's "" initializer, so toString prints "null" until
   * addUserHint runs. The hint generator gets a back-reference here because its later calls read
   * this BGP's patterns.
   */
  public SimpleBGP (int id, SQLGenContext ctx) {
    this.id = id;
    this.ctx = ctx;
    this.bgp =  new BasicGraphPattern ();
    this.varset = new HashMap<String, String> ();
    myTrips = new ArrayList<SPARQLTriplesBlock> ();
    variablesToBeJoined = new HashSet<String> ();
    leftJoinVars = new HashSet<String>();
    filters = new ArrayList<Filter> ();
    hint0leadPosMap = new HashMap<String, Integer>();
    projectVars = new HashSet<String> ();
    varAliases = new HashMap<String, String> ();
    varIDs = new HashMap<String, String> ();
    withMap = new HashMap<String, String> ();
    queryOptions = new HashSet<Hint.QueryOption>();
    userHint = null;
    if (ctx.useOldHintGenerator) {
      hintG = new HintZeroHintGenerator(ctx, true);
    } else {
      hintG = new HintEngineAdapter(HintEngine.getDefaultInstance(), ctx);
    }
    hintG.setSPARQLBGP(this);

    this.sqlHint = "";
    this.graphQuery = false;
    activeGraph = null;
    disconnected =  false;
    this.optLinkAliasList = null;
  }

  /**
   * Only the triple blocks, which are the same objects and are re-added, and a recursively cloned
   * pushed BGP carry over. Graph settings, filters, projections and user hint start fresh in the
   * clone.
   */
  public SPARQLBGP shallowClone() {
    SPARQLBGP clone = new SimpleBGP(this.id, this.ctx);
    for (SPARQLTriplesBlock tb: this.myTrips) {
      clone.addTriplesBlock(tb);
    }
    if(this.hasPushedBGP) {
      clone.pushBGP(this.pushedBGP.shallowClone(), this.pushedBGPAlias);
    }
    return clone;
  }

  @Override
  public void setIsGraphQuery(boolean val) {
    this.graphQuery = val;
  }

  @Override
  public boolean isGraphQuery() {
    return this.graphQuery;
  }

  @Override
  public void setActiveGraph(ASTTripleAtom ta) {
    this.activeGraph = ta;
    if (this.activeGraph.type == 0) {
      this.graphVar = this.activeGraph.name.toUpperCase();
    }
  }

  @Override
  public void addUserHint(String userHint) {
    this.userHint = userHint;
    hintG.setUserHint(userHint);
  }

  @Override
  public String getJoinHint(String tab1, String tab2) {
    return hintG.generateJoinHint(tab1, tab2);
  }

  @Override
  public String getValueJoinHint(Collection<String> tables, String valueTab) {
    return hintG.generateValueJoinHint(tables, valueTab);
  }

  @Override
  public void addTriplesBlock(SPARQLTriplesBlock tb) {
    myTrips.add(tb);
    this.bgp.addTriplesBlock(tb, this.ctx);
    this.populateFromTBs();
  }

  @Override
  public List<SPARQLTriplesBlock> getTriplesBlocks() {
    return this.myTrips;
  }

  @Override
  public int getNumTriples() {
    return this.bgp.numTriples();
  }

  @Override
  public boolean addFilter(Filter filter) {
    boolean bCanPush = true;
    Set<String> vars = filter.getVars();
    Set<String> boundvars = this.getDefiniteBoundVars();

    if (!getDefiniteBoundVars().containsAll(vars)) {// filter should refs only vars bound by local TPs.
      bCanPush = false;
    } else {
      filters.add(filter);
    }
    return bCanPush;
  }

  @Override
  public Set<String> addProjectVars(Set<String> varset) {
    Iterator<String> varator = varset.iterator();
    Set<String> rejected = new HashSet<String>();
    Set<String> boundvars = this.getDefiniteBoundVars();
    while (varator.hasNext()) {
      String var = varator.next();
      if (boundvars.contains(var)) {
        projectVars.add(var);
      } else {
        rejected.add(var);
      }
    }

    return rejected;
  }

  /**
   * Returns true only if projVar is definitely bound here and was therefore added.
   */
  public boolean addProjectVar(String projVar) {
    boolean bRet = true;
    if (!getDefiniteBoundVars().contains(projVar)) {
      bRet = false;
    } else {
      projectVars.add(projVar);
    }
    return bRet;
  }

  @Override
  public void pushBGP(SPARQLBGP parentBGP, String sourceAlias) {
    this.hasPushedBGP = true;
    this.pushedBGP = parentBGP;
    this.pushedBGPAlias = sourceAlias;
  }

  @Override
  public boolean needsParentBGPPushDown() {
    return this.hintG.specifiesBGPPushDown();
  }

  @Override
  public void addJoinVarsForHint(Set<String> varset) {
    this.leftJoinVars.addAll(varset);
  }

  @Override
  public Set<String> getJoinVarsForHint() {
    return Collections.unmodifiableSet(this.leftJoinVars);
  }

  @Override
  public void genOuterSelectComponents (Set<String> varset,
      Set<String> values_subset,//The Value tables to sync with in the comb
      Map<String, List<String>> value_select_list_map,// ref by var name
      String[] from_component,//must be singleton
      String[] where_component,//must be singleton
      Map<String, String> var_table_alias_map   // ref by var name
      ) {

    int var_number = 0;
    StringBuffer db_query_buf_from = new StringBuffer ("");
    StringBuffer db_query_buf_where = new StringBuffer ("");
    Iterator<String> varator = varset.iterator ();
    while (varator.hasNext ()) {
      String var_name = varator.next ();

      // Keys in var_table_alias_map and value_select_list_map are upper-cased, but the join text
      // below uses var_name as given.
      String var_table_alias = "V" + var_number;
      var_table_alias_map.put (var_name.toUpperCase (), var_table_alias);

      List<String> select_list = new ArrayList<String> (8);

      String vtypStr = buildVTYPCaseForVar("V" + var_number);
      select_list.add("V" + var_number + "." + vname_col);
      select_list.add("V" + var_number + "." + vid_col);
      select_list.add("V" + var_number + "." + prefix_col);
      select_list.add("V" + var_number + "." + suffix_col);
      select_list.add(vtypStr);
      select_list.add("V" + var_number + "." + longLit_col);
      select_list.add("V" + var_number + "." + litType_col);
      select_list.add("V" + var_number + "." + langType_col);

      value_select_list_map.put (var_name.toUpperCase(), select_list);

      db_query_buf_from.append (", " + values_tab + " V" + var_number);
      // Variables outside values_subset get an Oracle (+) outer join, so a missing value row does
      // not drop the result row. For example, X outside the subset gives " AND (R.X$RDFVID =
      // V0.VALUE_ID(+))".
      if (values_subset.contains(var_name)) {
        db_query_buf_where.append (" AND (R." + var_name + vid_alias + " = V" + var_number + "." + vid_col + ")");
      } else {
        db_query_buf_where.append (" AND (R." + var_name + vid_alias + " = V" + var_number + "." + vid_col + "(+))");//values_tab may be outer joined to...
      }
      var_number ++;

    }
    // The single-element arrays act as out-parameters for the two clause fragments.
    from_component[0] = db_query_buf_from.toString ();
    where_component[0] = db_query_buf_where.toString ();
  }

  @Override
  public String buildSubQForCLOB(String clobVar) {
    return "(" +
           "CASE WHEN R." + clobVar + prefix_alias + " LIKE 'ORALL%' " +
           "THEN (SELECT /*+ INDEX(V " + "C_PK_VID" + ") */ V." + longLit_col +
           " FROM " + values_tab + " V" + " WHERE V." + vid_col + "=R." + clobVar + vid_alias + ") " +
           "ELSE NULL END)";
  }

  @Override
  public List<Filter> getFilters() {
    return this.filters;
  }

  @Override
  public Set<String> getBGPVars() {
    Set<String> vars = this.getTriplePatternVars();
    if ((this.graphQuery) && (this.activeGraph != null)) {
      if (this.activeGraph.type == 0) {
        vars.add(this.activeGraph.name.toUpperCase());
      }
    }
    return vars;
  }

  /**
   * Recurses down the chain of pushed BGPs and unions the variables of each.
   */
  public Set<String> getBGPAndPushedVars() {
    Set<String> allvars = this.getBGPVars();
    if (this.hasPushedBGP) {
      allvars.addAll(this.pushedBGP.getBGPAndPushedVars());
    }
    return allvars;
  }

  @Override
  public Set<String> getDefiniteBoundVars() {
    Set<String> vars = this.getTriplePatternVars();

    if(graphVar != null) {
      if((ctx.contextFlags & 4) ==0) { //for no default graph, graphVar is NOT considered definite, because default may not be bound
        vars.add(graphVar);
      }
    }
    return vars;
  }

  @Override
  public Set<String> getDefiniteBoundAndPushedVars() {
    Set<String> vars = this.getDefiniteBoundVars();
    if (this.hasPushedBGP) {
      vars.addAll(this.pushedBGP.getDefiniteBoundAndPushedVars());
    }
    return vars;
  }
  @Override
  public Set<String> getProjectVars() {
    return this.projectVars;
  }

  @Override
  public Set<String> getHintVars() {
    return this.hintG.getHintVars();
  }

  @Override
  public boolean refsNonExistingTerm() {

    for (TriplesBlock tb: this.bgp.TBList) {
      if (tb.getSubject().exists() &&
          tb.getPredicate().exists() &&
          tb.getObject().exists()) {
      } else {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toSQL() throws RDFException {

    popVarsToJoin();
    extractVarAliases();

    this.setDisconnected();

    this.sqlHint = hintG.generateHint();
    this.queryOptions = hintG.getQueryOptions();
    // With NO_OPT_TRANS_FOR_LEADING the lead map keeps its earlier contents, initially empty, so
    // triple order picks each variable's representative alias.
    if(!queryOptions.contains(Hint.QueryOption.NO_OPT_TRANS_FOR_LEADING)) {
      this.hint0leadPosMap = hintG.getTransOrderMap();
    }

    // The list and varIDs both rely on the lead map, so they are built only after the hint has
    // been generated.
    this.genOptGIDJoinList();

    this.extractVarIDs();

    // Named-graph data backs a GRAPH query; the default graph backs everything else.
    String dg_tab =  "("  + ctx.defaultGraph + ")";
    if(graphQuery) {
      dg_tab = "("  + ctx.namedGraphs + ")";
    }
    // A VM view replaces the source outright. USE_WITH names the subquery once in a WITH entry.
    // Otherwise the same inline subquery is repeated for every T alias.
    if(ctx.vmViewName != null) {
      this.link_tab = "("  + ctx.vmDefault + ")";
      if(graphQuery) {
        this.link_tab = "("  + ctx.vmNamed + ")";
      }
    } else if(this.queryOptions.contains(Hint.QueryOption.USE_WITH)) {
      this.link_tab = WITH_ALIAS;
      this.withMap.put(this.link_tab, dg_tab);
    } else { //non-vm, non-WITH
      this.link_tab = dg_tab;
    }

    String WITH = buildWithClause();
    // A graph query with no triples selects only from the T0 link row added in buildFrom, so
    // DISTINCT collapses the repeated graph ids.
    String SELECT = buildSelect (this.isGraphQuery() && this.getNumTriples() == 0); //hack to prevent dups
    String FROM = buildFrom();
    String WHERE = buildWhere();
    String EXTRASQL = "";
    // With no triples and no graph variable, only the existence of a row matters, so one row is
    // enough.
    if(this.isGraphQuery() && this.getNumTriples() == 0 && this.graphVar == null) {
      EXTRASQL = " AND ROWNUM < 2";
    }

    return  WITH + SELECT + "\n" + FROM + "\n" +  WHERE + EXTRASQL;
  }

  /**
   * Walks triples that share a variable, starting from the first triple that has one, and collects
   * the variables reached. If any triple variable is never reached, the pattern is disconnected.
   * For example, (?a p ?b),(?c q ?d) reaches a and b only, so the result is true. A pattern with
   * no variables gives false.
   */
  private boolean isDisconnected() {
    TriplesBlock startTB = null;
    for (TriplesBlock tb: this.bgp.TBList) {
      if (tb.getSubject().isVariable() ||
          tb.getPredicate().isVariable() ||
          tb.getObject().isVariable()) {
        startTB = tb;
        break;
      }
    }
    if (startTB == null) {
      return false;
    }
    Set<String> connectedVars = new HashSet<String>();
    Stack<TriplesBlock> bfsStack = new Stack<TriplesBlock>();

    Set<TriplesBlock> seenTBs = new HashSet<TriplesBlock>();
    TriplesBlock curTB = null;
    TriplesBlock.Element curElem = null;
    String curVarName = null;

    bfsStack.push(startTB);
    seenTBs.add(startTB);
    // The Stack makes this a depth-first walk; seenTBs keeps each triple from being pushed twice.
    while (!bfsStack.isEmpty()) {
      curTB = bfsStack.pop();

      for (TriplesBlock.Element elem :
        new TriplesBlock.Element[] {
          curTB.getSubject(), curTB.getPredicate(), curTB.getObject()}) {
        if (elem.isVariable()) {
          curVarName = elem.getName();
          connectedVars.add(curVarName);
          for (TriplesBlock nextTB: this.bgp.TBList) {
            if ((nextTB.getSubject().isVariable() &&
                 nextTB.getSubject().getName().equals(curVarName)) ||
                (nextTB.getPredicate().isVariable() &&
                 nextTB.getPredicate().getName().equals(curVarName)) ||
                (nextTB.getObject().isVariable() &&
                 nextTB.getObject().getName().equals(curVarName))) {
              if (!seenTBs.contains(nextTB)) {
                seenTBs.add(nextTB);
                bfsStack.push(nextTB);
              }
            }
          }
        }
      }//for elem

    }//while
    for (String var: this.getTriplePatternVars()) {
      if (!connectedVars.contains(var)) {
        return true;
      }
    }
    return false;
  }//isDisconnected
  private void setDisconnected() {
    this.disconnected = this.isDisconnected();
  }

  /**
   * Orders the T aliases by their lead-map position and then appends the rest in triple order. For
   * example, {T2→0, T0→1} with three triples gives [T2, T0, T1].
   */
  private void genOptGIDJoinList() {
    this.optLinkAliasList = new ArrayList<String>(this.bgp.TBList.size());

    boolean dupFound = false;
    SortedMap<Integer, String> posMap = new TreeMap<Integer, String>();

    if (!this.hint0leadPosMap.isEmpty()) {
      //map each position to its T alias, stop on a duplicate position
      for (Map.Entry<String, Integer> mapEntry: this.hint0leadPosMap.entrySet()) {
        // Entries are visited in HashMap order and invalid aliases are skipped. A second alias at
        // a position already taken stops the scan, and the hint order is then dropped.
        if (!posMap.containsKey(mapEntry.getValue())) {
          if (this.isValidTabAlias(mapEntry.getKey().toUpperCase())) {
            posMap.put(mapEntry.getValue(), mapEntry.getKey().toUpperCase());
          }
        } else {
          dupFound = true;
          break;
        }
      }
    }

    // The hint order is used only if no duplicate position was seen, the lead map is non-empty and
    // bit 2 of ctx.ngJoinFlags is clear; otherwise the list is plain T0…Tn-1.
    if (!dupFound &&
        !this.hint0leadPosMap.isEmpty() &&
        (ctx.ngJoinFlags & 2)==0) {
      for (Map.Entry<Integer, String> entry: posMap.entrySet()) {
        optLinkAliasList.add(entry.getValue());
      }
    }//if posmap not dup


    //append all remaining table aliases in natural order
    for (int i = 0; i < this.bgp.TBList.size(); i++) {
      if (!optLinkAliasList.contains("T" + i)) {
        optLinkAliasList.add("T" + i);
      }
    }

  }//genOptGIDJoinList

  /**
   * Accepts only "T<k>" with 0 ≤ k < number of triples. "T" alone or "TX" makes parseInt throw,
   * which counts as invalid.
   */
  private boolean isValidTabAlias(String tabAlias) {
    try {
      if (!tabAlias.startsWith("T")) {
        return false;
      }
      int idx = Integer.parseInt(tabAlias.substring(1));
      if (idx < 0 ||
          idx >= this.bgp.TBList.size()) {
        return false;
      }
    } catch (NumberFormatException nfex) {
      return false;
    }
    return true;
  }

  /**
   * True when bit 1 of ctx.ngJoinFlags is clear and the pattern is connected, or bit 2 is set.
   */
  private boolean wantGIDCoalesce() {
    return (ctx.ngJoinFlags & 1) == 0 &&
           (!this.disconnected || (ctx.ngJoinFlags & 2) > 0);
  }//wantGIDCoalesce


  /**
   * Builds the graph id expression. Sources are counted as one per triple, plus one for the pushed
   * graph variable, plus one when bit 4 of contextFlags is set. COALESCE is used only when there
   * is more than one source. For example, two triples with bit 4 clear, coalescing wanted and
   * needNULLCheck true give a COALESCE over T0.G_ID and T1.G_ID. Otherwise the G_ID of the first
   * alias in optLinkAliasList is used.
   */
  private String buildGidExpr(boolean needNULLCheck) {
    // "##" is the placeholder when there is no graph variable; it is compared against the pushed
    // variables below.
    String gidStr = "##";
    String fixedGraphURI = null;
    if (this.graphVar != null) {
      gidStr = this.graphVar;
    } else if (this.isGraphQuery() &&
               this.activeGraph.type == 1) {
      fixedGraphURI = ctx.URImap.get(this.activeGraph.name);//may be null if non-exist
    }
    Set<String> projVars = new HashSet<String>();
    if (this.hasPushedBGP) {
      projVars = this.pushedBGP.getBGPAndPushedVars();
    }
    StringBuffer gidExpr = new StringBuffer("");

    int varCount = 0;
    varCount += this.bgp.TBList.size();

    if ((projVars.contains(gidStr))) {
      varCount += 1;
    }

    if ((ctx.contextFlags & 4) > 0) {
      varCount += 1;
    }

    //use COALESCE
    if (((ctx.contextFlags & 4) > 0 ||
         this.wantGIDCoalesce() &&
         needNULLCheck) &&
        varCount > 1) {
      gidExpr.append("COALESCE(");
      for (int i = 0; i < this.bgp.TBList.size(); i++) {
        GenerateQuery.appendToList (gidExpr, "T" + i + "." + gidCol, ", ", "COALESCE(");
      }
      if ((projVars.contains(gidStr))) {
        GenerateQuery.appendToList (gidExpr, PUSHED_BGP_ALIAS + "." + gidStr + vid_alias, ", ", "COALESCE(");
      } else if (fixedGraphURI != null) {
        GenerateQuery.appendToList (gidExpr, fixedGraphURI, ", ", "COALESCE(");
      }
      // Under bit 4 the last fallback is 0 when a null check is wanted, or NULL for the
      // value-select use.
      if ((ctx.contextFlags & 4) > 0) {
        if(needNULLCheck) {
          GenerateQuery.appendToList (gidExpr, "0", ", ", "COALESCE(");
        } else {
          GenerateQuery.appendToList (gidExpr, "NULL", ", ", "COALESCE(");
        }
      }
      gidExpr.append(")");
    }
    else {
      if (this.optLinkAliasList != null &&
          !this.optLinkAliasList.isEmpty()) {
        gidExpr.append(optLinkAliasList.get(0) + "." + this.gidCol);
      } else {
        gidExpr.append("T0." + this.gidCol);
      }
    }
    return gidExpr.toString();

  }

  /**
   * With bit 4 set, wraps the column in NVL so a null graph id compares equal to the replacement,
   * for example NVL(T1.G_ID,<gid expr>); otherwise it returns the column unchanged.
   */
  private String buildGidNVL(String ingidStr, String replacementGidStr) {
    String gidStr = ingidStr;
    if((ctx.contextFlags & 4) > 0) {
      gidStr = "NVL(" +gidStr + "," + replacementGidStr + ")";
    }
    return gidStr;
  }

  /**
   * A copy, so callers may add to the result without changing varset.
   */
  private Set<String> getTriplePatternVars() {
    return new HashSet<String> (this.varset.keySet ());
  }

  /**
   * Emits "WITH name AS (sub)" entries separated by ",\n" with a trailing newline, or "" when
   * there are none.
   */
  public String buildWithClause() {
    StringBuffer withbuf = new StringBuffer("");
    if (this.withMap == null ||
        this.withMap.isEmpty()) {

    } else {

      withbuf.append("WITH ");
      boolean satisfiedOne = false;
      for (Map.Entry<String, String> mapEntry:
        this.withMap.entrySet()) {
        if (satisfiedOne) {
          withbuf.append(",\n");
        }
        satisfiedOne = true;
        withbuf.append(mapEntry.getKey()).
          append(" AS (").
          append(mapEntry.getValue()).
          append(")");
      }//for
      withbuf.append("\n");
    }

    return withbuf.toString();
  }


  /**
   * Lists columns for every variable here and in the pushed BGP, then one CTXT2 column. Under bit
   * 1 that column is T0's, or NULL with no triples. Under bit 2 it is the first non-null CTXT2 of
   * all triples. An empty list becomes " 1" so the SELECT stays valid. The hint text goes right
   * after SELECT or DISTINCT.
   */
  private String buildSelect (boolean distinct) {
    StringBuffer select_buf = new StringBuffer ("");

    Set<String> pushedVars = new HashSet<String>();
    if (this.hasPushedBGP) {
      pushedVars.addAll(this.pushedBGP.getBGPAndPushedVars());
    }

    Iterator<String> varator = this.getBGPAndPushedVars().iterator();

    while (varator.hasNext ()) {
      GenerateQuery.appendToList(select_buf, this.buildSelectListForVar(varator.next(), pushedVars), ",\n", "");
    }
    if((ctx.contextFlags & 1) > 0){
      if (this.bgp.TBList.size() > 0) {
        GenerateQuery.appendToList(select_buf,
            " T0.CTXT2 as T0_CTXT2 ",
            ",\n",
            "");
      } else {
        GenerateQuery.appendToList(select_buf,
            " NULL as T0_CTXT2 ",
            ",\n",
            "");
      }
    }else if((ctx.contextFlags & 2) > 0){
      StringBuffer context2_buf = new StringBuffer();
      if(this.bgp.TBList.size() > 1){
        context2_buf.append(" COALESCE(T0.CTXT2");
        for(int i = 1; i < this.bgp.TBList.size();i++){
          context2_buf.append(", T" + i + ".CTXT2");

        }
        context2_buf.append(") ");

      }else if(this.bgp.TBList.size() == 1){
        context2_buf.append(" T0.CTXT2 ");
      }else{
        context2_buf.append(" NULL ");
      }
      GenerateQuery.appendToList(select_buf,
          context2_buf.toString() + " as T0_CTXT2 ",
          ",\n",
          "");
    }

    if (select_buf.length() == 0) {
      select_buf.append(" 1\n"); // e.g. select 1 where 2=2
    }

    String star = "";
    if (distinct) {
      star = "DISTINCT ";
    }

    return "SELECT " + star + this.sqlHint + select_buf.toString ();
  }//buildSelect


  /**
   * Maps VALUE_TYPE 'UR' to 'URI', 'BN' to 'BLN' and anything else to 'LIT'. The NULL test comes
   * first so an outer-joined missing row stays NULL rather than becoming 'LIT'.
   */
  private String buildVTYPCaseForVar(String alias) {
    String vtypStr = " (CASE WHEN " + alias + "." + vtype_col + " IS NULL THEN NULL" +
                     " WHEN " + alias + "." + vtype_col + " = 'UR' THEN '" + "URI" + "'\n" +
                     " WHEN " + alias + "." + vtype_col + " = 'BN' THEN '" + "BLN" + "'\n" +
                     " ELSE '" + "LIT" + "'\n" +
                     "END) ";
    return vtypStr;

  }

  /**
   * A projected variable gets all eight columns, named by variable plus suffix, such as X,
   * X$RDFVTYP, X$RDFVID. Any other variable gets only X$RDFVID, which keeps it available for joins
   * and the pushed-BGP link without reading the value table.
   */
  private String buildSelectListForVar(String var, Set<String> pushedVars) {

    StringBuffer select_buf = new StringBuffer ("");
    String alias =  this.varAliases.get (var);

    String vtypStr = buildVTYPCaseForVar(alias);

    String[][] selList = new String[8][2];
    selList[0][0] = alias + "." + vname_col;
    selList[0][1] = "";
    selList[1][0] = vtypStr;
    selList[1][1] = vtype_alias;
    selList[2][0] = getLocalVIDCol(var, pushedVars);
    selList[2][1] = vid_alias;

    selList[3][0] = alias + "." + prefix_col;
    selList[3][1] = prefix_alias;
    selList[4][0] = alias + "." + suffix_col;
    selList[4][1] = suffix_alias;
    selList[5][0] = alias + "." + litType_col;
    selList[5][1] = litType_alias;
    selList[6][0] = alias + "." + langType_col;
    selList[6][1] = langType_alias;
    selList[7][0] = alias + "." + longLit_col;
    selList[7][1] = longLit_alias;

    if (this.projectVars.contains(var)) {
      for (int i = 0; i < selList.length; i++) {
        GenerateQuery.appendToList (select_buf,
            selList[i][0] + " AS " + var + selList[i][1],
            ", ", "");
      }
    } else {
      GenerateQuery.appendToList (select_buf,
          selList[2][0] + " AS " + var + selList[2][1],
          ", ", "");
    }
    return select_buf.toString();
  }

  /**
   * Resolves a variable's id column from its first recorded position: the subject, predicate or
   * object column of its representative T alias. The object column is exact or canonical according
   * to ctx.useExactValue. A graph variable with no triple occurrence uses the gid expression
   * without a null check, and a pushed variable uses PBGP. Anything else yields "".
   */
  private String getLocalVIDCol(String var, Set<String> pushedVars) {
    String dbGTabAlias = null;
    String vidCol = "";
    if(this.varset.containsKey (var)) {
      if (this.varset.get (var).equalsIgnoreCase ("Subject")) {
        dbGTabAlias = this.extractFirstOutgoingEdge(var);
        vidCol = dbGTabAlias + "." + subjectCol;
      } else if (this.varset.get (var).equalsIgnoreCase ("Predicate")) {
        dbGTabAlias = this.extractFirstTableAlias(var);
        vidCol = dbGTabAlias + "." + predicateCol;
      } else { // var is an object
        String objColName = canonObjCol;
        if(ctx.useExactValue) {
          objColName = exactObjCol;
        }
        dbGTabAlias = this.extractFirstIncomingEdge(var);
        vidCol = dbGTabAlias + "." + objColName;
      }
    } else if (this.graphQuery &&
               this.graphVar != null  &&
               this.graphVar.equalsIgnoreCase(var)) {
        vidCol = this.buildGidExpr(false);
    } else { //from another BGP
      if (pushedVars.contains(var)) {
        vidCol = PUSHED_BGP_ALIAS + "." + var + vid_alias;
      }
    }
    return vidCol;
  }

  /**
   * FROM order: PBGP first, then one link source per triple, then one value table per join
   * variable under its varAliases alias. DUAL is used when the list is empty.
   */
  private String buildFrom() {
    StringBuffer from_buf = new StringBuffer ("");

    if (this.hasPushedBGP) {
      GenerateQuery.appendToList (from_buf, this.pushedBGPAlias + " " + PUSHED_BGP_ALIAS, ", ", "");
    }

    int k = 0;
    for (TriplesBlock tb: this.bgp.TBList) {
      GenerateQuery.appendToList (from_buf, link_tab + " " + "T" + k, ", ", "");
      k ++;
    }

    // With no triples a graph query still needs one link row to read G_ID from, so T0 is added.
    if(this.isGraphQuery() && this.bgp.TBList.size() == 0) {
      GenerateQuery.appendToList (from_buf, link_tab + " " + "T" + 0, ", ", "");
    }

    Iterator<String> varator = this.variablesToBeJoined.iterator ();
    while (varator.hasNext ()) {
      GenerateQuery.appendToList (from_buf, values_tab + " " + this.varAliases.get (varator.next ()), ", ", "");
    }

    if(from_buf.length() == 0) {
      from_buf.append("DUAL");
    }
    return "FROM " + from_buf.toString ();
  }

  /**
   * Joins follow a fixed order: pushed-BGP links, value-table lookups, constants, repeated
   * variables, graph id, context and then filters, all joined with AND. An empty result becomes
   * (1=1).
   */
  private String buildWhere()  throws RDFException {
    StringBuffer where_buf = new StringBuffer ("");
    Set<String> vars = this.getTriplePatternVars();
    Set<String> pushedVars = new HashSet<String>();
    if (this.hasPushedBGP) {
      pushedVars.addAll(this.pushedBGP.getBGPAndPushedVars());
    }
    String gidStr = "##";
    if (this.graphVar != null) {
      gidStr = this.graphVar;
    }
    // Built once with the null check and reused by every graph-id comparison below.
    String gidVid = this.buildGidExpr(true);//might be non-existing graph term for non-vm, non-dg

    String objColName = canonObjCol;
    if(ctx.useExactValue) {
      objColName = exactObjCol;
    }

    // Equates each variable shared with the pushed BGP to its local id column. The graph variable
    // is skipped here because the graph section joins it through gidVid.
    if (this.hasPushedBGP) {
      Iterator<String> rightVarator = this.getCommonVars(vars, pushedVars).iterator();
      while (rightVarator.hasNext()) {
        String rightVar = rightVarator.next();
        if (!rightVar.equals(gidStr)) { //matched below
          GenerateQuery.appendToList (where_buf,
              PUSHED_BGP_ALIAS + "." + rightVar + vid_alias +
              " = " +
              this.getLocalVIDCol(rightVar, pushedVars),
              " AND\n", "");
        }
      }
    }

    // Only variables that occur in triples are joined here; the graph variable's VG row is joined
    // in the graph section.
    Iterator<String> varator = this.variablesToBeJoined.iterator ();

    while (varator.hasNext ()) {
      String variable = varator.next ();
      if (vars.contains (variable)) {
        String alias =  this.varAliases.get (variable);
        String loc = this.varset.get (variable);

        if (loc.equalsIgnoreCase ("Subject")) {
          String dbGTabAlias= this.extractFirstOutgoingEdge(variable);
          GenerateQuery.appendToList(where_buf,
              alias + "." + vid_col + " = " +
              dbGTabAlias + "." + subjectCol,
              " AND\n", "");
        }

        if (loc.equalsIgnoreCase ("Object")) {
          String dbGTabAlias = this.extractFirstIncomingEdge(variable);
          GenerateQuery.appendToList(where_buf,
              alias + "." + vid_col + " = " +
              dbGTabAlias + "." + objColName,
              " AND\n", "");
        }

        if (loc.equalsIgnoreCase ("Predicate")) {
          String dbGTabAlias= this.extractFirstTableAlias(variable);
          GenerateQuery.appendToList(where_buf,
              alias + "." + vid_col + " = " +
              dbGTabAlias + "." + predicateCol,
              " AND\n", "");
        }
      }
    }

    // Constants that exist are compared by their toString() text. Missing ones get
    // BAD_CONST_QUERY, which empties the result.
    int k = 0;
    for (TriplesBlock tb : bgp.TBList) {
      TriplesBlock.Element subject = tb.getSubject();
      TriplesBlock.Element predicate = tb.getPredicate();
      TriplesBlock.Element object = tb.getObject();

      if (!subject.isVariable ()) {
        if (subject.exists ()) {
          GenerateQuery.appendToList(where_buf,
              "T" + k + "." + subjectCol + " = " +
              subject.toString(),
              " AND\n", "");
        } else {
          GenerateQuery.appendToList(where_buf,
              "T" + k + "." + subjectCol + BAD_CONST_QUERY,
              " AND\n", "");
        }
      }

      if (!predicate.isVariable ()) {

        if (predicate.exists ()) {
          GenerateQuery.appendToList(where_buf,
              "T" + k + "." + predicateCol + " = " +
              predicate.toString(),
              " AND\n", "");
        } else {
          GenerateQuery.appendToList(where_buf,
              "T" + k + "." + predicateCol + BAD_CONST_QUERY,
              " AND\n", "");
        }
      }

      if (!object.isVariable ()) {

        if (object.exists ()) {
          GenerateQuery.appendToList(where_buf,
              "T" + k + "." + canonObjCol +  " = " +
              object.toString(),
              " AND\n", "");
        } else  {
          GenerateQuery.appendToList(where_buf,
              "T" + k + "." + canonObjCol + BAD_CONST_QUERY,
              " AND\n", "");
        }
      }

      k ++;
    }

    //now do multibindings etc.;
    for (String var: vars) {
      String dbGTabAlias = null;

      if (bgp.BGPelements.containsKey (var + ",2")) {
        if (bgp.BGPelements.get (var + ",2").position.equalsIgnoreCase("Object")) {
          if (bgp.BGPelements.get(var + ",2").in_degree > 1) {
            List<String> lst = this.extractIncomingEdges(var);
            dbGTabAlias = this.extractFirstIncomingEdge(var);
            for (String edgeStr: lst) {
              if (!edgeStr.equals(dbGTabAlias)) {
                GenerateQuery.appendToList (where_buf,
                    dbGTabAlias + "." + objColName + " = " +
                    edgeStr + "." + objColName, " AND\n", "");
              }
            }
          }
        }
      }

      if (bgp.BGPelements.containsKey (var + ",0")) {
        if (bgp.BGPelements.get (var + ",0").position.equalsIgnoreCase("Subject")) {
          if (bgp.BGPelements.get(var + ",0").out_degree > 1) {
            List<String> lst = this.extractOutgoingEdges(var);
            dbGTabAlias = this.extractFirstOutgoingEdge(var);
            for (String edgeStr: lst) {
              if (!edgeStr.equals(dbGTabAlias)) {
                GenerateQuery.appendToList (where_buf,
                    dbGTabAlias + "." + subjectCol + " = " +
                    edgeStr + "." + subjectCol, " AND\n", "");
              }
            }
          }
        }
      }

      if (bgp.BGPelements.containsKey (var + ",2") &&
          bgp.BGPelements.containsKey (var + ",0")) {
        if (bgp.BGPelements.get (var + ",2").in_degree > 0 &&
            bgp.BGPelements.get (var +    ",0").out_degree > 0) {
          String wiBi =  this.extractFirstIncomingEdge (var);
          String fiBo =  this.extractFirstOutgoingEdge (var);
          GenerateQuery.appendToList(where_buf,
              wiBi + "." + objColName + " = " +
              fiBo + "." + subjectCol, " AND\n", "");
        }
      }

    }

    // Predicate variables get the same treatment: repeated predicate slots are equated, and a
    // variable also seen as subject or object is linked to that representative.
    for (String var: vars) {
      if (bgp.BGPelements.containsKey (var + ",1")) {

        if (bgp.BGPelements.containsKey (var + ",1")) {
          if (bgp.BGPelements.get (var + ",1").occurences > 1) {
            Object[] lst = this.extractAllTableAliases(var).toArray();
            String proj = this.extractFirstTableAlias(var);
            for (Object linkAlias : lst) {
              if (!((String) linkAlias).equalsIgnoreCase(proj)) {
                GenerateQuery.appendToList (where_buf,
                    proj + "." + predicateCol + " = " +
                    ((String) linkAlias) + "." + predicateCol, " AND\n", "");
              }
            }
          }
        }
      }//if Pred

      if (bgp.BGPelements.containsKey (var + ",1") &&
          bgp.BGPelements.containsKey (var + ",0")) {
        String fiBo = this.extractFirstOutgoingEdge(var);
        String tabAlias = this.extractFirstTableAlias(var);
        GenerateQuery.appendToList(where_buf,
            tabAlias + "." + predicateCol + " = " +
            fiBo + "." + subjectCol,
            " AND\n", "");
      }

      if (bgp.BGPelements.containsKey (var + ",1") &&
          bgp.BGPelements.containsKey (var + ",2")) {
        String wiBi = this.extractFirstIncomingEdge(var);
        String tabAlias = this.extractFirstTableAlias(var);
        GenerateQuery.appendToList(where_buf,
            tabAlias + "." + predicateCol + " = " +
            wiBi + "." + objColName,
            " AND\n", "");
      }
    }//for var

    // Every triple's G_ID must match gidVid, through NVL under bit 4. When gidVid is just the
    // first listed alias's G_ID, the loop starts at 1 to skip equating that alias with itself.
    // Indexing optLinkAliasList keeps this in step with the alias buildGidExpr chose.
    if (this.graphQuery) {
      int initI = 1;
      String gidExpr = "";
      if ((ctx.contextFlags & 4) > 0 ||
          this.wantGIDCoalesce()) {
        initI = 0;
      }
      String dbGTabAlias = null;

      for (int i = initI; i < this.bgp.TBList.size(); i++) {
        dbGTabAlias = this.optLinkAliasList.get(i);
        GenerateQuery.appendToList(where_buf, gidVid + " = " +
            buildGidNVL(dbGTabAlias + "." + gidCol, gidVid),
            " AND\n", "");
      }

      if (this.activeGraph.type == 0) {


        // Links a graph variable bound in the pushed BGP to this pattern's graph id.
        if (pushedVars.contains(gidStr)) {
          GenerateQuery.appendToList(where_buf, buildGidNVL(PUSHED_BGP_ALIAS + "." + gidStr + vid_alias, gidVid) +
              " = " +
              gidVid, " AND\n", "");
        }

        dbGTabAlias = null;
        // If the graph variable also appears in a triple, its first slot, checked as object, then
        // subject, then predicate, must equal the graph id.
        if (this.bgp.BGPelements.containsKey(gidStr + ",2")) {
          dbGTabAlias = this.extractFirstIncomingEdge(gidStr);
          dbGTabAlias = dbGTabAlias + "." + objColName;
        } else if (this.bgp.BGPelements.containsKey(gidStr + ",0")) {
          dbGTabAlias = this.extractFirstOutgoingEdge(gidStr);
          dbGTabAlias = dbGTabAlias + "." + subjectCol;
        } else if (this.bgp.BGPelements.containsKey(gidStr + ",1")) {
          dbGTabAlias = this.extractFirstTableAlias(gidStr);
          dbGTabAlias = dbGTabAlias + "." + predicateCol;
        }

        if (dbGTabAlias != null) {
          GenerateQuery.appendToList(where_buf,
              buildGidNVL(dbGTabAlias, gidVid) +
              " = " +
              gidVid, " AND\n", "");
        }

        // Under bit 4 the VG lookup is an outer join, so a null graph id still keeps the row.
        if ((this.variablesToBeJoined.contains(gidStr)) &&
            (!vars.contains(gidStr))) {
          if ((ctx.contextFlags & 4) > 0) {
            GenerateQuery.appendToList(where_buf, this.GRAPH_ALIAS + "." + vid_col + "(+) = " + gidVid, " AND\n", "");
          } else {
            GenerateQuery.appendToList(where_buf, this.GRAPH_ALIAS + "." + vid_col + " = " + gidVid, " AND\n", "");
          } //only join unmatched because otherwise varAliases points to a matched var
        }


      } else if (this.activeGraph.type == 1) {
        // A type-1 graph resolves through ctx.URImap. An unknown name gets BAD_CONST_QUERY on T0,
        // so the pattern matches nothing.
        String urimap_gstr = ctx.URImap.get(this.activeGraph.name);
        if (urimap_gstr != null) {
          GenerateQuery.appendToList(where_buf, buildGidNVL(urimap_gstr, gidVid) +
              " = " +
              gidVid, " AND\n", "");
        } else {
          GenerateQuery.appendToList(where_buf,
              "T0." + gidCol + BAD_CONST_QUERY,
              " AND\n", "");
        }
      } else {
      }

    } //if graph

    // Bit 1 requires every triple's CTXT2 to equal T0's.
    if ((ctx.contextFlags & 1) > 0) {
      if (this.bgp.TBList.size() > 1) {
        for (int i = 1; i < this.bgp.TBList.size(); i++) {
            GenerateQuery.appendToList(where_buf,
                "T0.CTXT2 = " + "T" + i + ".CTXT2 ",
                " AND\n", "");
        }
      }
    } else if ((ctx.contextFlags & 2) > 0) {
      // Bit 2 lets a null CTXT2 pass through NVL, while every non-null one must equal the first
      // non-null value, with 'RDFCTX$NULLCTX' when all are null. For example, T0='a', T1 null and
      // T2='a' give 'a', and every comparison holds.
      if (this.bgp.TBList.size() > 1) {
        StringBuffer ctx2Buf = new StringBuffer(" COALESCE(");
        for (int i = 0; i < this.bgp.TBList.size(); i++) {
            ctx2Buf.append("T" + i + ".CTXT2,");
        }
        ctx2Buf.append("'RDFCTX$NULLCTX')");
        for (int i = 1; i < this.bgp.TBList.size(); i++) {
          GenerateQuery.appendToList(where_buf,
            ctx2Buf.toString() + " = NVL(" + "T"+ i + ".CTXT2, " + ctx2Buf.toString() + ") ",
            " AND\n", "");
        }
      }
    }

    //push filters
    for (Filter f: this.filters) {
      // Filters render against varAliases and varIDs, so both must be filled before buildWhere
      // runs.
      GenerateQuery.appendToList(where_buf,
          f.toSQL(this.varAliases,
          this.varIDs,
          ctx.funcTypeMap,
          ctx.funcHandMap),
          " AND\n", "");
    }

    if (where_buf.length() == 0) {
      where_buf.append ("(1=1)"); // always true
    }
    return "WHERE " + where_buf.toString ();

  }//buildWhere


  /**
   * Starts from a new set each call, so filters or projections added since the last toSQL are
   * counted and none are left over.
   */
  private void popVarsToJoin() {

    this.variablesToBeJoined = new HashSet<String>();

    Iterator<String> varator = this.projectVars.iterator ();
    while (varator.hasNext ()) {
      this.variablesToBeJoined.add(varator.next ());
    }

    for (Filter filter : this.filters) {
      Set<String> varsInFilter = filter.getfJoinVars();
      varator = varsInFilter.iterator();

      while (varator.hasNext()) {
        this.variablesToBeJoined.add(varator.next ());
      }

    }
  }

  /**
   * varset is rebuilt rather than updated, so it always reflects every block in bgp.
   */
  private void populateFromTBs() {

    this.varset = new HashMap<String, String> ();
    this.extractVariables();
  }

  /**
   * The first occurrence in triple order, taking subject, predicate and object in turn, decides
   * the position. Its key in BGPelements is "name,k" with k 0, 1 or 2.
   */
  private void extractVariables() {
    int j = 0;
    for (TriplesBlock tb: this.bgp.TBList) {
      int k = 0;

      for (TriplesBlock.Element elem : new TriplesBlock.Element[] {
              tb.getSubject(), tb.getPredicate(), tb.getObject()} ) {
        String tempvar = elem.getName();
        if (elem.isVariable()) {
          if (!this.varset.containsKey(tempvar)) {
            this.varset.put(tempvar, bgp.BGPelements.get(tempvar + "," + k).position);
          }
        }
        k ++;
      }
      j ++;
    }
  }

  /**
   * Each triple variable's alias is V plus the uniqueId of its element at the recorded position. A
   * graph variable absent from triples gets VG. Only aliases of variables that will be joined are
   * reported to the hint generator.
   */
  private void extractVarAliases() {
    this.varAliases = new HashMap<String, String> ();
    String loc;
    for (Map.Entry<String,String> entry: this.varset.entrySet()) {
      String var = entry.getKey();
      String tabNumber;
      loc = entry.getValue();
      if (loc.equalsIgnoreCase("Subject")) {
        tabNumber = "0";
      } else if (loc.equalsIgnoreCase("Predicate")) {
        tabNumber = "1";
      } else {
        tabNumber = "2";
      }

      String tabAlias = "V" + this.bgp.BGPelements.get (var + "," + tabNumber).uniqueId;
      this.varAliases.put (var, tabAlias);

      if (this.hintG != null) {
        if (this.variablesToBeJoined.contains(var.toUpperCase())) {
          this.hintG.addVarAlias(var, tabAlias);
        }
      }

    }

    if (this.graphVar != null) {
      if (!this.varAliases.containsKey (graphVar)) {
        this.varAliases.put (graphVar, this.GRAPH_ALIAS);

        if(this.hintG != null) {
          if (this.variablesToBeJoined.contains(graphVar)) {
            this.hintG.addVarAlias(graphVar, this.GRAPH_ALIAS);
          }
        }
      }
    }

  }

  /**
   * Covers the triple variables and the graph variable only. No pushed variables are passed, since
   * getBGPVars never returns one.
   */
  private void extractVarIDs() {
   this.varIDs = new HashMap<String, String>();
   Set<String> pushedVars = new HashSet<String>();

   for (String var: this.getBGPVars()) {
     this.varIDs.put(var, this.getLocalVIDCol(var, pushedVars));
   }
  }

  /**
   * Lists, in triple order, the T aliases whose object is the variable, matched without regard to
   * case.
   */
  private List<String> extractIncomingEdges (String objVar) {
    List<String> incomingTriplesAliases = new ArrayList<String> ();
    int j = 0;
    Iterator<TriplesBlock> tb_iterator = this.bgp.TBList.iterator ();
    while (tb_iterator.hasNext ()) {
      TriplesBlock ntuple = tb_iterator.next ();
      TriplesBlock.Element object = ntuple.getObject();

      if (!(object.isVariable() && (object.getName().equalsIgnoreCase(objVar)))) {
        //do nothing
      } else {
        String tabAlias = "T" + j;
        incomingTriplesAliases.add (tabAlias);
      }
      j ++;
    }
    return incomingTriplesAliases;
  }

  /**
   * Picks the representative incoming alias. It defaults to the first in triple order; with a lead
   * map, the lowest mapped position wins and unmapped aliases are ignored. For example, [T1, T3]
   * with {T3→0, T1→2} gives T3. The variable must occur as an object, or lst.get(0) throws.
   */
  private String extractFirstIncomingEdge (String objVar) {
    List<String> lst = this.extractIncomingEdges (objVar);
    int posToBeat = -1;
    String bestCandidate = lst.get (0);

    if (!this.hint0leadPosMap.isEmpty ()) {
      for (String edge: lst) {
        Integer thisPos = this.hint0leadPosMap.get(edge.toUpperCase ());
        if (thisPos != null) {
          if (posToBeat < 0) {
            posToBeat = thisPos.intValue ();
            bestCandidate = edge;
          } else {
            if (thisPos.intValue () < posToBeat) {
              posToBeat = thisPos.intValue ();
              bestCandidate = edge;
            }
          }
        }
      }
    }

    return bestCandidate;
  }

  /**
   * Same as extractIncomingEdges but for triples whose subject is the variable.
   */
  private List<String> extractOutgoingEdges (String subjVar) {
    List<String> outgoingTriplesAliases = new ArrayList<String> ();
    int j = 0;
    Iterator<TriplesBlock> tb_iterator = this.bgp.TBList.iterator ();
    while (tb_iterator.hasNext ()) {
      TriplesBlock ntuple = tb_iterator.next ();
      TriplesBlock.Element subject = ntuple.getSubject();

      if (!(subject.isVariable() && (subject.getName().equalsIgnoreCase(subjVar)))) {
        //do nothing
      } else {
        String tabAlias = "T" + j;
        outgoingTriplesAliases.add (tabAlias);
      }
       j ++;
    }
    return outgoingTriplesAliases;
  }

  /**
   * Same selection rule as extractFirstIncomingEdge over subject slots; the variable must occur as
   * a subject.
   */
  private String extractFirstOutgoingEdge (String subjVar) {
    List<String> lst = this.extractOutgoingEdges (subjVar);
    int posToBeat = -1;
    String bestCandidate = lst.get (0);
    if (!this.hint0leadPosMap.isEmpty()) {
      for (String edge: lst) {
        Integer thisPos = this.hint0leadPosMap.get(edge.toUpperCase ());
        if (thisPos != null) {
          if (posToBeat < 0) {
            posToBeat = thisPos.intValue ();
            bestCandidate = edge;
          } else {
            if (thisPos.intValue () < posToBeat) {
              posToBeat = thisPos.intValue ();
              bestCandidate = edge;
            }
          }
        }
      }
    }
    return bestCandidate;
  }

  /**
   * Same selection rule over predicate slots; the variable must occur as a predicate.
   */
  private String extractFirstTableAlias (String var) {
    List<String> lst =  this.extractAllTableAliases (var);
    int posToBeat = -1;
    String bestCandidate = lst.get (0);

    if (!this.hint0leadPosMap.isEmpty()) {
      for (String edge: lst) {
        Integer thisPos = this.hint0leadPosMap.get(edge.toUpperCase ());
        if (thisPos != null) {
          if (posToBeat < 0) {
            posToBeat = thisPos.intValue ();
            bestCandidate = edge;
          } else {
            if (thisPos.intValue () < posToBeat) {
              posToBeat = thisPos.intValue ();
              bestCandidate = edge;
            }
          }
        }
      }
    }

    return bestCandidate;
  }

  /**
   * Lists the T aliases, in triple order, whose predicate is the variable, matched without regard
   * to case.
   */
  private List<String> extractAllTableAliases (String var) {
    List<String> tableAliases = new ArrayList<String> ();
    int j = 0;
    Iterator<TriplesBlock> tb_iterator = this.bgp.TBList.iterator ();
    while (tb_iterator.hasNext ()) {
      TriplesBlock ntuple = tb_iterator.next ();
      TriplesBlock.Element predicate = ntuple.getPredicate();

      if (!(predicate.isVariable() && (predicate.getName().equalsIgnoreCase(var)))) {
        //do nothing
      } else {
        String tabAlias = "T" + j;
        tableAliases.add (tabAlias);
      }
      j ++;
    }
    return tableAliases;
  }

  public int getId() {
    return this.id;
  }

  /**
   * Renders the graph name for graph queries, the pattern with the given indent, and the user
   * hint.
   */
  public String toString(String tabs) {
    String retstr = "";
    String indent = tabs;
    if (this.isGraphQuery()) {
      retstr += indent + "BGP GRAPH: [" + this.activeGraph.name + "]" +"\n";
    }
    retstr += this.bgp.toString(indent);
    retstr += "\n" +
        indent + "User Hint [" + userHint + "]";
    return retstr;

  }

  /**
   * Returns the variables present in both sets as a new set, leaving both inputs unchanged.
   */
  private Set<String> getCommonVars(Set<String> _vars, Set<String> _vars2) {
    Set<String> commonVars = new HashSet<String>();
    Iterator<String> varator = _vars.iterator();
    String var = null;
    while (varator.hasNext()) {
      var = varator.next();
      if (_vars2.contains(var)) {
        commonVars.add(var);
      }
    }
    return commonVars;
  }


}
