package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Supplies triple counts and per-pattern selectivity from the models, for planning BGP evaluation.
 */
public interface SelectivityEstimator {

  /**
   * Represents a simple triple pattern in models with the number of matching
   * triples and the triple selectivity. When referring to selectivity, we
   * mean the ratio of the matching triples to the totality of triples.
   */
  public static class Stats {

    private final long numMatching;
    private final BigDecimal selectivity;
    private final Set<String> vars;
    private final TriplesBlock triple;


    // --- INITIALIZATION -------------------------------------------

    public Stats(long numMatching, BigDecimal selectivity,
                 TriplesBlock triple) {
      this.numMatching = numMatching;
      this.selectivity = selectivity;
      this.vars = extractVariables(triple);
      this.triple = triple;
    }


    private static Set<String> extractVariables(TriplesBlock triple) {
      Set<String> vars = new HashSet<String>();
      if (triple.getSubject().isVariable())
        vars.add(triple.getSubject().getName());
      if (triple.getPredicate().isVariable())
        vars.add(triple.getPredicate().getName());
      if (triple.getObject().isVariable())
        vars.add(triple.getObject().getName());
      return vars;
    }


    // --- ACCESSORS ------------------------------------------------

    public Set<String> getVars() {
      return vars;
    }

    public int getNumVars() {
      return vars.size();
    }

    public long getNumMatching() {
      return numMatching;
    }

    public BigDecimal getSelectivity() {
      return selectivity;
    }

    public TriplesBlock getTriple() {
      return triple;
    }


    // --- UTILS ----------------------------------------------------

    public int numVarsInCommon(Collection<? extends String> vars) {
      int ret = 0;
      for (String var : this.vars) {
        if (vars.contains(var))
          ret++;
      }
      return ret;
    }


    // --- OBJECT ---------------------------------------------------

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o instanceof Stats) {
        Stats that = (Stats) o;
        return getTriple().equals(that.getTriple());
      }
      return false;
    }


    @Override
    public int hashCode() {
      return getTriple().hashCode();
    }


    @Override
    public String toString() {
      return String.format(
          "[%4.2f | % 12d] %s",
          selectivity.doubleValue(),
          numMatching,
          triple.toString());
    }

  }  // Stats


  /**
   * Represents a model name plus a flag specifying if the model name
   * indicates a virtual model name or not.
   */
  public static class Model {

    private final String name;
    private final boolean virtual;


    // --- INITIALIZATION -------------------------------------------

    public Model(String name, boolean virtual) {
      this.name = name;
      this.virtual = virtual;
    }


    // --- ACCESSORS ------------------------------------------------

    public String getName() {
      return name;
    }

    public boolean isVirtual() {
      return virtual;
    }


    // --- OBJECT ---------------------------------------------------

    public boolean equals(Object that) {
      if (this == that)
        return true;
      if (that instanceof Model) {
        Model model = (Model) that;
        if (getName().equalsIgnoreCase(model.getName()) &&
            isVirtual() == model.isVirtual())
          return true;
      }
      return false;
    }


    public int hashCode() {
      final int PRIME = 31;
      int result = 17;
      result = PRIME * result + 
        getName().toUpperCase().hashCode();
      result = PRIME * result +
        Boolean.valueOf(isVirtual()).hashCode();
      return result;
    }


    public String toString() {
      return name;
    }

  }  // Model


  /**
   * Returns the total number of triples across the specified models.
   * @param models  models
   * @return the total number of triples
   * @throws SQLException database error
   */
  public long getTotalNumTuples(Set<Model> models) throws SQLException;


  /**
   * Returns the selectivity number of each triple pattern evaluated
   * against the specified models.
   * @param models          set of models
   * @param bgp             SPARQL BGP
   * @param triples         triples from the BGP
   * @return an unordered set of statistics for each triple
   * @throws SQLException   implementation dependent
   */
  public Set<Stats> getTripleStats(Set<Model> models,
                                   SPARQLBGP bgp,
                                   Set<TriplesBlock> triples)
    throws SQLException;

}
