package oracle.spatial.rdf.server;

/**
 * Base class of the parse tree nodes: node id (see sparqlParseTreeConstants), the parser that
 * built the node, the parent and the child array.
 */
public class SimpleNode implements Node {
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected sparqlParse parser;

  public SimpleNode(int i) {
    id = i;
  }

  public SimpleNode(sparqlParse p, int i) {
    this(i);
    parser = p;
  }

  public void jjtOpen() {
  }

  public void jjtClose() {
  }

  public void jjtSetParent(Node n) {
    parent = n;
  }

  public Node jjtGetParent() {
    return parent;
  }

  /**
   * Grows the array to exactly i + 1, so adding children out of order leaves null slots that still
   * count as children.
   */
  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      children = new Node[i + 1];
    } else if (i >= children.length) {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) {
    return children[i];
  }

  public int jjtGetNumChildren() {
    // Counts slots, not non-null children.
    return (children == null) ? 0 : children.length;
  }

  public void jjtSetInitCapacity(int n) {
    // Drops any children already there.
    children = new Node[n];
  }

  /**
   * Creates a node of this node's own class with the same parser and id; subclasses with fields
   * of their own override it and copy them.
   */
  public Node cloneNode() {
    SimpleNode c;
    // The reflective path needs a public (sparqlParse, int) constructor in each subclass; without
    // one, cloning throws RDFRuntimeException.
    if (getClass() == SimpleNode.class) {
      c = new SimpleNode(parser, id);
    } else {
      try {
        c = getClass().getConstructor(sparqlParse.class, int.class).newInstance(parser, id);
      } catch (Exception e) {
        throw new RDFRuntimeException("Error cloning query tree [" + getClass().getName() + "]");
      }
    }
    return c;
  }

  public Node cloneSubTree() {
    // The copy has no parent; only the copied children are linked to it.
    Node c = cloneNode();
    for (int i = 0; i < jjtGetNumChildren(); i++) {
      Node child = children[i].cloneSubTree();
      c.jjtAddChild(child, i);
      child.jjtSetParent(c);
    }
    return c;
  }

  public String toString() {
    // A negative id prints as an empty string.
    return (id >= 0) ? sparqlParseTreeConstants.jjtNodeName[id] : "";
  }

  public String toString(String prefix) {
    return prefix + toString();
  }

  /** The subtree as text, one node a line, each level indented one more space. */
  public String dumpToStr(String prefix) {
    StringBuffer sb = new StringBuffer(toString(prefix));
    for (int i = 0; i < jjtGetNumChildren(); i++) {
      SimpleNode n = (SimpleNode) children[i];
      // Null slots are skipped.
      if (n != null) {
        sb.append("\n").append(n.dumpToStr(prefix + " "));
      }
    }
    return sb.toString();
  }
}
