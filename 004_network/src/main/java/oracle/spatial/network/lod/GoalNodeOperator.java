package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class is used to combine different goal nodes to form 
 * a single goal node with respective logical operator (AND, OR, NOT)
 */
public class GoalNodeOperator
{
  /**
   * Only the three factory methods create combined nodes, so isGoal's default branch (true) is not
   * reached through them.
   */
  private final static int AND = 1;
  private final static int OR = 2;
  private final static int NOT = 3;

  /**
   * Creates a goal node combining goal nodes in an array with logical AND
   * @param goalNodes the goal nodes to be combined
   * @return the goal node whose every node should satisfy exactly all the goal 
   * nodes in the array
   */
  public static LODGoalNode and(LODGoalNode[] goalNodes)
  {
    return new CombinedGoalNode(goalNodes, AND);
  }

  /**
   * Creates a goal node combining goal nodes in an array with logical OR
   * @param goalNodes the goal nodes to be combined
   * @return the goal node whose every node should satisfy at least one of 
   * all the goal nodes in the array
   */
  public static LODGoalNode or(LODGoalNode[] goalNodes)
  {
    return new CombinedGoalNode(goalNodes, OR);
  }

  /**
   * Creates a goal node combining goal node with logical NOT
   * @return the goal node whose every node should not satisfy
   * the goal node
   */
  public static LODGoalNode not(LODGoalNode goalNode)
  {
    LODGoalNode[] goalNodes = new LODGoalNode[1];
    goalNodes[0] = goalNode;
    // NOT consults element 0 only.
    return new CombinedGoalNode(goalNodes, NOT);
  }

  private static class CombinedGoalNode implements LODGoalNode
  {
    private int operator;
    private LODGoalNode[] goalNodes;

    CombinedGoalNode(LODGoalNode[] goalNodes, int operator)
    {
      this.operator = operator;
      // The caller's array is kept, not copied, so later changes to it change the evaluation.
      this.goalNodes = goalNodes;
    }

    /**
     * Returns whether a supplied logical node evaluates to a goal node
     * according to the logic expressed by the operator of the node and the 
     * element goal nodes.
     * @param ln a LogicalNetNode object to be evaluated on the element goal nodes 
     * according to the logic expressed by the operator
     * of the node
     * @return true or false
     */
    public boolean isGoal(LogicalNetNode ln)
    {
      switch(operator) {
      case AND :
        // A null array makes AND and OR true and NOT false.
        if(goalNodes == null)
          return true;
        for(int i=0; i<goalNodes.length; i++) {
          // AND skips null elements, so an array of only nulls evaluates to true.
          if(goalNodes[i] == null)
            continue;
          if(!goalNodes[i].isGoal(ln))
            return false;
        }
        return true;
      case OR :
        if(goalNodes == null)
          return true;
        for(int i=0; i<goalNodes.length; i++) {
          // In OR a null element makes the whole result true, while an empty array gives false.
          if(goalNodes[i] == null)
            return true;
          if(goalNodes[i].isGoal(ln))
            return true;
        }
        return false;
      case NOT :
        if(goalNodes == null)
          return false;
        // NOT of a null goal node is false, not true.
        if(goalNodes[0] == null)
          return false;
        else                    
          return !goalNodes[0].isGoal(ln);
      default :
        return true;
      }
    }

    /**
     * Returns the union of the user data categories of the element goal nodes
     * @return array of category ids, or null if there are none
     */
    public int[] getUserDataCategories()
    {
      // The set removes duplicate ids, and the output order follows HashSet iteration, which is
      // unspecified.
      if(goalNodes == null)
        return null;
      HashSet<Integer> cats = new HashSet();
      for(int i=0; i<goalNodes.length; i++) {
        LODGoalNode lgn = goalNodes[i];
        if(lgn == null)
          continue;
        int[] lcats = lgn.getUserDataCategories();
        if(lcats != null) {
          for(int j=0; j<lcats.length; j++)
            cats.add(lcats[j]);
        }
      }
      // An empty union returns null rather than an empty array.
      if(cats.size() == 0)    
        return null;
      int[] catArray = new int[cats.size()];
      int k=0;
      Iterator<Integer> it = cats.iterator();
      while(it.hasNext()){
        catArray[k++] = it.next();
      }

      return catArray;
    }
  }    
}
