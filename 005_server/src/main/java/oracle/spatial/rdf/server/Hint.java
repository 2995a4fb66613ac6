package oracle.spatial.rdf.server;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Hint class, encapsulating hints that may be applied to 
 * a query submitted to the RDF server.  Hint can encapsulate three possible
 * types of hints:
 * 
 * 1. SQLHints for general SQL hints that affect the query encoding
 *    these affect the entire query and will be attached to the
 *    outer-most generated query
 *    
 * 2. BGP Join Hints are the optimizer hints that affect the join 
 *    order in the generated query inside of a basic graph pattern.
 * 
 * 3. Query Encoding options
 * 
 */
public class Hint {

  /**
   * Hint with no SQL hints, no joiner optimizer hints, and no query encoding options
   */
  public static final Hint EMPTY_HINT = 
    new Hint(new TreeSet<SQLHint>(),
             new TreeSet<JoinHint>(),
             new TreeSet<QueryOption>());
  
  private final Set<SQLHint> sqlHints;
  
  private final Set<JoinHint> bgpJoinHints;
  
  private final Set<QueryOption> queryOptions;
  
  /**
   * Constructs a new Hint instance from the parameters given.  
   * 
   * @param sqlHints
   * @param bgpJoinHints
   * @param queryOptions
   */
  public Hint(Collection<? extends SQLHint> sqlHints,
              Collection<? extends JoinHint> bgpJoinHints,
              Collection<? extends QueryOption> queryOptions) {
    // Hints are copied into TreeSets, so every element must be Comparable; SQLHint ordering comes
    // from compareTo, and the enums use declaration order.
    Set<SQLHint> sqls = new TreeSet<SQLHint>();
    Set<JoinHint> bgps = new TreeSet<JoinHint>();
    Set<QueryOption> qos = new TreeSet<QueryOption>();
    
    // A null collection counts as empty.
    if (sqlHints != null) {
      sqls.addAll(sqlHints);
    }
    
    if (bgpJoinHints != null) {
      bgps.addAll(bgpJoinHints);
    }

    if (queryOptions != null) {
      qos.addAll(queryOptions);
    }

    // The sets are read-only views over private copies, so later changes to the caller's
    // collections do not reach this Hint.
    this.sqlHints = Collections.unmodifiableSet(sqls);
    this.bgpJoinHints = Collections.unmodifiableSet(bgps);
    this.queryOptions = Collections.unmodifiableSet(qos);
  }
  
  /**
   * Merges the given Hint instance with the current Hint and
   * returns a newly-allocated instance representing the union of
   * the SQLHints, BGPJoinHints, and QueryOptions of the two.
   * @param other
   * @return
   */
  public Hint merge(Hint other) {
    // A null argument returns this instance unchanged rather than a copy.
    if (other == null) {
      return this;
    }
    // HashSets suffice here because the constructor re-sorts the union into TreeSets.
    Set<SQLHint> sqlHints = new HashSet<SQLHint>();
    Set<JoinHint> joinHints = new HashSet<JoinHint>();
    Set<QueryOption> queryOptions = new HashSet<QueryOption>();
    
    sqlHints.addAll(getSQLHints());
    joinHints.addAll(getBGPJoinHints());
    queryOptions.addAll(getQueryOptions());
    
    sqlHints.addAll(other.getSQLHints());
    joinHints.addAll(other.getBGPJoinHints());
    queryOptions.addAll(other.getQueryOptions());
    
    return new Hint(sqlHints, joinHints, queryOptions);
  }
  
  public Set<SQLHint> getSQLHints() {
    return sqlHints;
  }
  
  public Set<JoinHint> getBGPJoinHints() {
    return bgpJoinHints;
  }
  
  public Set<QueryOption> getQueryOptions() {
    return queryOptions;
  }

  @Override
  public int hashCode() {
    int hash = 17;
    hash = hash * 31 + getSQLHints().hashCode();
    hash = hash * 31 + getBGPJoinHints().hashCode();
    hash = hash * 31 + getQueryOptions().hashCode();
    return hash;
  }

  @Override
  public boolean equals(Object compObj) {
    if (compObj == this) {
      return true;
    }
    
    if (compObj instanceof Hint) {
      Hint that = (Hint) compObj;
      return this.getSQLHints().equals(that.getSQLHints())
        && this.getBGPJoinHints().equals(that.getBGPJoinHints())
        && this.getQueryOptions().equals(that.getQueryOptions());
    }
    return false;
  }

  /**
   * Representation of a SQL hint
   * 
   */
  public static class SQLHint implements Comparable<SQLHint> {

    private static final String PAREN_FORMAT = "%1$s(%2$s)";
    private static final String BOOLEAN_FORMAT = "%1$s=%2$s";
    private static final String NO_ARG_FORMAT = "%1$s%2$s";
    
    
    /**
     * Representation of a single argument of a 
     * SQL hint.  Hint arguments can either be
     * static (fixed values) or variable, subject
     * to substitution, such as a table name
     * 
     */
    public static class Arg implements Comparable<Arg> {
      
      private final boolean variable;
      
      private final String value;

      private Arg(String value, boolean variable) {
        // These checks only run with assertions enabled; otherwise a null value fails later, and a
        // blank value is accepted.
        assert (value != null) :
          "Hint.SQLHint.Arg constructor given null value";
        
        assert (value.trim().length() > 0) : 
          "Hint.SQLHint.Arg constructor given empty value";
          
          this.variable = variable;
        this.value = value;
      }
      
      /**
       * Static Arg instances are values that have
       * fixed arguments in a hints
       * 
       * @param value
       * 
       * @return a new Static Arg instance 
       * 
       * @throws AssertionError
       *           if value is null or has a string length of zero
       */
      public static Arg createStaticArgument(String value) {
        return new Arg(value, false);
      }

      /**
       * Variable Arg instances are values that may
       * be substituted for their argument in a hint.
       * Substitution replaces the variable's value
       * with a generated variable name used in a query
       * 
       * @param value
       * 
       * @return a new Variable Arg instance 
       * 
       * @throws AssertionError
       *           if value is null or has a string length of zero
       */
      public static Arg createVariableArgument(String value) {
        return new Arg(value, true);
      }
      
      /**
       * Get the value of this Arg
       * 
       * @return
       */
      public String getValue() {
        return value;
      }
      
      /**
       * Determines if this Arg represents a variable field
       * @return
       */
      public boolean isVariable() {
        return variable;
      }
      
      /**
       * Determines if this Arg represents a static value
       * @return
       */
      public boolean isStatic() {
        return !variable;
      }
      
      public int hashCode() {
        // NOTE ignores case of value
        int hash = 17;
        // The value is upper-cased so the hash agrees with equals, which ignores case.
        hash = hash * 31 + getValue().toUpperCase().hashCode();
        hash = hash * 31 + (isVariable() ? 0 : 1);
        return hash;
      }
      
      public boolean equals(Object compObj) {
        if (this == compObj) {
          return true;
        }
        
        if (compObj instanceof Arg) {
          Arg that = (Arg) compObj;
          return this.isVariable() == that.isVariable()
            && this.getValue().equalsIgnoreCase(that.getValue());
        }
        return false;
      }
      
      public String toString() {
        return getValue();
      }

      @Override
      public int compareTo(Arg that) {
        // Variable arguments sort before static ones, then by value with case counted. Two args
        // that differ only in case are equal but compare as nonzero.
        if (this.isVariable() && !that.isVariable()) {
          return -1;
        } else if (!this.isVariable() && that.isVariable()) {
          return 1;
        }
        
        return this.getValue().compareTo(that.getValue());
      }
    }
    
    private final String name;
    private final List<Arg> arguments;
    
    private final String format;
    
    private SQLHint(String name, Collection<? extends Arg> arguments, String format) {
      assert (name != null) :
        "Hint.SQLHint constructor given null name";
        
      assert (name.trim().length() > 0) :
        "Hint.SQLHint constructor given empty name";
        
      this.name = name;
      this.format = format;
      
      // The arguments are copied into a read-only list, so order is kept and a null collection
      // gives an empty list.
      List<Arg> args = new LinkedList<Arg>();
      
      if (arguments != null) {
        for (Arg arg : arguments) {
          args.add(arg);
        }
      }
      this.arguments = Collections.unmodifiableList(args);
    }
    
    /**
     * Creates a new SQLHint instance with the given name, but without any argument.
     *
     * @param name
     * @return
     * @throws AssertionError
     *           if name is null or has a string length of zero
     *           
     * @see String#trim()
     */
    public static SQLHint createNoArgHint(String name) {
      // NO_ARG_FORMAT places the empty argument string right after the name, so "ORDERED" formats
      // as "ORDERED".
      return new SQLHint(name, new LinkedList<Arg>(), NO_ARG_FORMAT);
    }
    
    /**
     * Creates a new SQLHint instance with a single argument.  If isBool
     * is true, then the hint is formatted with an = sign between the hint
     * name and the argument, i.e., HINT=ARG.  Otherwise, the argument is provided
     * as with any other Paren Hint, such as, HINT(/paren hint args here/).
     * 
     * @param name
     * @param arg
     * @param isBool
     * @return
     * @throws AssertionError
     *           if name is null or has a string length of zero
     *           
     * @see String#trim()
     */
    public static SQLHint createSingleArgHint(String name, Arg arg, boolean isBool) {
      Collection<Arg> args = new LinkedList<Arg>();
      args.add(arg);
      return new SQLHint(name, 
                         args,
                         (isBool) ? BOOLEAN_FORMAT : PAREN_FORMAT);
    }
    
    /**
     * Creates a new SQLHint instance from the given arguments.
     * If no arguments are given, the hint is generated as though 
     * it had no arguments, such as:  X.  Otherwise, the hints arguments
     * are generated in parentheses directly after the hint name:  X(A B C),
     * where A, B, and C are the first, second, and third arguments supplied.
     * If an argument is variable and a substitution is made, then it will
     * replace the argument's value
     * 
     * @param name
     * @param arguments
     * 
     * @return a new SQLHint instance
     * @throws AssertionError
     *           if name is null or has a string length of zero
     */
    public static SQLHint createMultiArgHint(String name, 
                                             Collection<? extends Arg> arguments) {
      // This throws NullPointerException on null arguments, unlike the constructor.
      if (arguments.isEmpty()) {
        return createNoArgHint(name);
      }
      
      return new SQLHint(name, arguments, PAREN_FORMAT);
    }
    
    /**
     * Get the name of this SQL hint
     * @return
     */
    public String getName() {
      return name;
    }
    
    /**
     * Gets the arguments of this SQL hint
     * 
     * @return
     */
    public List<Arg> getArguments() {
      return arguments;
    }
    
    /**
     * Get the set of variable arguments of this SQL hint
     * 
     * @return
     */
    public Set<Arg> getVariables() {
      Set<Arg> vars = new HashSet<Arg>();
      for (Arg arg : arguments) {
        if (arg.isVariable()) {
          vars.add(arg);
        }
      }
      return vars;
    }
    
    /**
     * Generates the SQL string for this hint without substituting
     * values for variable arguments.
     * 
     * @return
     */
    public String toSQLString() {
      return toSQLString(null);
    }
    
    /**
     * Generates the SQL string representing this SQL hint.  Uses the 
     * mapping to substitute values for any variable argument.
     * 
     * @param map optional mapping of arguments to legitimate alias names
     * @return the SQL string for this hint
     */
    public String toSQLString(Map<Arg,String> map) {
      StringBuilder builder = new StringBuilder();
      
      if (!arguments.isEmpty()) {
        for (Arg var : arguments) {
          String val = null;
          // Values are looked up by Arg equality, which ignores case. A mapped value replaces only
          // variable arguments; static ones always print as given.
          if (map != null && map.containsKey(var)) {
            val = map.get(var);
          }
          
          if (builder.length() > 0) {
            builder.append(" ");
          }
          
          if (var.isVariable() && val != null) {
            builder.append(val);
          } else {
            builder.append(var.getValue());
          }
        }
      }
      
      // For example, name LEADING with args t1 and ?v, where v maps to T0, gives "LEADING(t1 T0)".
      return String.format(format, this.name, builder.toString());
    }
    
    /**
     * Generates the SQL string representing this SQL hint.  
     * Equivalent to toSQLString(null).
     * 
     * @return this SQL hint as SQL
     */
    public String toString() {
      return toSQLString(new HashMap<Arg,String>());
    }
    
    public int hashCode() {
      int hash = 17;
      // The name is upper-cased so the hash agrees with equals, which ignores the name's case.
      hash = hash * 31 + getName().toUpperCase().hashCode();
      hash = hash * 17 + getArguments().hashCode();
      return hash;
    }
    
    public boolean equals(Object compObj) {
      if (this == compObj) {
        return true;
      }
      
      if (compObj instanceof SQLHint) {
        SQLHint that = (SQLHint) compObj;
        // NOTE ignores case of name
        return this.getName().equalsIgnoreCase(that.getName())
          && this.getArguments().equals(that.getArguments());
      }
      return false;
    }

    @Override
    public int compareTo(SQLHint thatHint) {
      
      // Names compare with case counted, fewer arguments sort first, and then args are compared in
      // turn. A TreeSet therefore keeps hints whose names differ only in case as separate entries,
      // even though equals calls them equal.
      if (!thatHint.getName().equals(getName())) {
        return getName().compareTo(thatHint.getName());
      } else if (thatHint.getArguments().size() != getArguments().size()) { 
        return getArguments().size() - thatHint.getArguments().size();
      } else {
        // same name and the same number of arguments
        for (int i=0; i<thatHint.getArguments().size(); i++) {
          Arg thisArg = this.getArguments().get(i);
          Arg thatArg = thatHint.getArguments().get(i);
          if (thisArg.compareTo(thatArg) != 0) {
            return thisArg.compareTo(thatArg);
          }
        }
      }
      return 0;
    }
  }
  
  /**
   * Enumeration of the hint for join order, such as USE_NL, 
   * USE_HASH, etc.  The enumeration provides utility methods for
   * serializing the hints into a SQL hint string format.
   * 
   */
  public enum JoinHint {
    
    /**
     * Requests the use of a nested loop join on 
     * the given arguments
     */
    USE_NL("USE_NL", Type.PAIR),
    
    /**
     * Requests the use of a hash join on the given arguments
     */
    USE_HASH("USE_HASH", Type.PAIR),
    
    /**
     * Requests a swap of the build and probe inputs of the
     * next hash join
     */
    SWAP_JOIN_INPUTS("SWAP_JOIN_INPUTS", Type.RIGHT_ONLY),
    
    /**
     * Requests NO_MERGE separately for each of the given arguments
     */
    NO_MERGE("NO_MERGE", Type.INDIVIDUAL);

    private final String name;
    private final Type type;
    
    private JoinHint(String name, Type type) {
      assert name != null :
        "JoinHint given null name";
      
      assert name.trim().length() > 0 :
        "JoinHint given no (empty) name";
      
      assert type != null :
        "JoinHint given null type";
      
      // Names are stored upper-cased; SQL output and toString use this form.
      this.name = name.toUpperCase();
      this.type = type;
    }
    
    public String getName() {
      return name;
    }
    
    private Type getType() {
      return type;
    }
    
    /**
     * The format is chosen by type. For example, PAIR with a and b gives "USE_NL(a b)", and
     * INDIVIDUAL gives "NO_MERGE(a) NO_MERGE(b)". RIGHT_ONLY ignores left.
     */
    public String toSQLString(String left, String right) {
      return type.format(name, left, right);
    }
    
    public String toString() {
      return name;
    }
    
    private static enum Type {
      /**
       * In these formats, %1$s is the hint name, %2$s the left alias and %3$s the right alias.
       */
      INDIVIDUAL("%1$s(%2$s) %1$s(%3$s)"),
      PAIR("%1$s(%2$s %3$s)"),
      LEFT_ONLY("%1$s(%2$s)"),
      RIGHT_ONLY("%1$s(%3$s)");
      
      private String format;
      
      private Type(String format) {
        this.format = format;
      }
      
      public String format(String name, String left, String right) {
        return String.format(format, name, left, right);
      }
    }
  }
  
  /**
   * Each constant carries a separate option name, which may differ from the constant's name;
   * toString and getName return that option name.
   */
  public enum QueryOption {

    USE_EXACT_VALS("GET_EXACT_VALUES"),

    NO_OPT_TRANS_FOR_LEADING("NO_OPT_TRANSITIVITY"),

    USE_WITH("USE_WITH"),
    
    BGP_PUSH_DOWN("PULL_PARENT_BGP"),
    
    ALL_LOCAL_VALUE_HASH("ALL_LOCAL_VALUE_HASH"),
    
    ALL_LOCAL_VALUE_NL("ALL_LOCAL_VALUE_NL"),
    
    ALL_NONLOCAL_VALUE_HASH("ALL_NONLOCAL_VALUE_HASH"),

    ALL_NONLOCAL_VALUE_NL("ALL_NONLOCAL_VALUE_NL"),
    
    ALL_NONLOCAL_VALUE_NO_MERGE("ALL_NONLOCAL_VALUE_NO_MERGE"),

    ALL_LINK_HASH("ALL_LINK_HASH"), 
    
    ALL_LINK_NL("ALL_LINK_NL");

    String name;

    private QueryOption(String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }

    public String toString() {
      return this.name;
    }
  }

}
