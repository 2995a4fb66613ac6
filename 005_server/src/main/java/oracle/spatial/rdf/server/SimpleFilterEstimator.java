package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Selectivity estimator that takes the FILTERs of the BGP into account: the statistics of the
 * wrapped estimator are kept, and every filter that reads a variable of a triple pattern is
 * taken to let a third of that pattern's triples pass.
 */
public class SimpleFilterEstimator implements SelectivityEstimator {

  /**
   * Share of the triples a filter lets pass.
   */
  private static final BigDecimal FILTER_SELECTIVITY =
    BigDecimal.ONE.divide(new BigDecimal(3), MathContext.DECIMAL64);

  private final SelectivityEstimator estimator;

  public SimpleFilterEstimator(SelectivityEstimator estimator) {
    // Rejected here because every method delegates to the wrapped estimator.
    if (estimator == null)
      throw new IllegalArgumentException("can not create filter estimator with null estimator");
    this.estimator = estimator;
  }

  public long getTotalNumTuples(Set<Model> models) throws SQLException {
    return estimator.getTotalNumTuples(models);
  }

  public Set<Stats> getTripleStats(Set<Model> models, SPARQLBGP bgp,
                                   Set<TriplesBlock> triples) throws SQLException {
    Set<Stats> stats = estimator.getTripleStats(models, bgp, triples);
    List<Filter> filters = bgp.getFilters();
    // Without filters the wrapped statistics come back unchanged, as the same objects.
    if (filters == null || filters.isEmpty())
      return stats;

    Set<Stats> result = new HashSet<Stats>();
    for (Stats s : stats) {
      BigDecimal selectivity = s.getSelectivity();
      BigDecimal numMatching = new BigDecimal(s.getNumMatching());
      for (Filter f : filters) {
        // A filter counts once per pattern however many variables they share; a filter sharing
        // none leaves the pattern alone.
        if (s.numVarsInCommon(f.getVars()) > 0) {
          // Both are kept at 16 digits; 900 matching triples under two filters give
          // 99.99999999999999, stored as 100 below.
          selectivity = selectivity.multiply(FILTER_SELECTIVITY, MathContext.DECIMAL64);
          numMatching = numMatching.multiply(FILTER_SELECTIVITY, MathContext.DECIMAL64);
        }
      }
      // Rounded half-even to a whole count.
      result.add(new Stats(numMatching.setScale(0, RoundingMode.HALF_EVEN).longValue(),
                           selectivity, s.getTriple()));
    }
    return result;
  }
}
