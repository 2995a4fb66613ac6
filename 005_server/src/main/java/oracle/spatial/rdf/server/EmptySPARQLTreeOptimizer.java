/*
 * Removes empty children from a tree one at a time, restarting a depth-first scan from the root
 * after each removal. It stops when a scan finds none or the root itself reports empty.
 */
package oracle.spatial.rdf.server;

import java.util.Stack;

public class EmptySPARQLTreeOptimizer
  implements SPARQLTreeOptimizer
{
  public SPARQLTreeNode optimizeTree(SPARQLTreeNode tree)
  {
    boolean checkAgain = true;
    while ((!tree.isEmpty()) && (checkAgain)) {
      checkAgain = removeSingleEmptyNode(tree);
    }
    return tree;
  }
  
  private boolean removeSingleEmptyNode(SPARQLTreeNode tree)
  {
    boolean retval = false;
    Stack<SPARQLTreeNode> stack = new Stack();
    stack.push(tree);
    while ((!stack.isEmpty()) && (!retval))
    {
      SPARQLTreeNode node = (SPARQLTreeNode)stack.pop();
      for (int i = 0; i < node.getNumChildren(); i++)
      {
        SPARQLTreeNode child = node.getChild(i);
        if (child.isEmpty())
        {
          // Stops at the first removal because child indexes have shifted; optimizeTree then
          // rescans.
          node.removeChild(i);
          retval = true;
          break;
        }
        stack.push(child);
      }
    }
    return retval;
  }
}
