package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Iterator;

/**
  * Utility class with static methods for combining constraints.
  * Listed methods combine two or more constraints into a constraint
  * of the same type <code>LODNetworkConstraint</code>
  * The evaluation is achieved in combined constraint, following 
  * an 'short-circuit' policy: an OR is evaluated to true as soon as one of its
  * sub-constraints is <code>true</code>, and an AND as soon as 
  * one of its sub-constraints is <code>false</code>.
 */
public class ConstraintOperator {
  
  /**
   * Constants implementing the operators and|or|not
   */
  private static final int AND = 1;
  private static final int OR = 2;
  private static final int NOT = 3;
  
  /**
    * Method to combine N constraints using an AND operator 
    * 
    * @param constraints  An array of the constraints.
    * @return A new combined constraint, here AND 
    */
  public static LODNetworkConstraint and(LODNetworkConstraint[] constraints)
  {
    return new CombinedConstraint(constraints,AND);
  }

  /**
    * Method to combine N constraints using an OR operator 
    * 
    * @param constraints  An array of the constraints.
    * @return  A new combined constraint, here OR
    */
  public static LODNetworkConstraint or(LODNetworkConstraint[] constraints)
  {
    return new CombinedConstraint(constraints,OR);
  }

  /**
    * Method to NOT a constraint 
    * 
    * @param constraint  The constraint to be negated.
    * @return  A new negated constraint
    */
  public static  LODNetworkConstraint not(LODNetworkConstraint constraint)
  {
    LODNetworkConstraint[] constraints=new LODNetworkConstraint[1];
    constraints[0]=constraint;
    return new CombinedConstraint(constraints,NOT);
  }

/**
 * Internal class used to implement the Constraint Operators
 */
  private static class CombinedConstraint
    implements LODNetworkConstraint
  {

    /**
     * operator used to combine constraints
     */
    private int operator;
    
    /**
     * constraint array to be combined
     */
    private LODNetworkConstraint[] constraints;
    
    /**
     * Constructs a Combined constraint
     */
    CombinedConstraint(LODNetworkConstraint[] constraints,int operator)
    {
      this.operator=operator;
      this.constraints=constraints;
    }
    
    /**
     * Checks if a constraint is satisfied
     */
    public boolean isSatisfied(LODAnalysisInfo analysisInfo)
    {
      // An AND of no constraints is true. An OR of no constraints is also true, and a null entry
      // inside an OR counts as satisfied. A NOT of no constraints is false.
      switch (operator) 
      {
        case AND:
          if (constraints == null) {
            return true;
          }
          
          for(int i=0;i<constraints.length;i++) 
          {
            // A null entry is skipped in AND, so it never makes the result false.
            if ((constraints[i]!=null) && !constraints[i].isSatisfied(analysisInfo)) {
              return false;
            }
          }
            
          return true;
          
        case OR:
          if (constraints == null) { 
            return true;
          }
          
          for(int i=0;i<constraints.length;i++) 
          {
            if ((constraints[i]==null) || constraints[i].isSatisfied(analysisInfo)) {
              return true;
            }
          }
          
          return false;
         
        case NOT:
          if (constraints == null) {
            return false;
          }
          // NOT looks only at the first entry; a null first entry gives false.
          if (constraints[0] != null) {
            return !constraints[0].isSatisfied(analysisInfo);
          }
          return false;
          
        default:
          return true;
      }
    }
    /**
     * Returns number of user object
     * @return number of user objects, null will return 0
     */
    public int getNumberOfUserObjects() {
      if (constraints == null) {
        return 0;
      }
      int nobjs = 0;
      for (int i=0; i < constraints.length; i++) {
        if (constraints[i] != null) {
          // Sub-constraints share user objects by index, so the count is the largest of theirs,
          // not the sum.
          nobjs = Math.max(nobjs,constraints[i].getNumberOfUserObjects());
        }
      }
      return nobjs;
    }
    /**
     * Returns true if current node is partially expanded
     * @return true if current node is partially expanded, 
     * a null constraint will return false.
     */
    public boolean isCurrentNodePartiallyExpanded(LODAnalysisInfo analysisInfo) {
      if (constraints == null) {
        return false;
      }
      for (int i=0; i < constraints.length; i++) {
        if (constraints[i] != null) {
          if (constraints[i].isCurrentNodePartiallyExpanded(analysisInfo))
            return true;
        }
      }
      return false;
    }
    /**
     * Returns true if next node is partially expanded
     * @return true if next node is partially expanded, 
     * a null constraint will return false.
     */
    public boolean isNextNodePartiallyExpanded(LODAnalysisInfo analysisInfo) {
      if (constraints == null) {
        return false;
      }
      for (int i=0; i < constraints.length; i++) {
        if (constraints[i] != null) {
          if (constraints[i].isNextNodePartiallyExpanded(analysisInfo))
            return true;
        }
      }
      return false;
    }
    /**
     * Returns the user data categories
     * @return categories, null will return null
     */
    public int[] getUserDataCategories() {
      if (constraints == null) {
        return null;
      }
      // The set drops categories that appear more than once; for example {1,2} and {2,3} give
      // three categories, in no fixed order.
      HashSet catgs = new HashSet();
      for (int i=0; i < constraints.length; i++) {
        LODNetworkConstraint current = constraints[i];
        if (current != null) {
          int[] categories = current.getUserDataCategories();
          if (categories != null) {
            for (int j=0; j < categories.length; j++) {
              catgs.add(categories[j]);
            }
          }
        }
      }
      // Returns null rather than an empty array when no sub-constraint has categories, to match
      // what a single constraint returns.
      if (catgs.size() == 0) {
        return null;
      }
      int[] catgArray = new int[catgs.size()];
      int cnt = 0;
      Iterator catgsIt = catgs.iterator();
      while (catgsIt.hasNext()) {
        catgArray[cnt++] = (Integer)catgsIt.next();
      }
      return catgArray;
    }

    public void reset() {
      if (constraints == null) {
        return;
      }
      for (int i=0; i < constraints.length; i++) {
        if (constraints[i] != null)
          constraints[i].reset();
      }
    }
  }
}
