package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Optimizes the SPARQL query tree by replacing a filter that refers to variables not defined
 * in the WHERE clause with null=null, or with 1=0 in case of the BOUND filter
 */

public class UnDefVarFilterOptimizer implements SparqlFilterOptimizer
{
  /**
   * A variable missing from this set is treated as undefined in the WHERE clause.
   */
  private Set<String> patternVars;
  private Map<String,String> funcTypeMap;
  
  public UnDefVarFilterOptimizer(Set<String> theVars, Map<String,String> theMap)
  {
    patternVars = theVars;
    funcTypeMap = theMap;
  }
  
  /*
   * Alters the query by replacing the filters referring to undefined variables
   * with scrap expressions (1=0 or null=null), and then returns the altered query
   */
  
  public Node optimizeFilter(Node filter)
      throws RDFException, FilterException
  {
    Node topLevelRef;
    int        loopCount;
    Node    filterClone;
    
    // First clone the filter, since the manipulation used by this method
    // modifies the subtree.
    filterClone = filter.cloneSubTree();
    
    List<Node> stack = new ArrayList<Node>();
    List<Integer> parentIndexStack = new ArrayList<Integer>();
    // One-element arrays let the recursive method replace the root and report a change to the
    // caller.
    Node[] topLevelRefs = new Node[1]; // the array is to update this reference from a sub-method
    boolean[] didOptimizeArr = new boolean[1];
    stack.add(filterClone);
    parentIndexStack.add(new Integer(0));
    topLevelRefs[0] = filterClone;
    didOptimizeArr[0] = true;
    loopCount = 0;
    // Each pass replaces at most one filter part, so passes repeat until nothing changes; the
    // 10000 cap turns a non-ending rewrite into an exception.
    while (didOptimizeArr[0] && loopCount < 10000)
    { 
    	didOptimizeArr[0] = false;
      removeSingleBadVar(topLevelRefs[0], stack, parentIndexStack, topLevelRefs, didOptimizeArr);
      ++loopCount;
    }
    
    if (loopCount >= 10000) 
    { throw new FilterException("UnDefVarFilterOptimizer: entered infinite " +
                        "loop when optimizing query tree");
    }
    topLevelRef = topLevelRefs[0];

    return topLevelRef;
  }
  
  
  private void removeSingleBadVar(Node filter, List<Node> stack, List<Integer> parentIndexStack,
      Node[] topLevelRefs, boolean[] didOptimizeArr)
      throws RDFException
  {
    int size;
    int i;
    Node parent;
    boolean isBound;
    ASTBooleanSpecialNode sNode;
    Node grandparent;
    Node newFilterElem ;
    
    // Traverse the subtree until a bad var is found or until we traversed
    // the whole subtree
    if (didOptimizeArr[0])
      return;
    else if (isBadVarNode((SimpleNode) filter))
    {
      // Replace the nearest boolean-typed ancestor
      for (i = stack.size()-2; i >= 0; i--)
      {
        if (!didOptimizeArr[0])
        {
          grandparent = (Node) stack.get(i);
          
          if (Filter.getNodeRetType((SimpleNode) grandparent, funcTypeMap)
               == 2)
          {
            didOptimizeArr[0] = true;
            sNode = new ASTBooleanSpecialNode(((SimpleNode) grandparent).parser,
                  -1);
            // 33: built-in call node
            isBound = (((SimpleNode) grandparent).id == 33 &&
                ((ASTBuiltInCall) grandparent).name.equals("BOUND"));
            // BOUND of an undefined variable is always false, so it becomes 1=0; any other
            // expression becomes null=null.
            if (isBound)
            {
              sNode.name = "(1=0)";
            }
            else
            {
              sNode.name = "(null=null)";
            }
            // At i 0 the ancestor is the root, so the root reference is replaced instead of a
            // child slot.
            if (i != 0)
            {
              parent = (Node) stack.get(i-1);
              parent.jjtAddChild(sNode, ((Integer) parentIndexStack.get(i)).intValue());
              sNode.jjtSetParent(parent);
            }
            else
            {
              topLevelRefs[0] = sNode;
            }
          }
        }
      }
      // No ancestor of type 2 was found, so the whole filter is replaced.
      if (!didOptimizeArr[0])
      { 
        sNode = new ASTBooleanSpecialNode(((SimpleNode) topLevelRefs[0]).parser,
                  -1);
        sNode.name = "(null=null)";
        // Keep a node of kind 21 at the top and put the replacement under a copy of it
        if (((SimpleNode) topLevelRefs[0]).id == 21)
        {
          Node oldFilter = topLevelRefs[0];
          newFilterElem = oldFilter.cloneNode();
          newFilterElem.jjtSetParent(oldFilter.jjtGetParent());
          sNode.jjtSetParent(newFilterElem);
          newFilterElem.jjtAddChild(sNode, 0);
          topLevelRefs[0] = newFilterElem;   
        }
        else
        {  
          topLevelRefs[0] = sNode;
        }
        didOptimizeArr[0] = true;  
      }
    }
    else
    { 
      size = filter.jjtGetNumChildren();
      for (i = 0; i < size; i++)
      { Node child = filter.jjtGetChild(i);
        // Both stacks must be pushed and popped together so that entry i of parentIndexStack is
        // the index of stack entry i in its parent.
        stack.add(child);
        parentIndexStack.add(new Integer(i));
        removeSingleBadVar(child, stack, parentIndexStack, topLevelRefs, didOptimizeArr);
        stack.remove(stack.size()-1);
        parentIndexStack.remove(parentIndexStack.size()-1);
      }
    }
  }
  
  
  private boolean isBadVarNode(SimpleNode node)
  { 
	  boolean result = false;
	  // 36: triple atom node
	  if (node.id == 36)
	  {
		  ASTTripleAtom tripleAtom = (ASTTripleAtom) node;
		  // Type 0 atoms are taken as variables; other atoms are never treated as undefined.
		  if (tripleAtom.type == 0 &&
				  !patternVars.contains(tripleAtom.name))
		  {
			  result = true; // the node is a variable which doesn't appear in patternVars
		  }
	  }
	  return result;
  }

}
