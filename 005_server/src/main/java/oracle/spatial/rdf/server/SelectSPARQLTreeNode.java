/*
 * Turns a SPARQL SELECT node with a single child into an Oracle SQL query string. toSQL first
 * works out which columns of which select-list variables are requested, from the context's
 * projection ids. It then pushes the needed variables, and when possible a row limit, into the
 * child and takes the child's SQL. That SQL is wrapped in turn for ordering (adding a SEM$ROWNUM
 * column), for DISTINCT (a GROUP BY with MIN aggregates) and for re-sorting. An outer SELECT then
 * joins in the values of variables that were not pushed down and applies OFFSET and LIMIT through
 * row numbers. The flags rowNumProjected and noCLOBCols are set while wrapping and change how
 * later builders emit columns, so the wrapping order matters.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectSPARQLTreeNode extends SimpleSPARQLTreeNode implements SPARQLTreeNode {

  private static final String RDFT_FUNC = "SEM_APIS.COMPOSE_RDF_TERM";
  /**
   * Positions in an eight-entry column list, in call order: the bare value column, then $RDFVTYP,
   * $RDFLTYP, $RDFLANG and $RDFCLOB as indexed by finalCols.
   */
  private static final int[] RDFT_COLS = new int[] {0, 4, 6, 7, 5};

  
  private static final String RDFT_SUFFIX = "$RDFTERM";

  /**
   * Projection masks indexed like finalCols, with a ninth slot for the RDF term; ID_ONLY_VEC keeps
   * only $RDFVID at index 1, and ALL_BUT_CLOB_VEC drops $RDFCLOB at index 5.
   */
  private static final int[] ID_ONLY_VEC = new int[] {0, 1, 0, 0, 0, 0, 0, 0, 0};
  private static final int[] ALL_BUT_CLOB_VEC = new int[] {1, 1, 1, 1, 1, 0, 1, 1, 1};
  private static final int[] ALL_COLUMN_VEC = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1};
  
  private SparqlSelectDescriptor selDesc;
  private SparqlSourceDescriptor sourceDesc;
  private SparqlSolnModDesc solnMod;
  /**
   * Column-name suffixes by component index; index 0 is empty, so the bare variable name names the
   * first column, and the same indexes are used in colMap lists and projection vectors.
   */
  private String[] finalCols;
  
  /**
   * These four flags are switched on by setQueryFlags at the start of toSQL.
   */
  private boolean orderByExists = false;
  private boolean distinctExists = false;
  private boolean limitExists = false;
  private boolean offsetExists = false;
  private boolean rdfTermsOnly = false;
  private boolean plusRDFTerms = false;
  /**
   * Becomes true once the order-by wrapper has numbered rows, so later selects read R.SEM$ROWNUM
   * instead of a fresh ROWNUM.
   */
  private boolean rowNumProjected = false;
  /**
   * Set just before the DISTINCT wrapper; from then on $RDFCLOB is produced by the child's CLOB
   * subquery instead of being carried through grouped rows.
   */
  private boolean noCLOBCols = false;
  /**
   * Select-list variables with any requested component other than the ID-only one; filled by
   * buildVarProjVectors, which must run before any select builder reads it.
   */
  Set<String> topProjVars;
  int[][] varProjVectors;
 


  /**
   * Picks entries of valsList by colIdxs, so valsList needs eight entries. For x with RDFT_COLS
   * this gives SEM_APIS.COMPOSE_RDF_TERM(R.x, R.x$RDFVTYP, R.x$RDFLTYP, R.x$RDFLANG, R.x$RDFCLOB).
   */
  private static String buildFuncCall(String rdfFuncName,
                                      int[] colIdxs, List<String> valsList) {
    StringBuffer ret = new StringBuffer("");
    ret.append(rdfFuncName).append("(");
    boolean started = false;
    for ( int i = 0; i < colIdxs.length; i++ ) {
      if ( started )
        ret.append(", ");
      ret.append(valsList.get(colIdxs[i]));
      started = true;
    }
    ret.append(")");
    return ret.toString();
  }


  public SelectSPARQLTreeNode(int id, SQLGenContext ctx,
                              int slotNum,
                              SparqlSelectDescriptor selDesc,
                              SparqlSourceDescriptor sourceDesc,
                              SparqlSolnModDesc solnMod, boolean rdfTermsOnly,
                              boolean plusRDFTerms) {
    super(id, ctx, slotNum);

    this.selDesc = selDesc;
    this.sourceDesc = sourceDesc;
    this.solnMod = solnMod;
    // solnMod must be non-null, since it receives the context right away.
    this.solnMod.setSQLGenCtx(ctx);
    this.rdfTermsOnly = rdfTermsOnly;
    this.plusRDFTerms = plusRDFTerms;
    finalCols = new String[8];
    finalCols[0] = "";
    finalCols[1] = "$RDFVID";
    finalCols[2] = "$_PREFIX";
    finalCols[3] = "$_SUFFIX";
    finalCols[4] = "$RDFVTYP";
    finalCols[5] = "$RDFCLOB";
    finalCols[6] = "$RDFLTYP";
    finalCols[7] = "$RDFLANG";

    orderByExists = false;
    distinctExists = false;    //default settings
    limitExists = false;
    offsetExists = false;
    rowNumProjected = false;
    noCLOBCols = false;
  }

  
  /**
   * True when any child reports an empty BGP; false with no children.
   */
  public boolean containsEmptyBGP() {
    for ( int i = 0; i < getNumChildren(); i++ ) {
      if ( (getChild(i).containsEmptyBGP()) )
        return true;
    }
    return false;
  }


  public void addUserHint(String userHint) {
    // Only the first child gets the hint; with no children it is dropped.
    if ( getNumChildren() > 0 )
      getChild(0).addUserHint(userHint);      
  }

  
  /**
   * This node adds no join hint of its own.
   */
  public String getJoinHint(String sid, String oid) {
    return "";
  }


  public void pushBGP(SPARQLBGP bgp, String joinHint) {
    SPARQLTreeNode child = null;    
    for ( int i = 0; i < getNumChildren(); i++ ) {
      child = getChild(i);
      // Each child that needs the BGP gets its own shallow clone rather than one shared object.
      if ( child.needsParentBGPPushDown() )
        child.pushBGP(bgp.shallowClone(), joinHint);      
    }
  }

  public boolean needsParentBGPPushDown() {
    boolean ret = false;
    for ( int i = 0; i < getNumChildren(); i++ ) {
      if ( getChild(i).needsParentBGPPushDown() ) {
        ret = true;
        break;
      }
    }
    return ret;
  }

  public void setIsGraphQuery(boolean isGraph) {
    this.graphQuery = isGraph;
  }

  public void setActiveGraph(ASTTripleAtom atom) {
    this.activeGraph = atom;
  }

  public String toSQL() throws RDFException {
    StringBuffer ret = new StringBuffer("");
    String query = "";
    Set<String> outerVars = null;
    Set<String> allVars = this.getCumulativeVars();
    // Order conditions are cleaned up against all variables bound below this node before any flag
    // or wrapper reads them.
    solnMod.cleanupOrderConds(allVars, ctx.funcTypeMap);

    if ( this.getNumChildren() == 1 ) {
      // Projection vectors and flags must exist before the pushdown and the wrappers below read
      // topProjVars and the exists flags.
      buildVarProjVectors();
      setQueryFlags();
      SPARQLTreeNode child = this.getChild(0);
      Set<String> utilSet = new HashSet<String>();
      Set<String> projVars = new HashSet<String>();
      utilSet.addAll(topProjVars);
      utilSet.addAll(solnMod.getVars());
      // Only requested variables (top-projected or used by solution modifiers) that also appear in
      // filters go into the child; the rest are joined at the outer level.
      extractVarsToPush(utilSet, projVars);
      child.addProjectVars(projVars);

      boolean applyLimit = false;
      int limit = -1;
      int offset = -1;

      // The limit is pushed down only when no DISTINCT or ORDER BY can drop or reorder rows
      // afterwards. The child then returns limit plus offset rows: LIMIT 10 OFFSET 5 gives it 15,
      // and the outer SEM$ROWNUM > 5 keeps rows 6 to 15.
      if ( (limitExists) &&
           (!distinctExists) &&
           (!orderByExists) ) {
        
        limit = solnMod.getLimit();
        offset = solnMod.getOffset();
        if ( limit >= 0 && offset >= 0 )
          limit += offset;
        child.setLimit(limit);
        applyLimit = true;
      }

      String query1 = child.toSQL();
      Set<String> definiteBoundVars = child.getDefiniteBoundVars();
      
      // Ordering, an offset or a limit that was not pushed down all need numbered rows, which this
      // wrapper supplies as SEM$ROWNUM; it may also add order variables to projVars.
      if ( (orderByExists) || (offsetExists) ||
           ( (limitExists) && (!applyLimit) ) ) {
        query1 = wrapForSPARQLOrderBy(query1, projVars, definiteBoundVars, allVars);
        rowNumProjected = true;
      }

      // noCLOBCols must be set before wrapping, since buildWrapperSelect reads it.
      if ( distinctExists ) {
        noCLOBCols = true;
        query1 = wrapForSPARQLDistinct(query1, projVars);
      }
      
      // GROUP BY loses the order, so when DISTINCT follows ORDER BY and rows are cut by limit or
      // offset, the groups are re-sorted by their smallest SEM$ROWNUM and renumbered.
      if ( (orderByExists) && (distinctExists) && //re-sort the res
           ( (solnMod.hasLimit()) || (solnMod.hasOffset()) ) )
        query1 = wrapForReSort(query1, projVars);

      //Top projected vars that were not pushed down are joined in
      //at the outer level.
      utilSet = topProjVars;
      // projVars here may already include order variables added by the order-by wrapper, which
      // then stay out of outerVars.
      outerVars = new HashSet<String>();
      for ( String var : utilSet ) {
        if ( (allVars.contains(var)) &&
             (!projVars.contains(var)) )
          outerVars.add(var);
      }

      HashMap<String, List<String>> clobComps = new HashMap<String, List<String>>();
      Map<String, String> valJoinHints = new HashMap<String, String>();
      String[] outerFromHint = new String[1];
      String[] outerWhereHint = new String[1];
      // The child fills clobComps with per-variable column expressions, the one-element arrays
      // with FROM and WHERE fragments, and valJoinHints with the hints merged into the SELECT
      // hint.
      child.genOuterSelectComponents(outerVars, definiteBoundVars,
                                     clobComps, outerFromHint, outerWhereHint,
                                     valJoinHints);
      String hint = buildFinalValueJoinHint(valJoinHints.values());
      ret.append("SELECT ").append(hint).append(" ");
      ret.append(buildFinalSelect(projVars, outerVars, clobComps)).append("\n");
      ret.append("FROM (").append(query1).append(") R")
        .append(outerFromHint[0]).append("\n");
      // (1=1) gives a valid WHERE clause for the child's fragment and the row-number predicates
      // that follow.
      ret.append("WHERE (1=1) ").append(outerWhereHint[0]);
      
      // SEM$ROWNUM counts rows before this filter, while ROWNUM counts rows that pass it; with
      // OFFSET 5 LIMIT 10 and no pushdown, this yields source rows 6 to 15.
      if ( (limitExists) || (offsetExists) ) {       
        limit = solnMod.getLimit();
        offset = solnMod.getOffset();
        if ( offset >= 0 )
          ret.append(" AND R.SEM$ROWNUM > ").append(offset);
        // A pushed-down limit already holds in the child, so only the offset is applied here.
        if ( (limit >= 0) && (!applyLimit) )
          ret.append(" AND ROWNUM <= ").append(limit);
      }
    } else if ( getNumChildren() == 0 ) {
      // With no child, the query returns one row holding NULL.
      ret.append("SELECT NULL FROM DUAL");
    } else {
      throw new RDFException("Syntax Tree Error: ASTSelectQuery with more than one child");
    }
    
    return ret.toString();
  }

  private void setQueryFlags() {

    // Flags are only switched on here and never reset after construction.
    if ( selDesc.getSelectModifier() == 1 )
      distinctExists = true;

    if ( solnMod.solnModExists() ) {
      if ( !solnMod.getOrderConds().isEmpty() )
        orderByExists = true;
      if ( solnMod.hasLimit() )
        limitExists = true;
      if ( solnMod.hasOffset() )
        offsetExists = true;
    }
  }

  private void extractVarsToPush(Set<String> topVars, Set<String> pushVars) {
    Set<String> allVars = this.getCumulativeVars();
    // With no variables bound below, nothing is pushed.
    if ( allVars.size() > 0 ) {
      Set<String> filterVars = new HashSet<String>();
      filterVars.addAll(this.getCumulativeFilterVars());
      for ( String var : allVars ) {
        if ( (topVars.contains(var)) &&
             (filterVars.contains(var)) )
          pushVars.add(var);
      }
    }
  }      

  /**
   * Each projection id encodes a select-list position (idx / numCompsPerVar) and a component (idx
   * % numCompsPerVar). With 8 components, id 20 marks component 4 of the third variable and adds
   * it to topProjVars, while id 17 marks only its ID component 1, which alone doesn't.
   */
  private void buildVarProjVectors() {
    int numCompsPerVar = 8;
    int bitPos = 1;
    // With added RDF terms, a ninth component stands for the composed term; in terms-only mode
    // each variable has just an ID component 0 and a term component 1.
    if ( plusRDFTerms )
      numCompsPerVar = 9;
    else  if ( rdfTermsOnly ) {
      numCompsPerVar = 2;
      bitPos = 0;
    }
    int numSelVars = selDesc.getSelectList().size();
    int projWidth = numCompsPerVar*numSelVars;
    this.varProjVectors = new int[numSelVars][numCompsPerVar];
    this.topProjVars = new HashSet<String>();
    

    int idx = -1;
    for ( int i = 0; i < numSelVars; i++ ) {
      for ( int j = 0; j < numCompsPerVar; j++ ) {
        varProjVectors[i][j] = 0;
      }
    }

    for ( int i = 0; i < ctx.pIDs.length; i++ ) {
      idx = ctx.pIDs[i];
      // Ids past the end of the select list are ignored.
      if ( idx < projWidth ) {
        varProjVectors[idx/numCompsPerVar][idx%numCompsPerVar] = 1;
        if ( idx%numCompsPerVar != bitPos )
          topProjVars.add(selDesc.getSelectList().get(idx/numCompsPerVar));
      }
    }
  }    
  
  private String buildFinalSelect(Set<String> projVars, Set<String> needsJoinVarSet,
                           Map<String, List<String>> vals) {
    StringBuffer ret = new StringBuffer("");
    boolean started = false;
    Set<String> allVars = getCumulativeVars();
    List<String> selVars = selDesc.getSelectList();
    int[] vec;
    boolean makeRDFT;
    boolean rdfOnly = this.rdfTermsOnly;
    // Index of the RDF-term component in a projection vector: 8 with added terms, 1 in terms-only
    // mode.
    int bitPos = 8;
    if ( rdfOnly )
      bitPos = 1;
    int idx;
    String varName;

    for ( int i = 0; i < selVars.size(); i++ ) {
      makeRDFT = false;
      varName = selVars.get(i);
      if ( started )
        ret.append(",\n");
      // A select variable bound nowhere below gets all-NULL columns.
      if ( !allVars.contains(varName) ) {
        ret.append(buildNullSelectForVar(varName, rdfOnly));
      } else {
        // Variables requested only for their ID get just $RDFVID.
        if ( topProjVars.contains(varName) ) {
          vec = varProjVectors[i];
          ret.append(buildTopSelectForVar("R", varName, vals, needsJoinVarSet, rdfOnly, vec));
          if ( (rdfTermsOnly) || (plusRDFTerms) ) {
            if ( vec[bitPos] > 0 )
              makeRDFT = true;
          }
        } else {
          ret.append(buildTopSelectForVar("R", varName, vals, needsJoinVarSet, rdfOnly, ID_ONLY_VEC));
        }
      }      
      // In either RDF-term mode every variable gets one term column, composed only if its term
      // component was requested and NULL otherwise, so the column count per variable stays fixed.
      if ( (plusRDFTerms) || (rdfTermsOnly) ) {
        ret.append(",\n");
        if ( makeRDFT ) 
          ret.append(buildRDFTForVar("R", varName, vals, projVars));
        else
          ret.append(buildNullRDFTForVar(varName));
      }
      started = true;
    }

    // The list always ends with SEM$ROWNUM, taken from the order wrapper if it numbered rows,
    // otherwise a fresh ROWNUM.
    String olit = "ROWNUM";
    if ( rowNumProjected )
      olit = "R.SEM$ROWNUM";
    if ( started )
      ret.append(",\n");
    ret.append(olit).append(" AS SEM$ROWNUM");
    
    return ret.toString();
  }  
  
  // Constructs a select string for all cumulative variables, either as
  // plain ID references or as the full set of columns for the variable.
  private String buildValJoinSelect(Set<String> projVars,
                             Set<String> needsJoinVarSet,
                             Map<String, List<String>> vals,
                             String orderedLit) {
    StringBuffer ret = new StringBuffer("");
    Set<String> allVars = getCumulativeVars();
    boolean started = false;

    int[] vec;
    // Projected or joined variables carry all columns, or all but $RDFCLOB once noCLOBCols is set;
    // other variables carry only $RDFVID.
    for ( String var : allVars ) {
      if ( started )
        ret.append(",\n");
      if ( (projVars.contains(var)) ||
           (needsJoinVarSet.contains(var)) ) {
        if ( noCLOBCols )
          vec = ALL_BUT_CLOB_VEC;
        else
          vec = ALL_COLUMN_VEC;
        ret.append(buildTopSelectForVar("R", var, vals, needsJoinVarSet, false,vec));
      } else {
        ret.append("R.").append(var).append(finalCols[1]).append(" AS ").
          append(var).append(finalCols[1]);
      }
      started = true;
    }
    if ( orderedLit != null ) {
      if ( started )
        ret.append(",\n");
      ret.append(orderedLit).append(" AS SEM$ROWNUM");
      started = true;
    }
    // An empty variable set yields NULL so the SELECT list stays valid.
    if ( ret.length() == 0 )
      ret.append("NULL");
    return ret.toString();
  }

//Produces a SELECT fragment for a var using a prepared map of
//columns/expressions or references to the underlying query (fromStr).
//This maps <var>$col -> <entry in list>; the list contains a string/sql
//component at each col position. It projects the used cols from the map;
//projected cols that are not used are mapped to NULL.
private String buildTopSelectForVar(String fromStr, String var,
                                    Map<String, List<String>> colMap,
                                      Set<String> joinMap,
                                      boolean rdfOnly, int[] cols) {
  StringBuffer ret = new StringBuffer("");
  // Columns 0 to 7 are emitted normally; in terms-only mode only column 1, $RDFVID, is emitted,
  // whatever cols holds.
  int start = 0, end = 8;
  if ( rdfOnly ) {
    start = 1;
    end = 2;
  }

  // Variables joined at the outer level take their expressions from colMap, whose list is indexed
  // like finalCols; the others read fromStr's columns.
  if ( joinMap.contains(var) ) {
    List<String> vals = colMap.get(var);
    for ( int i = start; i < end; i++ ) {
      if ( (rdfOnly ) || (cols[i] > 0) )
        GenerateQuery.appendToList(ret, vals.get(i) + " AS " + var + finalCols[i], ", ", "");
      else
        GenerateQuery.appendToList(ret, "NULL AS " + var + finalCols[i], ", ", "");
    }
  } else {
    for ( int i = start; i < end; i++ ) {
      if ( (!rdfOnly) && (cols[i] <= 0) ) {
        GenerateQuery.appendToList(ret, "NULL AS " + var + finalCols[i], ", ", "");
      } else {
        // Once noCLOBCols is set, $RDFCLOB is not carried through grouped rows, so the child's
        // subquery for that variable fetches it.
        if ((i == 5) && (noCLOBCols)) {
          String text = this.getChild(0).buildSubQForCLOB(var);
          GenerateQuery.appendToList(ret, text + " AS " + var + finalCols[i], ", ", "");
        } else
          GenerateQuery.appendToList(ret, fromStr + "." + var + finalCols[i] + " AS " + var + finalCols[i],
                     ", ", "");
      }
    }
  }

  return ret.toString();
}

private String buildRDFTForVar(String fromStr, String var,
                             Map<String, List<String>> colMap,
                               Set<String> joinVars) {
  StringBuffer ret = new StringBuffer("");
  // Pushed variables build from R's columns the same eight-entry list that colMap holds for outer
  // variables, and buildFuncCall then picks from it through RDFT_COLS.
  if ( joinVars.contains(var) ) {
    List<String> parg = new ArrayList<String>(8);
    parg.add(fromStr + "." + var);
    parg.add(fromStr + "." + var + finalCols[1]);
    parg.add(fromStr + "." + var + finalCols[2]);
    parg.add(fromStr + "." + var + finalCols[3]);
    parg.add(fromStr + "." + var + finalCols[4]);
    if ( noCLOBCols ) {
      parg.add(this.getChild(0).buildSubQForCLOB(var));
    } else {
      parg.add(fromStr + "." + var + finalCols[5]);
    }
    parg.add(fromStr + "." + var + finalCols[6]);
    parg.add(fromStr + "." + var + finalCols[7]);
    
    ret.append(buildFuncCall(RDFT_FUNC, RDFT_COLS, parg));
  } else {
    List<String> parg = colMap.get(var);
    ret.append(buildFuncCall(RDFT_FUNC, RDFT_COLS, parg));
  }

  ret.append(" AS "+var + RDFT_SUFFIX);
  return ret.toString();
}

private String buildNullSelectForVar(String var, boolean rdfOnly) {
  StringBuffer ret = new StringBuffer("");

  // Uses the same column range as buildTopSelectForVar, so NULL selects and real selects line up.
  int start = 0, end = 8;
  if ( rdfOnly ) {
    start = 1;
    end = 2;
  }
  for ( int i = start; i < end; i++ ) {
    GenerateQuery.appendToList(ret, "NULL AS " + var + finalCols[i], ", ", "");
  }
  
  return ret.toString();
}

private String buildNullRDFTForVar(String var) {
  return "NULL AS " + var + RDFT_SUFFIX;
}

  private String buildWrapperSelect(Set<String> minCols, Set<String> maxCols,
                                   String orderedLit, Set<String> nullCols) {
    StringBuffer ret = new StringBuffer("");
    String pre = "", post = "";

    // A non-null minCols switches to aggregation: every column except the grouped ID of minCols
    // variables, the row number included, is wrapped in MIN.
    if ( minCols != null ) {
      pre = "MIN(";
      post = ")";
    }
    
    Set<String> rVars = this.getCumulativeVars();
    // maxCols must not be null, since it is read for every variable.
    int limit = 8;
    for ( String var : rVars ) {
      if ( (minCols != null) && (minCols.contains(var)) ) {
        GenerateQuery.appendToList(ret, "R." + var + varProjColumns[0] + " AS " + var + varProjColumns[0],
                     ", " , "");
      } else {
        GenerateQuery.appendToList(ret, pre + "R." + var + varProjColumns[0] + post + " AS " + var +
                     varProjColumns[0],
                     ", " , "");
      }

      // Variables in maxCols also carry columns 1 to 7 of varProjColumns; with noCLOBCols the loop
      // stops at 6.
      if ( maxCols.contains(var) ) {
        if ( this.noCLOBCols )
          limit = 7;
        for ( int j = 1; j < limit; j++ ) {
          GenerateQuery.appendToList(ret, pre + "R." + var + varProjColumns[j] + post +
                       " AS " + var + varProjColumns[j], ", " , "");
        }
      }
    }

    // Extra variables get only a NULL ID column, so they can be grouped on.
    if ( nullCols != null ) {
      for ( String var : nullCols )
      GenerateQuery.appendToList(ret, "NULL AS " + var + varProjColumns[0], ", " , "");
    }

    if ( orderedLit != null )
      GenerateQuery.appendToList(ret, pre + orderedLit + post + " AS SEM$ROWNUM",
                   ", " , "");

    if ( ret.length() == 0 )
      ret.append("NULL");

    return ret.toString();
  }
  
  private String wrapForReSort(String query, Set<String> projVars) {
    StringBuffer ret = new StringBuffer("");

    // The inner select orders by the existing SEM$ROWNUM and the outer one assigns consecutive
    // ROWNUMs over that order, so the offset and limit filters in toSQL count from one again.
    String orderedLit = "ROWNUM";    
    String topSel = buildWrapperSelect(null, projVars, orderedLit, null);
    String bottomSel = buildWrapperSelect(null, projVars, null, null);

    ret.append("SELECT ").append(topSel).append("\n");
    ret.append("FROM (\n");
    ret.append("SELECT ").append(bottomSel).append("\n");
    ret.append("FROM (").append(query).append(") R\n");
    ret.append("ORDER BY R.SEM$ROWNUM) R");
    return ret.toString();
  }

  private String wrapForSPARQLDistinct(String query, Set<String> projVars) {

    StringBuffer ret = new StringBuffer("");
    Set<String> reqVars = new HashSet<String>();
    // Grouping spans every select-list variable's ID column; the other columns of projected
    // variables and SEM$ROWNUM become MIN per group, so each distinct row keeps its earliest row
    // number.
    reqVars.addAll(selDesc.getSelectList());
    Set<String> allVars = this.getCumulativeVars();
    String olit = null;

    //select-list vars that are not cumulative vars are projected as NULL
    Set<String> nonCumVars = new HashSet<String>();
    for ( String var : reqVars ) {
      if ( !allVars.contains(var) )
        nonCumVars.add(var);
    }    

    if ( rowNumProjected )
      olit = "R.SEM$ROWNUM";
    StringBuffer nonCumPart = new StringBuffer("");
    // Select-list variables bound nowhere below first get NULL ID columns in an extra layer, so
    // the GROUP BY can name them.
    if ( !nonCumVars.isEmpty() ) {
      nonCumPart.append("SELECT ");
      nonCumPart.append(buildWrapperSelect(null, projVars, olit, nonCumVars)).append("\n");
      nonCumPart.append("FROM (").append(query).append(") R");      
    } else {
      nonCumPart.append(query);
    }
    

    String topSel = "SELECT " + buildWrapperSelect(reqVars, projVars, olit, null);
    StringBuffer groupBy = new StringBuffer("GROUP BY ");
    for ( String var : reqVars ) {
      GenerateQuery.appendToList(groupBy, "R." + var + varProjColumns[0], ", ", "GROUP BY ");
    }
    String fromClause = "FROM (" + nonCumPart.toString() + ") R";

    ret.append(topSel).append("\n").append(fromClause).append("\n").append(groupBy);
    

    return ret.toString();
  }
  
  private String wrapForSPARQLOrderBy(String query, Set<String> projVars,
                                 Set<String> definiteBoundVars, Set<String> allVars) throws
    RDFException {

    StringBuffer ret = new StringBuffer("");
    Set<String> orderBySet = solnMod.getVars();
    // reqVars is the caller's projVars set itself, so adding order variables below also changes
    // projVars in toSQL.
    Set<String> reqVars = projVars;
    // With ORDER BY, all top-projected variables join the set returned by solnMod, so any that
    // were not pushed get joined in at this level.
    if ( orderByExists )
      orderBySet.addAll(topProjVars);

    Set<String> outerOrderSet = new HashSet<String>();
    // Order variables bound below but not pushed need their values joined in at this level.
    for ( String var : orderBySet ) {
      if ( (!reqVars.contains(var)) && (allVars.contains(var)) )
        outerOrderSet.add(var);
    }    

    HashMap<String, List<String>> clobComps = new HashMap<String, List<String>>();
    Map<String, String> valJoinHints = new HashMap<String, String>();
    String[] outerFromHint = new String[1];
    String[] outerWhereHint = new String[1];
    getChild(0).genOuterSelectComponents(outerOrderSet, definiteBoundVars,
                                   clobComps, outerFromHint, outerWhereHint, valJoinHints);
    String hint = buildFinalValueJoinHint(valJoinHints.values());
    

    //map the projected vars to their columns for the ORDER BY
    for ( String rVar : reqVars )
      valJoinHints.put(rVar, "R." + rVar);
    String outerOrderBy = buildSPARQLOrderBy(valJoinHints);

    //The inner level projects the values needed for ordering and is
    //ordered by the SPARQL OrderCond; the top level assigns ROWNUMs.
    String thirdSel = buildValJoinSelect(reqVars, outerOrderSet, clobComps, null);
    reqVars.addAll(outerOrderSet);
    String topSel = buildWrapperSelect(null, reqVars, "ROWNUM", null);
   
    ret.append("SELECT ").append(hint).append(" ").append(topSel).append("\n");
    ret.append("FROM (\n");
    // Without ORDER BY (only an offset or an unpushed limit) the child's rows are numbered as they
    // come, with no join layer.
    if ( orderByExists ) {
      ret.append("SELECT ").append(thirdSel).append("\n");
      ret.append("FROM (\n");
    }
    ret.append(query).append("\n) R\n");

    if ( orderByExists ) {
      ret.append(outerFromHint[0]).append("\n");
      ret.append("WHERE (1=1) ").append(outerWhereHint[0]).append("\n");
      
      ret.append(outerOrderBy).append("\n) R\n");
    }
    ret.append("WHERE (1=1)");

    return ret.toString();

 
  }

private String buildSPARQLOrderBy(Map<String, String> varMap) throws
  RDFException {
  // Yields an empty string with no order conditions, otherwise " ORDER BY " and each condition's
  // SQL, comma-separated.
  StringBuffer ret = new StringBuffer("");
  List<OrderCond> orderConds = solnMod.getOrderConds();
  String str = null;
  for ( OrderCond cond : orderConds ) {
    str = cond.toSQL(varMap, ctx.funcTypeMap, ctx.funcHandMap);
    GenerateQuery.appendToList(ret, str, ",\n", "");
  }
  if ( ret.length() > 0 )
    ret.insert(0, " ORDER BY ");

  return ret.toString();
  }
  
}
