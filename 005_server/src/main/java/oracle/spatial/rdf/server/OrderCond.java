/*
 * Holds one ORDER BY condition of a query: a sort direction plus either a single variable or a
 * Filter expression, and turns it into Oracle SQL ORDER BY terms. Call processUnDefVars before
 * toSQL, because it may swap an undefined variable for an expression and rewrite that expression.
 * For a variable, toSQL emits four sort keys in turn: value family, numeric value, calendar value
 * and lexical text. For an expression, the Filter builds its own SQL. setSQLGenCtx stores the
 * context and passes it on to the expression.
 */
package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OrderCond {

  /* functions referenced */
  public static final String ORDER_FAM_FUNC = "sem_apis.getV$OrderFamily";
  /**
   * Names of database functions that are placed into the generated SQL text and called when the
   * query runs.
   */
  public static final String NUMERIC_ORDER_FUNC = "sem_apis.getV$NumericVal";
  public static final String CALENDAR_ORDER_FUNC = "sem_apis.getV$CalendarOrderVal";

  /* local literal_type IN */
  public static final String NUMERIC_IN =
  "('http://www.w3.org/2001/XMLSchema#decimal','http://www.w3.org/2001/XMLSchema#double','http://www.w3.org/2001/XMLSchema#integer','http://www.w3.org/2001/XMLSchema#float','http://www.w3.org/2001/XMLSchema#int','http://www.w3.org/2001/XMLSchema#nonPositiveInteger','http://www.w3.org/2001/XMLSchema#negativeInteger','http://www.w3.org/2001/XMLSchema#long','http://www.w3.org/2001/XMLSchema#short','http://www.w3.org/2001/XMLSchema#byte','http://www.w3.org/2001/XMLSchema#nonNegativeInteger','http://www.w3.org/2001/XMLSchema#unsignedLong','http://www.w3.org/2001/XMLSchema#unsignedInt','http://www.w3.org/2001/XMLSchema#unsignedShort','http://www.w3.org/2001/XMLSchema#unsignedByte','http://www.w3.org/2001/XMLSchema#positiveInteger')";
  /**
   * Parenthesised SQL IN lists that are compared against the literal type column, so that the
   * numeric and calendar keys apply only to matching literals.
   */
  public static final String CALENDAR_IN = 
  "('http://www.w3.org/2001/XMLSchema#date','http://www.w3.org/2001/XMLSchema#time','http://www.w3.org/2001/XMLSchema#dateTime')";

  /* members */
  private int dir = 0;           // 0 => asc, otherwise desc
  /**
   * toSQL uses var whenever it is non-null and otherwise calls expr directly, so at least one of
   * the two must be set before SQL is generated.
   */
  private ASTTripleAtom var = null;
  private Filter expr = null;
  private SQLGenContext ctx;


  /**
   * Override default implementation of clone()
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    OrderCond oc = new OrderCond();
    oc.setDir(dir);
    if (var != null)
      oc.setVar((ASTTripleAtom)var.cloneNode());
    // When the expression fails to clone, the error is printed and the copy is returned without an
    // expression.
    if (expr != null) {
      try {
        oc.setExpr((Filter)expr.clone());
      }
      catch (CloneNotSupportedException e) {
        System.out.println("Error cloning query tree [OrderCond]");
        e.printStackTrace();
      }
    }
    // The context is shared rather than copied. It is set after setExpr so that the cloned
    // expression also receives it.
    if (ctx != null)
      oc.setSQLGenCtx(ctx);
    return(oc);
  }


  public void processUnDefVars(Set<String> definedVars, 
                               Map<String, String> filterVarValueMap)
    throws RDFException {
    // An ordering variable that the pattern does not define is turned into a Filter and var is
    // cleared. From then on, toSQL and getVars take the expression path, and the optimizer below
    // can rewrite it.
    if ((var != null) && !definedVars.contains(var.name)) {
      SimpleNode expr = (SimpleNode)var.cloneNode();
      this.expr = new Filter(expr);
      var = null;
    }

    if (expr != null) {
      UnDefVarFilterOptimizer opt = 
        new UnDefVarFilterOptimizer(definedVars, filterVarValueMap);
      try {
        expr.applyFilterOptimizer(opt);
      }
      catch (FilterException e1) {
        // Only the message of the FilterException is carried into the RDFException.
        throw new RDFException(e1.getMessage());
      }
    }
  }


  /**
   * Generate the order by clause sql for this order condition.
   */
  public String toSQL(Map<String,String> var2SubQAliasMap,
                      Map<String, String> filterVarValueMap,
                      Map<String, FilterFuncHandler> ffHandlers) 
    throws RDFException {

    String sql = "";
    String nullsClause;


    // Direction 0 means ascending and any other value means descending. With NULLS FIRST for
    // ascending and NULLS LAST for descending, null keys always rank as the smallest values.
    if (dir == 0)
      nullsClause = " ASC NULLS FIRST";
    else
      nullsClause = " DESC NULLS LAST";


    if (var != null)
      sql = getSQLforVar(var2SubQAliasMap, nullsClause);
    else
      sql = expr.toOrderBySQL(var2SubQAliasMap, filterVarValueMap, ffHandlers)
              + nullsClause;

    return(sql);
  }


  public String getSQLforVar(Map<String,String> var2SubQAliasMap,
                             String nullsClause)
  {
    // A subquery alias names flattened columns such as alias$RDFVTYP. Any other alias is qualified
    // with a dot, for example alias.VALUE_TYPE.
    String vName = var2SubQAliasMap.get(var.name);
    String alias = null;
    String sql;

    String dirStr;
    if (dir == 0)
      dirStr = "'ASC'";
    else
      dirStr = "'DESC'";

    // One-element arrays act as output parameters that getTypeArgs fills in.
    String[] valueTypeArg = new String[1];
    String[] literalTypeArg = new String[1];
    String[] langTypeArg = new String[1];

    getTypeArgs(vName, valueTypeArg, literalTypeArg, langTypeArg);
    String vDolArgStr = buildVDolArgStr(vName);

    // Example for ascending order: a URI has family 2 and sorts before every literal (3 to 5). Two
    // integer literals share family 4, so they are then ordered by numeric value. Their calendar
    // key is NULL, which leaves the tie to the next key.
    sql = buildOrderFamExpr(valueTypeArg[0], literalTypeArg[0],
                            langTypeArg[0]);
    sql += " " + nullsClause + ",\n";

    sql += "CASE WHEN (" + literalTypeArg[0] + " IN " + NUMERIC_IN + ")\n";
    sql += "THEN " + NUMERIC_ORDER_FUNC + "(" + vDolArgStr + ")\n";
    sql += "ELSE NULL END " + nullsClause + ",\n";

    sql += "CASE WHEN (" + literalTypeArg[0] + " IN " + CALENDAR_IN + ")\n";
    // Unlike the numeric function, the calendar function also receives the direction, quoted as
    // 'ASC' or 'DESC'.
    sql += "THEN " + CALENDAR_ORDER_FUNC + "(" + vDolArgStr + "," + dirStr + ")\n";
    sql += "ELSE NULL END " + nullsClause + ",\n";


    // The last sort key is the full lexical form, built by joining the prefix and suffix columns.
    if (Filter.isSubQAlias(vName)) {
      sql += "(" + vName + "$_PREFIX" + " || " + vName + "$_SUFFIX" + ") " + nullsClause;
    }
    else {
      sql += "(" + vName + "." + "VNAME_PREFIX" + " || " + 
             vName + "." + "VNAME_SUFFIX" + ") " + nullsClause;
    }

    return(sql);
  }


  public String buildOrderFamExpr(String valueTypeArg, String literalTypeArg, 
                                  String langTypeArg) {

    // Family ranking: unbound 0, blank node 1, URI 2. A literal gets 5 if it has a language, 4 if
    // it has a datatype and 3 if plain. Any other value type yields NULL.
    String sql = "CASE WHEN (" + valueTypeArg + " IS NULL) THEN 0\n";
    sql += "WHEN (" + valueTypeArg + " IN ('BLN','BN')) THEN 1\n";
    sql += "WHEN (" + valueTypeArg + " IN ('URI','UR')) THEN 2\n";
    sql += "WHEN (" + valueTypeArg + " IN ('PL', 'PLL', 'CPLL', 'PL@', " + 
                                          "'PLL@', 'CPLL@', 'TL', 'TLL', " +
                                          "'CTLL', 'LIT'))\n";
    sql += "THEN (CASE WHEN (" + langTypeArg + " IS NOT NULL) THEN 5\n";
    sql += "WHEN (" + literalTypeArg + " IS NOT NULL) THEN 4\n";
    sql += "ELSE 3 END)\n";
    sql += "ELSE NULL END";

    return(sql);
  }


  private void getTypeArgs(String alias, String[] valueTypeArg,
                           String[] literalTypeArg, String[] langTypeArg) {

    if (Filter.isSubQAlias(alias)) {
      valueTypeArg[0] = alias + "$RDFVTYP";
      literalTypeArg[0] = alias + "$RDFLTYP";
      langTypeArg[0] = alias + "$RDFLANG";
    }
    else {
      valueTypeArg[0] = alias + "." + "VALUE_TYPE";
      literalTypeArg[0] = alias + "." + "LITERAL_TYPE";
      langTypeArg[0] = alias + "." + "LANGUAGE_TYPE";
    }

    return;
  }


  /**
   * The five arguments always come in this order: value type, prefix, suffix, literal type,
   * language.
   */
  private String buildVDolArgStr(String alias)
  {
    String vDolArgStr = "";

    if (Filter.isSubQAlias(alias)) {
      vDolArgStr = alias + "$RDFVTYP, " +
                   alias + "$_PREFIX, " +
                   alias + "$_SUFFIX, " +
                   alias + "$RDFLTYP, " +
                   alias + "$RDFLANG";
    }
    else {
      vDolArgStr = alias + "." + "VALUE_TYPE" + ", " +
                   alias + "." + "VNAME_PREFIX" + ", " +
                   alias + "." + "VNAME_SUFFIX" + ", " +
                   alias + "." + "LITERAL_TYPE" + ", " +
                   alias + "." + "LANGUAGE_TYPE";
    }

    return(vDolArgStr);
  }


  @Override
  public String toString() {
    StringBuffer out = new StringBuffer("");
    out.append("OrderCond: \n");
    out.append("\tDir: " + dir + "\n");
    if (var != null)
      out.append("\tVar: " + var.name + "\n");
    if (expr != null)
      out.append("\tExpr: " + expr.toString() + "\n");

    return(out.toString());
  }


  public String toString(String prefix) {
    StringBuffer out = new StringBuffer("");
    out.append(prefix + "OrderCond: \n");
    out.append(prefix + "\tDir: " + dir + "\n");
    if (var != null)
      out.append(prefix + "\tVar: " + var.name + "\n");
    if (expr != null)
      out.append(prefix + "\tExpr: " + expr.toString() + "\n");

    return(out.toString());
  }


  public String toString(Map<String,String> var2SubQAliasMap,
                         Map<String, String> filterVarValueMap,
                         Map<String, FilterFuncHandler> ffHandlers) {

    // Any RDFException from toSQL is written into the text instead of being thrown, so this debug
    // output always returns.
    String str = toString();
    try {
      str += "\tSQL [" + toSQL(var2SubQAliasMap, filterVarValueMap, ffHandlers) + "]\n";
    }
    catch (RDFException e) {
      str += "\tSQL [" + e.toString() + "]\n";
    }

    return(str);
  }


  /**
   * Only an expression that is already set receives the context. An expression set later does not
   * receive it unless this method is called again.
   */
  public void setSQLGenCtx(SQLGenContext ctx) {
    this.ctx = ctx;
    if (expr != null)
      expr.setSQLGenCtx(ctx);
  }


  public void setDir(int dir) {
    this.dir = dir;
  }

  public void setVar(ASTTripleAtom var) {
    this.var = var;
  }

  public void setExpr(Filter expr) {
    this.expr = expr;
  }

  public Set<String> getVars() {
    // Returns the single variable name, or else every variable of the expression. This result
    // changes after processUnDefVars has converted the variable.
    Set<String> vars = new HashSet();

    if (var != null)
      vars.add(var.name);
    else
      vars.addAll(expr.getVars());

    return(vars);
  }

}
