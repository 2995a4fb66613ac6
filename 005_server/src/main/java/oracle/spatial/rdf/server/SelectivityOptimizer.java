package oracle.spatial.rdf.server;

import java.sql.SQLException;

/**
 * Orders the triple patterns of a BGP into an execution plan: a tree of operations whose leaves
 * are accesses to the triples matching one pattern and whose inner nodes are joins.
 */
public interface SelectivityOptimizer {

  /**
   * Builds the execution plan of the BGP's triple patterns.
   *
   * @return the plan, or null when the BGP has no triple pattern
   * @throws SQLException when the statistics cannot be read
   */
  public Plan optimize(SQLGenContext context, SPARQLBGP bgp) throws SQLException;

  /**
   * Visits the operations of a plan.
   */
  public interface OpVisitor {
    public void visit(Op.Data op);
    public void visit(Op.Access op);
    public void visit(Op.Join join);
  }

  /**
   * An operation of an execution plan.
   */
  public abstract static class Op {

    /**
     * Each subclass calls the visit overload of its own type.
     */
    public abstract void accept(OpVisitor visitor);

    /**
     * The triples matching one pattern, with their estimated number.
     */
    public static class Data extends Op {
      private final SelectivityEstimator.Stats stats;

      public Data(SelectivityEstimator.Stats stats) {
        this.stats = stats;
      }

      /**
       * These come from the statistics and are estimates, not counts read from the data.
       */
      public TriplesBlock getTriple() {
        return stats.getTriple();
      }

      public long getNumMatching() {
        return stats.getNumMatching();
      }

      public void accept(OpVisitor visitor) {
        visitor.visit(this);
      }

      public String toString() {
        return stats.toString();
      }
    }

    /**
     * The way the triples of one pattern are read.
     */
    public static class Access extends Op {
      public static enum Type { FULL }

      private final Type type;
      private final Data data;

      public Access(Type type, Data data) {
        this.type = type;
        this.data = data;
      }

      public Data getData() {
        return data;
      }

      public void accept(OpVisitor visitor) {
        visitor.visit(this);
      }

      public String toString() {
        return type + "(" + data + ")";
      }
    }

    /**
     * A join of two operations; the left one is evaluated first.
     */
    public static class Join extends Op {
      public static enum Type { HASH }

      private final Type type;
      private final Op left;
      private final Op right;

      public Join(Type type, Op left, Op right) {
        this.type = type;
        this.left = left;
        this.right = right;
      }

      public Op getLeft() {
        return left;
      }

      public Op getRight() {
        return right;
      }

      public void accept(OpVisitor visitor) {
        visitor.visit(this);
      }

      public String toString() {
        return type + " JOIN(" + left + ", " + right + ")";
      }
    }
  }

  /**
   * An execution plan: the root operation.
   */
  public static class Plan {
    private final Op root;

    public Plan(Op root) {
      this.root = root;
    }

    public Op getExecutionRoot() {
      return root;
    }

    /**
     * The number of joins in the plan: one less than the number of triple patterns.
     */
    public int getNumJoins() {
      // Each join has two inputs, so three patterns joined pairwise give two joins.
      return countJoins(root);
    }

    private static int countJoins(Op op) {
      // Data and Access are leaves and add nothing.
      if (op instanceof Op.Join) {
        Op.Join join = (Op.Join) op;
        return 1 + countJoins(join.getLeft()) + countJoins(join.getRight());
      }
      return 0;
    }

    public String toString() {
      // A null root prints as "null" instead of throwing.
      return String.valueOf(root);
    }
  }
}
