package oracle.spatial.network.lod;

/**
 * Interface which must be implemented by those who want 
 * to search for goal nodes.
 */
public interface LODGoalNode
{
  /**
   * Returns whether this node is the LogicalNetNode being 
   * searched for.
   * @param lNode the node to be checked
   * @return true or false according to the outcome of the checking 
   */
  public boolean isGoal(LogicalNetNode lNode);

  /**
   * Returns the user data categories required to be fetched 
   * for the node passed to isGoal method to evaluate isGoal expression. 
   * @return array of category ids
   */
  public int[] getUserDataCategories();
}
