package oracle.spatial.rdf.server;

/**
 * A node of the SPARQL parse tree. The parser links nodes through these calls; the optimizers
 * use the same calls, plus the clone methods, to rebuild trees.
 */
public interface Node {

  /** Called when the node has been made the current node. */
  public void jjtOpen();

  /** Called after all the child nodes have been added. */
  public void jjtClose();

  /**
   * Sets only the parent link; the parent's child array changes only through jjtAddChild.
   */
  public void jjtSetParent(Node n);

  public Node jjtGetParent();

  /** Adds the node as child i, growing the child array when needed. */
  public void jjtAddChild(Node n, int i);

  /**
   * The index must be below jjtGetNumChildren.
   */
  public Node jjtGetChild(int i);

  /**
   * May count empty child slots.
   */
  public int jjtGetNumChildren();

  /** Replaces the children by an empty child array of the given size. */
  public void jjtSetInitCapacity(int n);

  /** A copy of this node alone: same class and fields, no parent and no children. */
  public Node cloneNode();

  /** A copy of this node and all nodes below it, linked the same way. */
  public Node cloneSubTree();
}
