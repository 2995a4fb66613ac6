/*
 * Estimates, for each triple pattern of a basic graph pattern, what fraction of the stored triples
 * it will match and how many rows that gives. It uses model-level totals plus per-predicate and
 * per-term statistics from RDFModelStatistics. getTripleStats first reads the total triple count
 * and the predicate count. It then makes one predicate-stats lookup and one term-stats lookup
 * covering every pattern whose three elements exist, and runs getSelectivity on each pattern
 * against those maps. Where a statistic is absent or zero, fixed fallback fractions are used
 * instead; callers reach the estimator through getInstance, which returns one shared instance.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.spatial.rdf.server.RDFModelStatistics.PredStats;
import oracle.spatial.rdf.server.RDFModelStatistics.TermStats;

public class SimpleSelectivityEstimator implements SelectivityEstimator {

    /**
     * Fallback selectivities as exact powers of ten from 1e-12 up to 1e-1; dividing without a
     * MathContext is exact here because each quotient terminates.
     */
    private static final BigDecimal VERY_RARE = BigDecimal.ONE.divide( new BigDecimal( 1000000000000l ) );
    private static final BigDecimal RARE = BigDecimal.ONE.divide( new BigDecimal( 1000000000l ) );
    private static final BigDecimal AVERAGE = BigDecimal.ONE.divide( new BigDecimal( 1000000l ) );
    private static final BigDecimal COMMON = BigDecimal.ONE.divide( new BigDecimal( 100l ) );
    private static final BigDecimal VERY_COMMON = BigDecimal.ONE.divide(BigDecimal.TEN);
    /**
     * Used to halve the predicate count in the EXACT_S fallback.
     */
    private static final BigDecimal BD_TWO = new BigDecimal( 2 );

    // Predicates whose predicate stats are ignored when term stats are
    // available for the triple should be added to this array.
    private static final String[][] IGNORED_PRED_URIS = {
        {"http://www.w3.org/1999/02/22-rdf-syntax-ns#","type"}
    };


    private static final SimpleSelectivityEstimator INSTANCE = new SimpleSelectivityEstimator();

    private static boolean warned = false;

    /**
     * Private, so the instance returned by getInstance is the only one.
     */
    private SimpleSelectivityEstimator() { }

    public static SimpleSelectivityEstimator getInstance(){
        return INSTANCE;
    }

    public void close() {
        // nothing to do since this class does not have any state
    }

    /**
     * Writes a debug line to standard output with the same prefix as the other stats messages;
     * format and args follow String.format.
     */
    private static void log(String format, Object... args){
        System.out.printf( "[%5s] %7s: %s\n", "stats", "debug",
                String.format( format, args ) );
    }

    /**
     * Resolves each ignored namespace/local-name pair to its canonical ID. Pairs whose lookup
     * returns null are left out, so the list can be empty.
     */
    private List<Long> getIgnoredPredIDs(){
        boolean logstats = HintEngine.getSessionContext().isLogStats();

        List<Long> ignored = new LinkedList<Long>();
        for( String[] uri : IGNORED_PRED_URIS ){
            Long id = RDFModelStatistics.getCanonicalID( uri[0], uri[1] );
            if( id != null ){
                ignored.add( id );
                if( logstats )
                    log( "ignoring pred stats for '%s%s', ID=%d",
                            uri[0], uri[1], id );
            }
        }

        return ignored;
    }

    /**
     * Returns one Stats per pattern in triples, holding the estimated match count, the selectivity
     * and the pattern. The match count is total × selectivity rounded half-even to a whole number,
     * e.g. 1,000,000 triples × 0.00002 gives 20. A pattern with a non-existent element gets
     * selectivity zero and so 0 matches.
     */
    public Set<Stats> getTripleStats( Set<Model> models,
            SPARQLBGP bgp, Set<TriplesBlock> triples ) throws SQLException {
        boolean logstats = HintEngine.getSessionContext().isLogStats();

        Set<Stats> tripleStats = new HashSet<Stats>();
        BigDecimal totalTuples = new BigDecimal( getTotalNumTuples( models ) );
        BigDecimal totalNumPred = RDFModelStatistics.getPredicateCount( models );
        // Statistics are fetched once for all patterns, so getSelectivity only does map lookups.
        Map<Long,PredStats> predStats =
            getPredStats( models, triples );
        Map<Long,TermStats> termStats =
            getTermStats( models, triples );

        if( logstats ){
            log( "%10s %20s: %12d", "(estimate)",
                    "total num triples", totalTuples.longValue() );
            log( "%10s %20s: %12d", "(estimate)",
                    "total num preds", totalNumPred.longValue() );
        }

        List<Long> ignoredPreds = getIgnoredPredIDs();

        for( TriplesBlock block : triples ){
            BigDecimal selectivity = getSelectivity( termStats, predStats, ignoredPreds,
                    totalTuples, totalNumPred, models, bgp, block );
            long numTriples =
                totalTuples.multiply( selectivity ).setScale( 0, RoundingMode.HALF_EVEN ).longValue();

            if( logstats )
                log( "%10s %20s: %12d %6.4f (%s)", "(estimate)", "triple selectivity",
                        numTriples, selectivity.floatValue(), block.toString() );

            tripleStats.add( new Stats( numTriples, selectivity, block ) );
        }

        return tripleStats;
    }

    /**
     * Uses the predicate-instance total across the models. When that is null it falls back to
     * 10^12, the reciprocal of VERY_RARE; longValue drops any fractional part.
     */
    public long getTotalNumTuples(Set<Model> models) throws SQLException {
        BigDecimal tuples = RDFModelStatistics.getPredicateInstances(models);
        return (tuples != null ? tuples :
            BigDecimal.ONE.divide( VERY_RARE ) ).longValue();
    }

    /**
     * Collects the canonical ID of one bound term per existing pattern: the object for MISSING_S
     * and EXACT_O blocks, the subject for MISSING_O and EXACT_S blocks. It then fetches them all
     * in one call. Other block types add no ID, and duplicate IDs collapse in the set.
     */
    private Map<Long, TermStats> getTermStats(Set<Model> models, Set<TriplesBlock> triples) {
        Set<Long> termIDs = new HashSet<Long>();
        boolean logstats = HintEngine.getSessionContext().isLogStats();

        for( TriplesBlock block : triples ){
            if( !block.getSubject().exists() ||
                    !block.getPredicate().exists() ||
                    !block.getObject().exists() ){
                // there is no point getting statistics for triples that do not
                // exist.
                if( logstats )
                    System.out.printf( "[%5s] %7s: %s\n", "stats", "debug",
                            "skipping term stats collection for triple (does not exist): " + block );
                continue;
            }
            switch( block.getType() ){
            case MISSING_S:
            case EXACT_O:
                termIDs.add( block.getObject().getCanonicalID() );
                break;
            case MISSING_O:
            case EXACT_S:
                termIDs.add( block.getSubject().getCanonicalID() );
                break;
            }
        }
        return RDFModelStatistics.getTermStats(models, termIDs);
    }

    /**
     * Same scheme for predicates: EXACT_P, MISSING_S and MISSING_O blocks contribute their
     * predicate ID, and one lookup returns the predicate stats keyed by ID.
     */
    private Map<Long, PredStats> getPredStats(Set<Model> models, Set<TriplesBlock> triples) {
        Set<Long> predIDs = new HashSet<Long>();
        boolean logstats = HintEngine.getSessionContext().isLogStats();

        for( TriplesBlock block : triples ){
            if( !block.getSubject().exists() ||
                    !block.getPredicate().exists() ||
                    !block.getObject().exists() ){
                // there is no point getting statistics for triples that do not
                // exist.
                if( logstats )
                    System.out.printf( "[%5s] %7s: %s\n", "stats", "debug",
                            "skipping pred stats collection for triple (does not exist): " + block );
                continue;
            }
            switch( block.getType() ){
            case EXACT_P:
            case MISSING_S:
            case MISSING_O:
                predIDs.add( block.getPredicate().getCanonicalID() );
                break;
            }
        }
        return RDFModelStatistics.getPredStats(models, predIDs);
    }


    /**
     * Chooses a formula by block type, each giving a fraction of the total triples. It returns
     * zero when any element does not exist or the total is zero. A zero predicate count becomes
     * null, so formulas that would divide by it take their fallback instead.
     */
    private BigDecimal getSelectivity(Map<Long, TermStats> termStats,
            Map<Long, PredStats> predStats, List<Long> ignoredPreds,
            BigDecimal total, BigDecimal numPredTypes,
            Set<Model> models, SPARQLBGP bgp, TriplesBlock block ) throws SQLException {
        if( !block.getSubject().exists() ||
                !block.getPredicate().exists() ||
                !block.getObject().exists() )
            return BigDecimal.ZERO;

        BigDecimal numTriples = total;
        BigDecimal numPredVals = ( BigDecimal.ZERO.compareTo( numPredTypes ) == 0 )
            ? null : numPredTypes;

        if( BigDecimal.ZERO.compareTo( numTriples ) == 0 )
            return BigDecimal.ZERO;

        BigDecimal selectivity = null;

        // True when this predicate is in the ignored list; only the MISSING_S case consults it.
        boolean ignorePredMiss =
            ignoredPreds.contains( block.getPredicate().getCanonicalID() );

        PredStats preds = null;
        TermStats terms = null;

        switch(block.getType()){
        // One fully specified triple: 1/total, e.g. 1/1,000,000 = 0.000001.
        case EXACT:
            if( numTriples != null )
                selectivity = divide( BigDecimal.ONE, numTriples );
            else
                selectivity = VERY_RARE;
            break;

        // Predicate instances over total, e.g. 5,000/1,000,000 = 0.005. Without predicate stats it
        // assumes triples are spread evenly over predicates, 1/predicate count; with neither,
        // COMMON.
        case EXACT_P:
            preds = predStats.get( block.getPredicate().getCanonicalID() );
            BigDecimal instances = preds == null ? null : preds.getInstances();

            if( instances != null && numTriples != null ){
                selectivity = divide( instances, numTriples );
            } else if( numPredVals != null ){
                selectivity = divide( BigDecimal.ONE, numPredVals );
            } else {
                selectivity = COMMON;
            }
            break;


        // Subject instance count over total. Without term stats it uses half the predicate count
        // over total, e.g. 40/2/1,000,000 = 0.00002; otherwise RARE.
        case EXACT_S:
            terms = termStats.get( block.getSubject().getCanonicalID() );
            BigDecimal subterms = terms == null ? null : terms.getSubjectInstances() ;
            if( subterms != null && numTriples != null ){
                selectivity = divide( subterms, numTriples );
            } else if( numTriples != null && numPredVals != null ){
                selectivity = divide( numPredVals, BD_TWO );
                selectivity = divide( selectivity, numTriples );
            } else {
                selectivity = RARE;
            }
            break;

        // Object instance count over total, else AVERAGE.
        case EXACT_O:
            terms = termStats.get( block.getObject().getCanonicalID() );
            BigDecimal objterms = terms == null ? null : terms.getObjectInstances() ;
            if( objterms != null && numTriples != null ){
                selectivity = divide( objterms, numTriples );
            } else {
                selectivity = AVERAGE;
            }
            break;

        case MISSING_P:
            selectivity = VERY_RARE;
            break;

        // Combines the object term's object-instance count with the predicate's
        // instances-per-object-fanout estimate.
        case MISSING_S:
            terms = termStats.get( block.getObject().getCanonicalID() );
            objterms = terms == null ? null : terms.getObjectInstances() ;

            preds = predStats.get( block.getPredicate().getCanonicalID() );

            // predicate stats of ignored predicates are only used when no
            // term stats are available
            if (preds == null || (objterms != null && ignorePredMiss) ) {
                instances = null;
                subterms = null;
            } else {
                instances = preds.getInstances();
                subterms = preds.getObjectFanout();
            }

            // Zero counts are treated as unknown, so they never become divisors below.
            if( BigDecimal.ZERO.equals( subterms ) ) subterms = null;
            if( BigDecimal.ZERO.equals( instances ) ) instances = null;

            if( BigDecimal.ZERO.equals( subterms ) || BigDecimal.ZERO.equals( instances ) ){
                System.err.printf("[%5s] %7s: %s\n","stats","warning",
                        "unusual statistics for predicate ID " + block.getPredicate().getCanonicalID() );
            }

            // Picks the estimate from what is known. The object count alone gives objterms/total,
            // and predicate stats alone give (instances/fanout)/total. With both, it takes the
            // smaller over total, e.g. min(80, 10,000/50 = 200) = 80, then 80/1,000,000 = 0.00008.
            // With nothing usable, an ignored predicate gets AVERAGE and any other predicate gets
            // RARE.
            if( ( instances == null || subterms == null ) && objterms != null && numTriples != null ){
                selectivity = divide( objterms, numTriples );
            } else if( objterms == null && instances != null && subterms != null && numTriples != null ){
                selectivity = divide( instances, subterms );
                selectivity = divide( selectivity, numTriples );
            } else if( instances != null && subterms != null && objterms != null && numTriples != null ){
                selectivity = objterms.min( divide( instances, subterms ) );
                selectivity = divide( selectivity, numTriples );
            } else {
                if (ignorePredMiss) {
                    selectivity = AVERAGE;
                } else {
                    selectivity = RARE;
                }
            }
            break;

        case MISSING_O:
            // Mirrors MISSING_S but uses the predicate's subject fanout and the subject term's
            // subject-instance count. The ignored-predicate list is not applied here, and the last
            // fallback is VERY_RARE.
            preds = predStats.get( block.getPredicate().getCanonicalID() );

            instances = preds == null ? null : preds.getInstances();
            BigDecimal fanout = preds == null ? null : preds.getSubjectFanout();

            terms = termStats.get( block.getSubject().getCanonicalID() );
            subterms = terms == null ? null : terms.getSubjectInstances() ;

            if( BigDecimal.ZERO.equals( fanout ) ) fanout = null;
            if( BigDecimal.ZERO.equals( instances ) ) instances = null;

            if( BigDecimal.ZERO.equals( fanout ) || BigDecimal.ZERO.equals( instances ) ){
                System.err.printf("[%5s] %7s: %s\n", "stats", "warning",
                        "unusual statistics for predicate ID " + block.getPredicate().getCanonicalID() );
            }

            if( ( instances == null || fanout == null ) && subterms != null && numTriples != null ){
                selectivity = divide( subterms, numTriples );
            } else if( subterms == null && instances != null && fanout != null && numTriples != null ){
                selectivity = divide( instances, fanout );
                selectivity = divide( selectivity, numTriples );
            } else if( instances != null && fanout != null && subterms != null && numTriples != null ){
                selectivity = subterms.min( divide( instances, fanout ) );
                selectivity = divide( selectivity, numTriples );
            } else {
                selectivity = VERY_RARE;
            }
            break;

        // Matches every triple, so the selectivity is 1.
        case WILDCARD:
            selectivity = BigDecimal.ONE;
            break;

        // Any block type without its own case gets AVERAGE.
        default:
            selectivity = AVERAGE;
            break;
        }

        return selectivity;
    }


    /**
     * Divides to 34 significant digits with half-even rounding (DECIMAL128), so non-terminating
     * quotients such as 1/3 are rounded instead of throwing ArithmeticException.
     */
    private BigDecimal divide(BigDecimal dividend, BigDecimal divisor){
        return dividend.divide( divisor, MathContext.DECIMAL128 );
   }
}
