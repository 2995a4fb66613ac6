/*
 * Adds to LODAnalysisInfo a cost row for each node index and an order array; the class only stores
 * and returns both.
 */
package oracle.spatial.network.lod;

public class TspAnalysisInfo extends LODAnalysisInfo
{
  private double[][] tspCosts;
  private int[] tspOrder;

  public TspAnalysisInfo(
      LinkCostCalculator[] linkCostCalculators,
      NodeCostCalculator[] nodeCostCalculators,
      int weightType, int nodesNumber)
  {
    super(linkCostCalculators, nodeCostCalculators, weightType);
    // Only the outer array is allocated, so each row is null until setTspCosts fills it, and an
    // index outside 0 to nodesNumber-1 throws.
    this.tspCosts = new double[nodesNumber][];
  }

  public int[] getTspOrder() {
    return tspOrder;
  }

  public void setTspOrder(int[] order) {
    this.tspOrder = order;
  }

  public double[] getTspCosts(int i) {
    return tspCosts[i];
  }

  public void setTspCosts(int i, double[] costs) {
    this.tspCosts[i] = costs;
  }
}
