/*
 * Flattens nesting in a cloned query tree. Where an id 15 node has an id 17 child whose first
 * child is also id 15, the inner node's children replace that id 17 child in place. optimizeQuery
 * repeats single-collapse passes until one changes nothing, failing after 10000 passes.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

public class GGPCollapseOptimizer
  implements SparqlQueryOptimizer
{
  /**
   * Rebuilds the parent's child list, splicing in and reparenting the target's children at
   * targetIndex. Parent [a, W, c] with W at index 1 and target children [x, y] becomes [a, x, y,
   * c], with capacity 3 + 2 - 1.
   */
  public static void collapseGGP(Node parent, Node target, int targetIndex)
  {
    List<Node> myChildren = new ArrayList();
    for (int i = 0; i < parent.jjtGetNumChildren(); i++) {
      myChildren.add(parent.jjtGetChild(i));
    }
    ((SimpleNode)parent).children = null;
    parent.jjtSetInitCapacity(myChildren.size() + target.jjtGetNumChildren() - 1);
    
    int index = 0;
    Node child = null;
    for (int i = 0; i < myChildren.size(); i++) {
      if (i == targetIndex)
      {
        for (int j = 0; j < target.jjtGetNumChildren(); j++)
        {
          child = target.jjtGetChild(j);
          parent.jjtAddChild(child, index);
          child.jjtSetParent(parent);
          index++;
        }
      }
      else
      {
        parent.jjtAddChild((Node)myChildren.get(i), index);
        index++;
      }
    }
  }
  
  public Node optimizeQuery(Node query)
    throws RDFException, ParseException
  {
    Node retval = query.cloneSubTree();
    
    // The one-element array serves as a change flag shared through the recursion.
    boolean[] change = new boolean[1];
    change[0] = true;
    int maxTries = 10000;
    int numTries = 0;
    while ((change[0]) && (numTries < maxTries))
    {
      change[0] = false;
      collapseSingleGGP(retval, change);
      numTries++;
    }
    if (numTries >= maxTries) {
      throw new ParseException("GGPCollapseOptimizer: entered infinite loop when optimizing query tree");
    }
    return retval;
  }
  
  public void collapseSingleGGP(Node node, boolean[] change)
  {
    Node child = null;
    
    Node grandchild = null;
    if (!change[0])
    {
      if (((SimpleNode)node).id == 15) {
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
          child = node.jjtGetChild(i);
          if (((SimpleNode)child).id == 17)
          {
            grandchild = child.jjtGetChild(0);
            if (((SimpleNode)grandchild).id == 15)
            {
              change[0] = true;
              collapseGGP(node, grandchild, i);
            }
          }
          // After one collapse the pass stops, and the next loop iteration rescans from the root.
          if (!change[0]) {
            collapseSingleGGP(child, change);
          }
        }
      } else {
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
          collapseSingleGGP(node.jjtGetChild(i), change);
        }
      }
    }
  }
}
