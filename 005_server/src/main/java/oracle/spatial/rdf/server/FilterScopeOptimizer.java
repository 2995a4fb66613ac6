/*
 * Rewrites the filters of a cloned query tree according to the variables bound where they apply,
 * using UnDefVarFilterOptimizer with the given function type map. transformFilters walks the tree
 * depth-first. It returns through boundVars the variables each subtree binds, and through
 * liftedFilters the filters it hands up. Nodes with id 17 or 18 pass their children's filters
 * upward, and nodes with id 15 revise them against the variables of the children seen so far.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class FilterScopeOptimizer
  implements SparqlQueryOptimizer
{
  private Map<String, String> funcTypeMap;
  
  public FilterScopeOptimizer(Map<String, String> funcTypeMap)
  {
    this.funcTypeMap = funcTypeMap;
  }
  
  public Node optimizeQuery(Node query)
    throws RDFException, ParseException
  {
    Node retval = query.cloneSubTree();
    transformFilters(retval, new HashSet(), new ArrayList(), false, new Stack());
    return retval;
  }
  
  private void transformFilters(Node node, Set<String> boundVars, List<Node> liftedFilters, boolean gpeLift, Stack<String> nestedGraphNames)
    throws RDFException, ParseException
  {
    List<Set<String>> currentVars = new ArrayList();
    List<List<Node>> filtersGroupedByVars = new ArrayList();
    
    int id = ((SimpleNode)node).id;
    List<Node> filters = new ArrayList();
    List<Node> filtersList = new ArrayList();
    String graphName = null;
    Set<String> currentBoundVars = new HashSet();
    // An id 19 node whose first child is a type 0 atom adds that atom's name to every descendant's
    // bound set while its children are walked.
    if ((id == 19) && (node.jjtGetNumChildren() > 0))
    {
      SimpleNode firstChild = (SimpleNode)node.jjtGetChild(0);
      if (firstChild.id == 36)
      {
        ASTTripleAtom atom = (ASTTripleAtom)firstChild;
        if (atom.type == 0) {
          graphName = atom.name;
        }
      }
    }
    if (graphName != null) {
      nestedGraphNames.push(graphName);
    }
    for (int i = 0; i < node.jjtGetNumChildren(); i++)
    {
      Node child = node.jjtGetChild(i);
      if (isGPNT_FILTER(child))
      {
        filters.add(child.jjtGetChild(0));
      }
      else
      {
        Set<String> childVars = new HashSet();
        currentVars.add(childVars);
        ArrayList<Node> childFilters = new ArrayList();
        
        filtersGroupedByVars.add(childFilters);
        childVars.addAll(nestedGraphNames);
        // A child of an id 18 node hands its own filters up to this node instead of revising them
        // itself.
        transformFilters(child, childVars, childFilters, id == 18, nestedGraphNames);
      }
    }
    if (graphName != null) {
      nestedGraphNames.pop();
    }
    if (id == 15)
    {
      if (gpeLift) {
        liftedFilters.addAll(filters);
      } else {
        filtersList.addAll(filters);
      }
      // Filters lifted from child i are revised with the variables of children 0 to i only. If
      // child 0 binds ?x and child 1 binds ?y, a filter lifted from child 0 sees {?x} and one from
      // child 1 sees {?x, ?y}.
      for (int i = 0; i < currentVars.size(); i++)
      {
        currentBoundVars.addAll(currentVars.get(i));
        for (Node child : filtersGroupedByVars.get(i)) {
          reviseFilter(child, currentBoundVars, funcTypeMap);
        }
      }
      // The node's own filters also see the variables passed in by the caller.
      currentBoundVars.addAll(boundVars);
      for (Node filter : filtersList) {
        reviseFilter(filter, currentBoundVars, funcTypeMap);
      }
    }
    else if ((id == 18) || (id == 17))
    {
      for (List<Node> childFilters : filtersGroupedByVars) {
        liftedFilters.addAll(childFilters);
      }
    }
    else if (id == 36)
    {
      ASTTripleAtom atom = (ASTTripleAtom)node;
      if (atom.type == 0) {
        boundVars.add(atom.name);
      }
    }
    for (Set<String> varsSet : currentVars) {
      boundVars.addAll(varsSet);
    }
  }
  
  private boolean isGPNT_FILTER(Node node)
  {
    boolean retval = false;
    if ((((SimpleNode)node).id == 17) && (node.jjtGetNumChildren() == 1) && (((SimpleNode)node.jjtGetChild(0)).id == 21)) {
      retval = true;
    }
    return retval;
  }
  
  private void reviseFilter(Node filter, Set<String> boundVars, Map<String, String> funcTypeMap)
    throws RDFException, ParseException
  {
    Node parent = filter.jjtGetParent();
    SparqlFilterOptimizer filterOptimizer = new UnDefVarFilterOptimizer(boundVars, funcTypeMap);
    Node retval = null;
    try
    {
      retval = filterOptimizer.optimizeFilter(filter);
    }
    catch (FilterException e)
    {
      throw new RDFException(e.getMessage());
    }
    // The result is stored at index 0 of the filter's parent, the slot the filter was taken from.
    retval.jjtSetParent(parent);
    parent.jjtAddChild(retval, 0);
  }
}
