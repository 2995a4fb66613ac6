/*
 * Collects the solution modifiers of a parsed SPARQL query: ORDER BY conditions, LIMIT and OFFSET.
 * populateSolnMod walks the parse tree and hands order clause nodes to populateOrderConds and
 * limit/offset nodes to populateLimitOffset, which fill orderCondList, solnLimit and solnOffset.
 * setSQLGenCtx, cleanupOrderConds and getVars all loop over that same list, so each sees only the
 * conditions added before it is called.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * A SPARQL 1.1 Solution Modifier Descriptor
 */
public class SparqlSolnModDesc {

  /**
   * Only changed through setSolnModExists; populateSolnMod leaves it as it is.
   */
  private boolean solnModExists;
  /**
   * Together with solnLimit, -1 stands for a clause that was not given; see hasLimit and
   * hasOffset.
   */
  private int solnOffset;
  private int solnLimit;
  private SQLGenContext sqlGenCtx;

  // ORDER BY variables
  private List<OrderCond> orderCondList;

  public SparqlSolnModDesc() {
    solnModExists = false;
    solnOffset = -1;
    solnLimit = -1;
    orderCondList = new ArrayList<OrderCond>();
  }

  /**
   * Set the SQL Generation Context.
   * @param sqlGenCtx SQL generation context
   */
  public void setSQLGenCtx(SQLGenContext sqlGenCtx) {
    // Conditions added later through addOrderCond are not given this context by this method.
    this.sqlGenCtx = sqlGenCtx;
    for (OrderCond orderCond: orderCondList)
      orderCond.setSQLGenCtx(sqlGenCtx);
  }

  /**
   * Clone this object.
   */
  protected Object clone() throws CloneNotSupportedException {
    SparqlSolnModDesc smd = new SparqlSolnModDesc();
    smd.setSolnModExists(solnModExists);
    smd.setLimit(solnLimit);
    smd.setOffset(solnOffset);
    smd.setSQLGenCtx(sqlGenCtx);
    for (OrderCond orderCond: orderCondList) {
      try {
        // Conditions are cloned and added in their original order; a failed clone is printed and
        // skipped, so the copy can hold fewer conditions.
        smd.addOrderCond((OrderCond)orderCond.clone());
      } catch (CloneNotSupportedException ce) {
        System.out.println("Error cloning query tree [SparqlSolnModDesc]");
        ce.printStackTrace();
      }
    }
    return smd;
  }

  public void populateSolnMod(Node solnMod) {
    // Breadth-first walk; the subtree of a handled clause node is not searched any further.
    Queue<Node> iterQueue = new LinkedList<Node>(); 
    iterQueue.offer(solnMod);

    while (!iterQueue.isEmpty()) {
      Node currNode = iterQueue.remove();
      int nodeId = ((SimpleNode)currNode).id;

      /**
       * Descend the tree, looking for order clause (11) and
       * limit/offset clauses (10) nodes
       */
      if (nodeId == 11)
        populateOrderConds((ASTOrderClause)currNode);
      else if (nodeId == 10)
        populateLimitOffset((ASTLimitOffsetClauses)currNode);
      else { 
        // Any other node passes its children on, so a clause nested at any depth is still found;
        // if two limit clauses appear, the one reached later overwrites the earlier value.
        for (int i=0; i<currNode.jjtGetNumChildren(); i++) 
          iterQueue.offer(currNode.jjtGetChild(i));
      }
    }
  }

  /**
   * Process undefined variables of the ORDER conditions
   */
  public void cleanupOrderConds(Set<String> mvlVars, Map<String, String> defMap)
  throws RDFException {
    // An RDFException from one condition stops the loop, leaving the conditions before it already
    // processed.
    for (OrderCond orderCond: orderCondList)
      orderCond.processUnDefVars(mvlVars, defMap);
  }

  /**
   * Get all variables for all order conditions
   */
  public Set<String> getVars() {
    // A new set on each call, so a variable used by several conditions appears once.
    Set<String> oderVars = new HashSet<String>();
    for (OrderCond orderCond: orderCondList)
      oderVars.addAll(orderCond.getVars());
    return oderVars;
  }

  private void populateLimitOffset(ASTLimitOffsetClauses lim) {
    for (int i=0; i<lim.jjtGetNumChildren(); i++) {
      // The first child of a limit or offset node is read as a triple atom, and its name is parsed
      // with Integer.parseInt, which throws NumberFormatException on non-integer text; children
      // with other ids are ignored.
      SimpleNode child = (SimpleNode) lim.jjtGetChild(i);
      // 13: limit clause, 14: offset clause
      if (child.id == 13)
        solnLimit =
            Integer.parseInt(((ASTTripleAtom)(child.jjtGetChild(0))).name);
      else if (child.id == 14)
        solnOffset = 
            Integer.parseInt(((ASTTripleAtom)(child.jjtGetChild(0))).name);
    }
  }

  /**
   * Order conditions are added to this.orderConds
   * Child of ORDER node is either a ASTTripleAtom or an expression
   */
  private void populateOrderConds(ASTOrderClause order) {
    // One OrderCond per child, appended in clause order, which keeps the ORDER BY key order; the
    // direction is copied straight from the parse node.
    for (int i=0; i<order.jjtGetNumChildren(); i++) {

      // Get the condition
      ASTOrderCondition orderCond = (ASTOrderCondition)order.jjtGetChild(i);
      OrderCond cond = new OrderCond();
      cond.setDir(orderCond.dir);

      // Get the variable/expression
      SimpleNode orderVal = (SimpleNode) orderCond.jjtGetChild(0);

      // ORDER BY ?k (triple atom node)
      if (orderVal.id == 36) {

        // ORDER BY VAR
        if (((ASTTripleAtom)orderVal).type == 0) {
          // Only an atom of type 0 is stored as a variable; an atom of any other type, like any
          // non-atom node, is wrapped in a Filter as an expression.
          cond.setVar((ASTTripleAtom)orderVal);
        }

        // ORDER BY EXPRESSION
        else {
          cond.setExpr(new Filter(orderVal));
        }
      } 

      // ORDER BY EXpress
      else {
        cond.setExpr(new Filter(orderVal));
      }
      orderCondList.add(cond);
    }
  }

  /**
   * The three toString forms print the same fields and differ only in the line prefix and in which
   * OrderCond formatter they call.
   */
  public String toString() {
    String solnModStr = "";
    solnModStr += "=======================================\n";
    solnModStr += "Solution Modifier\n";
    solnModStr += "=======================================\n";
    solnModStr += "solnModExists: " + solnModExists + "\n";
    solnModStr += "solnOffset: " + solnOffset + "\n";
    solnModStr += "solnLimit: " + solnLimit + "\n";
    for (OrderCond cond: orderCondList)
      solnModStr += cond.toString();
    solnModStr += "=======================================\n";
    return solnModStr;
  }

  public String toString(String prefix) {
    String solnModStr = "";
    solnModStr += prefix + "=======================================\n";
    solnModStr += prefix + "Solution Modifier\n";
    solnModStr += prefix + "=======================================\n";
    solnModStr += prefix + "solnModExists: " + solnModExists + "\n";
    solnModStr += prefix + "solnOffset: " + solnOffset + "\n";
    solnModStr += prefix + "solnLimit: " + solnLimit + "\n";
    for (OrderCond cond: orderCondList)
      solnModStr += cond.toString(prefix);
    solnModStr += prefix + "=======================================\n";
    return solnModStr;
  }

  public String toString(Map<String, String> varMap, 
      Map<String, String> rvarMap, Map<String, FilterFuncHandler> ffmap) {
    String solnModStr = "";
    solnModStr += "=======================================\n";
    solnModStr += "Solution Modifier\n";
    solnModStr += "=======================================\n";
    solnModStr += "solnModExists: " + solnModExists + "\n";
    solnModStr += "solnOffset: " + solnOffset + "\n";
    solnModStr += "solnLimit: " + solnLimit + "\n";
    for (OrderCond cond: orderCondList)
      solnModStr += cond.toString(varMap, rvarMap, ffmap);
    solnModStr += "=======================================\n";
    return solnModStr;
  }

  public List<OrderCond> getOrderConds() {
    return orderCondList;
  }

  public void setSolnModExists(boolean solnModExists) {
    this.solnModExists = solnModExists;
  }

  public boolean solnModExists() {
    return solnModExists;
  }

  /**
   * True for any value >= 0, so an explicit LIMIT 0 counts as present; the constructor's -1 means
   * no LIMIT was parsed.
   */
  public boolean hasLimit() {
    return solnLimit >= 0 ? true : false;
  }

  public boolean hasOffset() {
    return solnOffset >= 0 ? true : false;
  }

  public int getLimit() {
    return solnLimit;
  }

  public int getOffset() {
    return solnOffset;
  }

  public void setLimit(int limit) {
    this.solnLimit = limit;
  }

  public void setOffset(int offset) {
    this.solnOffset = offset;
  }

  public void addOrderCond(OrderCond orderCond) {
    orderCondList.add(orderCond);
  }
}
