package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL builder of the translator. An instance collects the parts of one SELECT statement (WITH
 * entries, select list, FROM list, WHERE conditions, hint) and renders it with buildSQLQuery().
 * On top of that it builds
 * <ul>
 * <li>the SQL of the triples of a set of models (resolveModels),</li>
 * <li>the joins of the "(s p o) (s p o)" pattern syntax: one link table alias T<i>i</i> a
 * triple (buildJoin_LINK) and one value table alias V<i>j</i> a projected variable
 * (buildJoin_VALUE), with the HINT0 hint of the translator options (buildHint),</li>
 * <li>the SQL of curly brace and full SPARQL queries (buildSQLfromSPARQL), by running the query
 * optimizers on the parse tree and turning it into a tree of SPARQLTreeNode objects.</li>
 * </ul>
 */
public class GenerateQuery {

  /**
   * Hint that every final value join carries, so that the optimizer keeps the inner query
   * blocks unmerged.
   */
  public static final String defaultQHint = " NO_MERGE";

  /**
   * Every branch of BASIC_TRIPLES must give these five columns in this order so that UNION ALL and
   * the G_ID filter line up.
   */
  private static final String LINK_TAB_COLS =
    "START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID, G_ID";

  /* columns of the link table for the subject, predicate and object of a triple */
  private static final String[] LINK_COLS = {"START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID"};

  /* the 8 columns of a projected variable: suffix and value table column */
  private static final String[][] VALUE_COLS = {
    {"", "VALUE_NAME"},
    {"$RDFVID", "VALUE_ID"},
    {"$_PREFIX", "VNAME_PREFIX"},
    {"$_SUFFIX", "VNAME_SUFFIX"},
    {"$RDFVTYP", "VALUE_TYPE"},
    {"$RDFCLOB", "LONG_VALUE"},
    {"$RDFLTYP", "LITERAL_TYPE"},
    {"$RDFLANG", "LANGUAGE_TYPE"}};

  /**
   * The hint body ends at the first "}", so it cannot contain one. Matching is case-insensitive.
   */
  private static final Pattern HINT0_PATTERN =
    Pattern.compile("HINT0\\s*=\\s*\\{([^}]*)\\}", Pattern.CASE_INSENSITIVE);
  /**
   * The alias list ends at the first ")".
   */
  private static final Pattern LEADING_PATTERN =
    Pattern.compile("LEADING\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);
  /**
   * Example: "?x1" gives group 1 "x1".
   */
  private static final Pattern VAR_PATTERN = Pattern.compile("\\?([A-Za-z0-9_]+)");

  boolean distinct = false;     // SELECT DISTINCT
  boolean hint0present = false; // the translator options hold a HINT0={...} hint

  private boolean m_bLog;              // log the statements built
  private TranslateEngine te;          // the translator this builder works for (may be null)
  private String hint0 = null;         // content of HINT0={...}
  private String sqlHint = "";         // optimizer hint of the statement
  /**
   * Insertion order is kept, so a WITH entry is rendered after the entries it may refer to.
   * Re-adding a name replaces its SQL in place.
   */
  private Map<String, String> withMap = new LinkedHashMap<String, String>();
  private List<String> selectList = new ArrayList<String>();
  private List<String> fromList = new ArrayList<String>();
  private List<String> whereList = new ArrayList<String>();
  private int nodeCount = 0;           // numbers the BGPs of the SPARQL tree
  /**
   * Set by buildSQLfromSPARQL and filled by buildNode; null means VPD triples are not tracked.
   */
  private List<Integer> vpdTriples;    // [out] of buildSQLfromSPARQL: the triples VPD added

  /**
   * A builder for a statement that no translator runs (inference rules, sub queries).
   */
  GenerateQuery() {
    this(false, null);
  }

  /**
   * @param log  true to log the statements built
   * @param te   the translator the builder works for
   */
  GenerateQuery(boolean log, TranslateEngine te) {
    this.m_bLog = log;
    this.te = te;
  }

  static void log(String str) {
    // Each message starts on a new line; no newline is added after it.
    System.out.print("\n");
    System.out.print(str);
  }

  /**
   * Appends item to the list in buf: the separator goes in front of every item but the first
   * one after start, the text the list began with ("" for a list of its own).
   */
  static void appendToList(StringBuffer buf, String item, String separator, String start) {
    // Compares lengths only. buildSQLQuery passes "WITH " for a buffer that does not start with
    // it; this works because every entry "name AS (...)" is longer than 5 characters.
    if (buf.length() > start.length())
      buf.append(separator);
    buf.append(item);
  }

  void addSelect(String item) {
    selectList.add(item);
  }

  void addFrom(String item) {
    fromList.add(item);
  }

  void addWhere(String condition) {
    whereList.add(condition);
  }

  /**
   * Adds a WITH entry: name AS (sql).
   */
  void addWithMap(String name, String sql) {
    withMap.put(name, sql);
  }

  String buildSQLQuery() {
    return buildSQLQuery(false);
  }

  /**
   * Renders the statement.
   *
   * @param withHint true to put the optimizer hint of the statement after SELECT
   */
  String buildSQLQuery(boolean withHint) {
    StringBuffer sql = new StringBuffer();
    StringBuffer with = new StringBuffer();
    for (Map.Entry<String, String> e : withMap.entrySet())
      appendToList(with, e.getKey() + " AS (" + e.getValue() + ")", ",\n", "WITH ");
    if (with.length() > 0)
      sql.append("WITH ").append(with).append("\n");

    sql.append("SELECT ");
    if (withHint && sqlHint.length() > 0)
      sql.append("/*+").append(sqlHint).append(" */ ");
    if (distinct)
      sql.append("DISTINCT ");
    StringBuffer sel = new StringBuffer();
    for (String s : selectList)
      appendToList(sel, s, ", ", "");
    // An empty list renders "SELECT NULL ... FROM DUAL", which is still valid SQL.
    sql.append(sel.length() > 0 ? sel.toString() : "NULL");

    StringBuffer from = new StringBuffer();
    for (String f : fromList)
      appendToList(from, f, ", ", "");
    sql.append("\nFROM ").append(from.length() > 0 ? from.toString() : "DUAL");

    StringBuffer where = new StringBuffer();
    for (String w : whereList)
      appendToList(where, w, " AND ", "");
    // No WHERE clause at all when there are no conditions.
    if (where.length() > 0)
      sql.append("\nWHERE ").append(where);

    if (m_bLog)
      log("SQL: " + sql + "\n");
    return sql.toString();
  }

  // ------------------------------------------------------------------ models

  /**
   * SQL of the triples of the models, as the inference engine reads them: columns
   * START_NODE_ID, P_VALUE_ID, CANON_END_NODE_ID, END_NODE_ID.
   *
   * @param models      model names
   * @param rulesIndexes comma separated names of rules indexes whose inferred triples are read
   *                    too, or null
   * @param status      status the rules indexes must have
   */
  String resolveModels(String[] models, String rulesIndexes, String status)
    throws SQLException, RDFException {
    // The server-side default connection: this method runs inside the database session.
    Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    StringBuffer sql = new StringBuffer();
    String ids = modelIds(conn, models);
    // With no model ids, the SQL starts directly with the rules index parts, or is "" when there
    // are none.
    if (ids.length() > 0)
      sql.append("SELECT start_node_id, p_value_id, canon_end_node_id, end_node_id\n")
         .append("FROM MDSYS.RDF_LINK$ WHERE model_id IN (").append(ids).append(")");
    if (rulesIndexes != null) {
      String[] names = rulesIndexes.split(",");
      PreparedStatement ps = conn.prepareStatement(
        "SELECT table_name FROM MDSYS.RDF_RULES_INDEX_INFO$ WHERE index_name = ? AND status = ?");
      try {
        for (String name : names) {
          // Empty names (from ",," or a trailing comma) are skipped.
          if (name.trim().length() == 0)
            continue;
          // Index names are upper-cased; status is compared as given.
          ps.setString(1, name.trim().toUpperCase());
          ps.setString(2, status);
          ResultSet rs = ps.executeQuery();
          try {
            if (!rs.next())
              throw new RDFException("Rules index " + name.trim() + " does not exist or is not " + status);
            // UNION ALL goes only between parts, never in front of the first one.
            if (sql.length() > 0)
              sql.append("\nUNION ALL\n");
            // Inferred triples have one object column, so canon_end_node_id fills end_node_id too.
            sql.append("SELECT start_node_id, p_value_id, canon_end_node_id, canon_end_node_id end_node_id\n")
               .append("FROM MDSYS.").append(rs.getString(1));
          } finally {
            rs.close();
          }
        }
      } finally {
        ps.close();
      }
    }
    return sql.toString();
  }

  /**
   * SQL of the triples the translator queries (the BASIC_TRIPLES of the generated SQL): the
   * triples of the models and of the graphs of the models, columns START_NODE_ID, P_VALUE_ID,
   * CANON_END_NODE_ID, END_NODE_ID, G_ID.
   *
   * @param models            model names
   * @param mapped_prop       table of canonical (owl:sameAs) ids, used with OPT_SAMEAS=T only
   * @param mapped_class      unused by this translator (customized RDF terms)
   * @param mapped_class_prop unused by this translator (customized RDF terms)
   * @param srcTabName        a table or view of triples to read instead of the models, or null
   * @param gmodels           ids of further models to read, or null
   * @param grulebases        ids of rules indexes whose inferred triples are read too, or null
   * @param contextIDs        ids of the graphs the triples are limited to, or null
   * @param countexts         unused by this translator (semantic contexts)
   * @param flag              behavior flags of the translator
   */
  String resolveModels(String[] models, String mapped_prop, long mapped_class,
                       String mapped_class_prop, String srcTabName, long[] gmodels,
                       long[] grulebases, long[] contextIDs, String[] countexts, int flag)
    throws SQLException, RDFException {
    StringBuffer sql = new StringBuffer();
    // A source table replaces models, gmodels and rules indexes, but contextIDs still apply. It
    // must have the five LINK_TAB_COLS columns.
    if (srcTabName != null && srcTabName.trim().length() > 0) {
      sql.append("SELECT ").append(LINK_TAB_COLS).append(" FROM ").append(srcTabName);
    } else {
      // Uses the translator's connection, so the builder must have been created with a
      // TranslateEngine.
      StringBuffer ids = new StringBuffer(modelIds(te.conn, models));
      if (gmodels != null)
        for (long id : gmodels)
          appendToList(ids, String.valueOf(id), ", ", "");
      // An empty list would render "IN ()", which is invalid SQL.
      if (ids.length() == 0)
        throw new RDFException("No models given for the query");
      sql.append("SELECT ").append(LINK_TAB_COLS)
         .append(" FROM MDSYS.RDF_LINK$ WHERE model_id IN (").append(ids).append(")");
      if (grulebases != null && grulebases.length > 0) {
        PreparedStatement ps = te.conn.prepareStatement(
          "SELECT table_name FROM MDSYS.RDF_RULES_INDEX_INFO$ WHERE index_id = ?");
        try {
          for (long id : grulebases) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            try {
              if (!rs.next())
                throw new RDFException("Rules index " + id + " does not exist");
              // g_id NULL puts inferred triples in no graph, so a contextIDs limit drops them.
              sql.append("\nUNION ALL\nSELECT start_node_id, p_value_id, canon_end_node_id, ")
                 .append("canon_end_node_id end_node_id, NULL g_id FROM MDSYS.").append(rs.getString(1));
            } finally {
              rs.close();
            }
          }
        } finally {
          ps.close();
        }
      }
    }
    if (contextIDs != null && contextIDs.length > 0) {
      StringBuffer ids = new StringBuffer();
      for (long id : contextIDs)
        appendToList(ids, String.valueOf(id), ", ", "");
      // Example: contextIDs {5, 7} wraps the SQL as "SELECT * FROM (...) WHERE G_ID IN (5, 7)".
      sql.insert(0, "SELECT * FROM (").append(") WHERE G_ID IN (").append(ids).append(")");
    }
    return sql.toString();
  }

  /* the model ids of the models, comma separated */
  private static String modelIds(Connection conn, String[] models) throws SQLException {
    StringBuffer ids = new StringBuffer();
    // Null gives ""; an empty array also gives "".
    if (models == null)
      return "";
    PreparedStatement ps = conn.prepareStatement(
      "SELECT model_id FROM MDSYS.RDF_MODEL$ WHERE model_name = ?");
    try {
      for (String m : models) {
        // Model names are upper-cased before the lookup; the first unknown model aborts the whole
        // call.
        ps.setString(1, m.toUpperCase());
        ResultSet rs = ps.executeQuery();
        try {
          if (!rs.next())
            throw new SQLException("Model " + m + " does not exist");
          appendToList(ids, rs.getString(1), ", ", "");
        } finally {
          rs.close();
        }
      }
    } finally {
      ps.close();
    }
    return ids.toString();
  }

  /**
   * SQL giving, as VALUE_ID, the container membership properties (rdf:_1, rdf:_2, ...) used as
   * predicates in the models.
   */
  static String selectCMP(String[] models) throws SQLException {
    Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
    String ids = modelIds(conn, models);
    // No model ids renders "IN (NULL)", which matches no row and keeps the SQL valid.
    return "SELECT DISTINCT v.value_id VALUE_ID\n" +
      "FROM MDSYS.RDF_VALUE$ v, MDSYS.RDF_LINK$ l\n" +
      "WHERE l.model_id IN (" + (ids.length() > 0 ? ids : "NULL") + ")\n" +
      "AND l.p_value_id = v.value_id AND v.value_type = 'UR'\n" +
      "AND v.vname_prefix = 'http://www.w3.org/1999/02/22-rdf-syntax-ns#'\n" +
      "AND REGEXP_LIKE(v.vname_suffix, '^_[0-9]+$')";
  }

  // ------------------------------------------------------------------ "(s p o)" pattern syntax

  /**
   * Joins one link table alias T<i>i</i> a triple pattern of the tree. The first occurrence of a
   * variable maps it to its column (object variables also get their exact object column); every
   * later occurrence, and every IRI or literal, adds a join condition.
   */
  void buildJoin_LINK(SQLGenContext ctx, ASTInput tree) throws RDFException {
    Vector triples = tree.getTriples();
    for (int i = 0; i < triples.size(); i++) {
      ASTTripleAtom[] triple = (ASTTripleAtom[]) triples.elementAt(i);
      // Numbering continues from ctx.nTriples, so a later call does not reuse aliases. Example:
      // nTriples 2 and three triples give T2, T3, T4.
      String alias = "T" + (ctx.nTriples + i);
      addFrom(ctx.srcTabName + " " + alias);
      for (int p = 0; p < 3; p++) {
        ASTTripleAtom atom = triple[p];
        String col = alias + "." + LINK_COLS[p];
        switch (atom.type) {
          case ASTTripleAtom.ATOM_TYPE_VAR:
            // Only the first occurrence of a variable binds it; its column is the one later
            // occurrences are joined to.
            String mapped = ctx.varMap.getMappingByName(atom.name);
            if (mapped == null) {
              ctx.varMap.addMapping(atom.name, col);
              // Joins use the canonical object id. The exact END_NODE_ID is kept for projection,
              // which buildJoin_VALUE prefers.
              if (p == 2)
                ctx.varMap.addExactMapping(atom.name, alias + ".END_NODE_ID");
            } else {
              // Example: ?x as subject of T0 and object of T1 gives T0.START_NODE_ID =
              // T1.CANON_END_NODE_ID.
              addWhere(mapped + " = " + col);
            }
            break;
          case ASTTripleAtom.ATOM_TYPE_URI:
            // An IRI or literal with no id compares to NULL, so the query returns no rows rather
            // than failing.
            addWhere(col + " = " + idOrNone(ctx.URImap.get(atom.name)));
            break;
          case ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC:
          case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN:
          case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG:
          case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED:
          case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED:
            addWhere(col + " = " + idOrNone(ctx.litMap.get(atom)));
            break;
          default:
            throw new RDFException("Internal Error: GenerateQuery.buildJoin_LINK() invalid atom type " + atom.type);
        }
      }
    }
    // Advanced only after the loop, because the aliases above are computed from the old value.
    ctx.nTriples += triples.size();
  }

  /* a value id, or an expression no value id equals */
  private static String idOrNone(String id) {
    return (id != null) ? id : "NULL";
  }

  /**
   * Projects the variables: for each column id (variable index * 8 + column, see
   * VariableSet.returnSignature) the column of the variable, joining one value table alias
   * V<i>j</i> for each variable that needs a value column. Null or no ids project all columns of
   * all variables.
   */
  void buildJoin_VALUE(SQLGenContext ctx, int[] columnIds) {
    VariableSet vars = ctx.varMap;
    // 8 columns per variable; column ids outside 0 .. ncols - 1 are ignored.
    int ncols = vars.size() * VALUE_COLS.length;
    boolean[] wanted = new boolean[ncols];
    if (columnIds == null || columnIds.length == 0) {
      java.util.Arrays.fill(wanted, true);
    } else {
      for (int id : columnIds)
        if (id >= 0 && id < ncols)
          wanted[id] = true;
    }
    for (int v = 0; v < vars.size(); v++) {
      String name = vars.getNameByIndex(v);
      // An object variable projects its exact END_NODE_ID, not the canonical id it is joined on.
      String idCol = (vars.getExactMappingByName(name) != null) ?
        vars.getExactMappingByName(name) : vars.getMappingByName(name);
      String valueAlias = null;
      for (int c = 0; c < VALUE_COLS.length; c++) {
        // Example: variable 2, column 4 (VALUE_TYPE) gives id 2 * 8 + 4 = 20.
        int id = v * VALUE_COLS.length + c;
        String col;
        // Unwanted columns are still selected as NULL, so each variable keeps 8 positions in the
        // select list.
        if (!wanted[id]) {
          col = "NULL";
        } else if (c == 1) {
          col = idCol;
        } else {
          // At most one RDF_VALUE$ join per variable, made only when a column other than VALUE_ID
          // is wanted.
          if (valueAlias == null) {
            valueAlias = "V" + v;
            addFrom("MDSYS.RDF_VALUE$ " + valueAlias);
            addWhere(valueAlias + ".VALUE_ID = " + idCol);
          }
          col = valueAlias + "." + VALUE_COLS[c][1];
        }
        // Column alias is the variable name plus suffix, e.g. X$RDFVTYP.
        addSelect(col + " " + name + VALUE_COLS[c][0]);
      }
    }
  }

  /**
   * Hint of the pattern syntax, from HINT0={...} in the translator options. The first call
   * (after == false) reads the hint; the second one (after the joins) turns it into the SQL hint,
   * with "?x" replaced by the link table alias that binds x.
   */
  void buildHint(SQLGenContext ctx, boolean after) {
    if (!after) {
      // Without a translator there are no options, so no hint.
      String options = (te != null) ? te.getOptions() : null;
      Matcher m = (options != null) ? HINT0_PATTERN.matcher(options) : null;
      hint0present = (m != null && m.find());
      hint0 = hint0present ? m.group(1).trim() : null;
      if (m_bLog && hint0present)
        log("HINT0 ==> " + hint0 + "\n");
      return;
    }
    // With no HINT0, the second call leaves sqlHint as it was.
    if (hint0 == null)
      return;
    Matcher m = VAR_PATTERN.matcher(hint0);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      // Example: with x bound to T0.START_NODE_ID, "LEADING(?x ?y)" becomes "LEADING(T0 ?y)" when
      // y is unbound.
      String col = ctx.varMap.getMappingByName(m.group(1).toUpperCase());
      String alias = (col != null) ? col.substring(0, col.indexOf('.')) : m.group(0);
      // quoteReplacement makes "$" or "\" in the alias literal text.
      m.appendReplacement(sb, Matcher.quoteReplacement(alias));
    }
    m.appendTail(sb);
    sqlHint = " " + sb.toString();
  }

  /**
   * With a LEADING(...) hint in HINT0, puts the link tables in the FROM list in the hint's order,
   * so that the statement reads in the order the hint joins.
   */
  void adjustWhereVec(SQLGenContext ctx) {
    // Reads sqlHint, so buildHint(ctx, true) must run first for the aliases to be substituted.
    Matcher m = LEADING_PATTERN.matcher(sqlHint);
    if (!m.find())
      return;
    List<String> ordered = new ArrayList<String>();
    // Aliases are split on spaces and commas. An alias not in the FROM list is skipped.
    for (String alias : m.group(1).trim().split("[\\s,]+")) {
      for (Iterator<String> it = fromList.iterator(); it.hasNext(); ) {
        String from = it.next();
        // The leading space keeps T1 from matching "... T11". The comparison is case-insensitive.
        if (from.toUpperCase().endsWith(" " + alias.toUpperCase())) {
          ordered.add(from);
          it.remove();
          break;
        }
      }
    }
    // Items the hint does not name keep their order after the named ones.
    ordered.addAll(fromList);
    fromList = ordered;
  }

  // ------------------------------------------------------------------ SPARQL syntax

  /**
   * Translates a curly brace or full SPARQL query to SQL.
   *
   * @param ctx          SQL generation context (URIs, literals and variables resolved)
   * @param root         the parse tree (Input node)
   * @param tripleCounts ids of the columns to project (variable index * 8 + column) for curly
   *                     brace queries
   * @param flag         behavior flags of the translator
   * @param flags        [out] flags[0] receives FLAG_UNION_QUERY, FLAG_ORDER_BY_QUERY,
   *                     FLAG_DISTICT_QUERY
   * @param vpdTriples   [out] receives, for each triple that the VPD policy added to the parse
   *                     tree before translation, the pair: number of its BGP (alias RBGPn),
   *                     index of the triple in that BGP (alias Tn)
   * @param vpdValue     [out] unused
   */
  String buildSQLfromSPARQL(SQLGenContext ctx, SimpleNode root, int[] tripleCounts, int flag,
                            int[] flags, List<Integer> vpdTriples, String[] vpdValue)
    throws RDFException, ParseException, TypeException, FilterException, SQLException {
    // Kept in a field so that the recursive buildNode calls can fill it.
    this.vpdTriples = vpdTriples;
    ctx.m_te = te;
    ctx.funcTypeMap = functionTypes();
    ctx.funcHandMap = functionHandlers(ctx);
    // BASIC_TRIPLES must have been added with addWithMap before this call. Default and named
    // graphs start as all triples, and all triples with a graph.
    String triples = withMap.get("BASIC_TRIPLES");
    ctx.basicTriples = triples;
    ctx.defaultGraph = triples;
    ctx.namedGraphs = "SELECT * FROM (" + triples + ") WHERE G_ID IS NOT NULL";

    // reshape the tree: adjoining triples blocks merged, filters scoped
    Node tree = new GGPReduceOptimizer().optimizeQuery(root);
    // Runs on the tree the reduce step returned.
    tree = new FilterScopeOptimizer(ctx.funcTypeMap).optimizeQuery(tree);

    SimpleNode query = (SimpleNode) tree.jjtGetChild(0);
    SPARQLTreeNode top;
    SimpleNode ggp;
    // Upper-cased here for the RDF_TERMS flags. Without a translator it is "".
    String options = (te != null) ? te.getOptions().toUpperCase() : "";
    if (query.id == sparqlParseTreeConstants.JJTFULLSPARQLQUERY) {
      ASTSelectQuery sel = null;
      for (int i = 0; i < query.jjtGetNumChildren(); i++)
        if (((SimpleNode) query.jjtGetChild(i)).id == sparqlParseTreeConstants.JJTSELECTQUERY)
          sel = (ASTSelectQuery) query.jjtGetChild(i);
      // The last SELECT child of the full query is used; its child 0 is the group graph pattern.
      ggp = (SimpleNode) sel.jjtGetChild(0);
      graphs(ctx, sel.sourceDesc, triples);
      boolean rdfTermsOnly = options.indexOf(TranslateEngine.RDF_TERMS_ONLY) >= 0;
      boolean plusRdfTerms = options.indexOf(TranslateEngine.PLUS_RDF_TERMS) >= 0;
      // The top node takes number 0 on a fresh builder, so the BGPs number from 1.
      top = new SelectSPARQLTreeNode(SPARQLTreeNode.JOIN_NODE, ctx, nodeCount++, sel.selDesc,
                                     sel.sourceDesc, sel.solnMod, rdfTermsOnly, plusRdfTerms);
      // 9 columns per variable with PLUS_RDF_TERMS, 2 with RDF_TERMS_ONLY, else 8. Example: 3
      // plain variables give ids 0 .. 23.
      ctx.pIDs = projectedColumns(sel.selDesc.getSelectList().size() *
                                  (plusRdfTerms ? 9 : rdfTermsOnly ? 2 : VALUE_COLS.length),
                                  tripleCounts, flag);
      if (sel.selDesc.getSelectModifier() == SparqlSelectDescriptor.DISTINCT)
        flags[0] |= TranslateEngine.FLAG_DISTICT_QUERY;
      if (!sel.solnMod.getOrderConds().isEmpty())
        flags[0] |= TranslateEngine.FLAG_ORDER_BY_QUERY;
    } else {
      ggp = (SimpleNode) query.jjtGetChild(0);
      ctx.pIDs = projectedColumns(ctx.varMap.size() * VALUE_COLS.length, tripleCounts, flag);
      top = new CurlyBraceSPARQLTreeNode(SPARQLTreeNode.JOIN_NODE, ctx, nodeCount++);
    }

    // unions lifted: the pattern is optimized as the root of a tree of its own, so that a union
    // it holds alone stays in place
    ASTInput patternRoot = new ASTInput(sparqlParseTreeConstants.JJTINPUT);
    patternRoot.jjtAddChild(ggp, 0);
    ggp.jjtSetParent(patternRoot);
    ggp = (SimpleNode) new UnionRewriteOptimizer().optimizeQuery(patternRoot).jjtGetChild(0);

    SPARQLTreeNode body = buildNode(ctx, (ASTGroupGraphPattern) ggp, SPARQLTreeNode.JOIN_NODE, flags);
    top.addChild(body);
    body.setParent(top);
    // Empty branches are removed only after the whole tree is built; the join variables are pushed
    // before toSQL.
    top = new EmptySPARQLTreeOptimizer().optimizeTree(top);
    top.pushJoinVarsForHint();

    String sql = top.toSQL();
    if (m_bLog)
      log("SPARQL tree:\n" + top.toString("  ") + "\nSQL: " + sql + "\n");
    return sql;
  }

  /* the column ids the query projects (of n): all of them, or those the caller asks for */
  private static int[] projectedColumns(int n, int[] tripleCounts, int flag) {
    // FLAG_PROJECTALL overrides the caller's ids. Those ids are cloned before sorting, so the
    // caller's array is unchanged. They are not checked against n.
    if ((flag & TranslateEngine.FLAG_PROJECTALL) == 0 && tripleCounts != null && tripleCounts.length > 0) {
      int[] ids = tripleCounts.clone();
      java.util.Arrays.sort(ids);
      return ids;
    }
    int[] ids = new int[n];
    for (int i = 0; i < n; i++)
      ids[i] = i;
    return ids;
  }

  /* limits the default graph to FROM graphs and the named graphs to FROM NAMED graphs */
  private void graphs(SQLGenContext ctx, SparqlSourceDescriptor src, String triples)
    throws SQLException {
    // With no FROM graphs the default graph stays all triples.
    if (!src.getDefaultGraphs().isEmpty())
      ctx.defaultGraph = "SELECT * FROM (" + triples + ") WHERE G_ID IN (" +
        graphIds(src.getDefaultGraphs()) + ")";
    if (!src.getNamedGraphs().isEmpty())
      ctx.namedGraphs = "SELECT * FROM (" + triples + ") WHERE G_ID IN (" +
        graphIds(src.getNamedGraphs()) + ")";
  }

  /* value ids of graph IRIs, comma separated (NULL for a graph not in the store) */
  private String graphIds(java.util.Collection<String> iris) throws SQLException {
    StringBuffer ids = new StringBuffer();
    PreparedStatement ps = te.conn.prepareStatement(
      "SELECT value_id FROM MDSYS.RDF_VALUE$ WHERE value_name = ? AND value_type = 'UR'");
    try {
      for (String iri : iris) {
        ps.setString(1, iri);
        ResultSet rs = ps.executeQuery();
        try {
          // An unknown IRI adds NULL, which matches no graph. Example: "12, NULL".
          appendToList(ids, rs.next() ? rs.getString(1) : "NULL", ", ", "");
        } finally {
          rs.close();
        }
      }
    } finally {
      ps.close();
    }
    return ids.toString();
  }

  /*
   * The tree node of a group graph pattern: its triples form the node's BGP, its filters are the
   * node's filters, OPTIONAL groups are optional children, other groups, UNIONs and GRAPH
   * patterns inner join children.
   */
  private SPARQLTreeNode buildNode(SQLGenContext ctx, ASTGroupGraphPattern ggp, int type, int[] flags)
    throws RDFException, TypeException {
    // Taken before the children are built, so a node numbers lower than everything below it.
    int number = nodeCount++;
    int triples = 0;
    SimpleSPARQLTreeNode node = new SimpleSPARQLTreeNode(type, ctx, number);
    for (int i = 0; i < ggp.jjtGetNumChildren(); i++) {
      SimpleNode child = (SimpleNode) ggp.jjtGetChild(i);
      if (child.id == sparqlParseTreeConstants.JJTTRIPLESBLOCK) {
        // Children 0-2 of a block are subject, predicate and object; child 3, when present, is the
        // next block.
        for (SimpleNode tb = child; tb != null;
             tb = (tb.jjtGetNumChildren() > 3) ? (SimpleNode) tb.jjtGetChild(3) : null) {
          node.addTriplesBlock((ASTTriplesBlock) tb);
          if (vpdTriples != null &&
              (((ASTTripleAtom) tb.jjtGetChild(1)).flags & ASTTripleAtom.ATOM_FLAG_FOR_VPD_CONSTR) != 0) {
            // A pair: this node's number, then the triple's index across all of this group's
            // blocks.
            vpdTriples.add(number);
            vpdTriples.add(triples);
          }
          triples++;
        }
        continue;
      }
      // Children other than triples blocks wrap their pattern in child 0.
      SimpleNode pattern = (SimpleNode) child.jjtGetChild(0);
      SPARQLTreeNode sub = null;
      switch (pattern.id) {
        case sparqlParseTreeConstants.JJTOPTIONALGRAPHPATTERN:
          sub = buildNode(ctx, (ASTGroupGraphPattern) pattern.jjtGetChild(0), SPARQLTreeNode.OPT_NODE, flags);
          break;
        case sparqlParseTreeConstants.JJTGRAPHGRAPHPATTERN:
          // Child 0 is the graph term and child 1 the group.
          sub = buildNode(ctx, (ASTGroupGraphPattern) pattern.jjtGetChild(1), SPARQLTreeNode.JOIN_NODE, flags);
          // Set after building, so nodes nested inside the GRAPH group also get the graph.
          setGraph(sub, (ASTTripleAtom) pattern.jjtGetChild(0));
          break;
        case sparqlParseTreeConstants.JJTUNIONGRAPHPATTERN:
          // The union node takes its number before its branches.
          sub = new UnionSPARQLTreeNode(SPARQLTreeNode.JOIN_NODE, ctx, nodeCount++);
          for (int j = 0; j < pattern.jjtGetNumChildren(); j++) {
            SPARQLTreeNode branch = buildNode(ctx, (ASTGroupGraphPattern) pattern.jjtGetChild(j),
                                              SPARQLTreeNode.JOIN_NODE, flags);
            sub.addChild(branch);
            branch.setParent(sub);
          }
          flags[0] |= TranslateEngine.FLAG_UNION_QUERY;
          break;
        case sparqlParseTreeConstants.JJTFILTER:
          // A filter adds no child; it belongs to this node.
          Filter f = new Filter((SimpleNode) pattern.jjtGetChild(0), ctx);
          f.validateFilter(ctx.funcTypeMap);
          node.addFilter(f);
          break;
        case sparqlParseTreeConstants.JJTGROUPGRAPHPATTERN:
          sub = buildNode(ctx, (ASTGroupGraphPattern) pattern, SPARQLTreeNode.JOIN_NODE, flags);
          break;
        default:
          throw new RDFException("Syntax Tree Error: unexpected node " +
                                 sparqlParseTreeConstants.jjtNodeName[pattern.id] + " in a group graph pattern");
      }
      if (sub != null) {
        node.addChild(sub);
        sub.setParent(node);
      }
    }
    // The same HINT0={...} syntax as the translator options, read from the group's comment.
    String hint = userHint(ggp.comment);
    if (hint != null)
      node.addUserHint(hint);
    return node;
  }

  /* marks the node and the nodes below it as matching in the graph g */
  private static void setGraph(SPARQLTreeNode node, ASTTripleAtom g) {
    node.setIsGraphQuery(true);
    node.setActiveGraph(g);
    for (int i = 0; i < node.getNumChildren(); i++)
      setGraph(node.getChild(i), g);
  }

  /* the content of the HINT0={...} of a group's comment, or null */
  private static String userHint(String comment) {
    if (comment == null)
      return null;
    Matcher m = HINT0_PATTERN.matcher(comment);
    return m.find() ? m.group(1).trim() : null;
  }

  /* return types of the built-in and extension functions of FILTERs */
  private static Map<String, String> functionTypes() {
    // These keys also decide the handlers in functionHandlers.
    Map<String, String> types = new HashMap<String, String>();
    types.put(Filter.STR_OP, Filter.FUNC_LITERAL);
    types.put(Filter.LANG_OP, Filter.FUNC_LITERAL);
    types.put(Filter.LANGMATCHES_OP, Filter.FUNC_BOOLEAN);
    types.put(Filter.DATATYPE_OP, Filter.FUNC_URI);
    types.put(Filter.BOUND_OP, Filter.FUNC_BOOLEAN);
    types.put(Filter.SAMETERM_OP, Filter.FUNC_BOOLEAN);
    types.put(Filter.ISURI_OP, Filter.FUNC_BOOLEAN);
    types.put(Filter.ISIRI_OP, Filter.FUNC_BOOLEAN);
    types.put(Filter.ISBLANK_OP, Filter.FUNC_BOOLEAN);
    types.put(Filter.ISLITERAL_OP, Filter.FUNC_BOOLEAN);
    types.put(Filter.REGEX_OP, Filter.FUNC_BOOLEAN);
    types.put(TextFilterHandler.ORATXT_CONTAINS, Filter.FUNC_BOOLEAN);
    types.put(TextFilterHandler.ORATXT_SCORE, Filter.FUNC_NUMERIC);
    for (String f : new String[] {SpatialFilterHandler.OGC_EQUALS, SpatialFilterHandler.OGC_DISJOINT,
           SpatialFilterHandler.OGC_INTERSECTS, SpatialFilterHandler.OGC_TOUCHES,
           SpatialFilterHandler.OGC_CROSSES, SpatialFilterHandler.OGC_WITHIN,
           SpatialFilterHandler.OGC_CONTAINS, SpatialFilterHandler.OGC_OVERLAPS,
           SpatialFilterHandler.OGC_RELATE, SpatialFilterHandler.SDO_WIN_DIST,
           SpatialFilterHandler.SDO_IDX_WIN_DIST, SpatialFilterHandler.SDO_GEOM_WIN_DIST,
           SpatialFilterHandler.SDO_RELATE, SpatialFilterHandler.SDO_IDX_RELATE,
           SpatialFilterHandler.SDO_GEOM_RELATE, SpatialFilterHandler.SDO_NN})
      types.put(f, Filter.FUNC_BOOLEAN);
    for (String f : new String[] {SpatialFilterHandler.OGC_DISTANCE, SpatialFilterHandler.SDO_AREA,
           SpatialFilterHandler.SDO_LENGTH, SpatialFilterHandler.SDO_MAX_MBR,
           SpatialFilterHandler.SDO_MIN_MBR, SpatialFilterHandler.SDO_DISTANCE})
      types.put(f, Filter.FUNC_NUMERIC);
    for (String f : new String[] {SpatialFilterHandler.OGC_BUFFER, SpatialFilterHandler.OGC_CONVEX_HULL,
           SpatialFilterHandler.OGC_INTERSECTION, SpatialFilterHandler.OGC_UNION,
           SpatialFilterHandler.OGC_DIFFERENCE, SpatialFilterHandler.OGC_SYM_DIFFERENCE,
           SpatialFilterHandler.OGC_ENVELOPE, SpatialFilterHandler.SDO_CENTROID,
           SpatialFilterHandler.SDO_BUFFER, SpatialFilterHandler.SDO_CONVEX_HULL,
           SpatialFilterHandler.SDO_INTERSECTION, SpatialFilterHandler.SDO_UNION,
           SpatialFilterHandler.SDO_DIFFERENCE, SpatialFilterHandler.SDO_XOR})
      types.put(f, Filter.FUNC_GEOM);
    return types;
  }

  /* handlers of the extension functions of FILTERs */
  private Map<String, FilterFuncHandler> functionHandlers(SQLGenContext ctx) {
    Map<String, FilterFuncHandler> handlers = new HashMap<String, FilterFuncHandler>();
    FilterFuncHandler text = new TextFilterHandler();
    handlers.put(TextFilterHandler.ORATXT_CONTAINS, text);
    handlers.put(TextFilterHandler.ORATXT_SCORE, text);
    String options = (te != null) ? te.getOptions() : "";
    FilterFuncHandler spatial =
      new SpatialFilterHandler(ctx, options.indexOf(SpatialFilterHandler.STRICT_OGC) >= 0);
    // Every name with a colon after its first character, other than the two text functions, goes
    // to the spatial handler.
    for (String f : functionTypes().keySet())
      if (f.indexOf(':') > 0 && !handlers.containsKey(f))
        handlers.put(f, spatial);
    return handlers;
  }
}
