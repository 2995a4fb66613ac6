/*
 * Turns a SPARQL basic graph pattern into a join plan by getting per-pattern statistics from a
 * SelectivityEstimator and ordering the patterns greedily. optimize deduplicates the patterns,
 * builds the model set and matches each pattern to its Stats. It then repeatedly sorts the
 * remaining Stats with SimpleComparator and moves the best one to the ordered list. The comparator
 * holds references to the bound-variable set and the ordered list, which optimize keeps updating,
 * so each re-sort sees the variables and patterns chosen so far. createExecutionPlan then chains
 * the ordered patterns into hash joins over full accesses.
 */
package oracle.spatial.rdf.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.spatial.rdf.server.SelectivityEstimator.Model;
import oracle.spatial.rdf.server.SelectivityEstimator.Stats;
import oracle.spatial.rdf.server.SelectivityOptimizer.Op.Access;
import oracle.spatial.rdf.server.SelectivityOptimizer.Op.Data;
import oracle.spatial.rdf.server.SelectivityOptimizer.Op.Join;

public class SimpleSelectivityOptimizer implements SelectivityOptimizer {

    /**
     * Source of all statistics; the constructor rejects null.
     */
    SelectivityEstimator estimator;

    public SimpleSelectivityOptimizer( SelectivityEstimator estimator ){
        if( estimator == null )
            throw new IllegalArgumentException( "can not create optimizer with null estimator" );

        this.estimator = estimator;
    }

    public SelectivityEstimator getSelectivityEstimator() {
        return estimator;
    }

    /**
     * Returns null when the pattern has no triples. Patterns for which the estimator returned no
     * matching Stats get a warning and are left out of the plan.
     */
    public Plan optimize( SQLGenContext context, SPARQLBGP sparqlbgp ) throws SQLException {
        boolean logstats = HintEngine.getSessionContext().isLogStats();
        long time = 0;

        BasicGraphPattern triples;
        triples = new BasicGraphPattern();
        triples.addAll( sparqlbgp.getTriplesBlocks(), context );

        // The set removes duplicate patterns before they are passed to the estimator.
        Set<TriplesBlock> patternTriples = new HashSet<TriplesBlock>( triples.getTriplesList() );
        if( patternTriples.isEmpty() ) return null;

        Set<Model> models = new HashSet<Model>();
        boolean virtual = false;

        // A virtual model view marks every model as virtual; more than one model in that case only
        // produces a warning.
        if( context.vmViewName != null ){
            if( context.models.length != 1 )
                System.err.printf("[%5s] %7s: %s\n", "stats", "warning",
                        "multiple models specified with virtual model");
            virtual = true;
        }
        for( String m : context.models )
            models.add( new Model( m, virtual ) );

        List<Stats> queriedTripleStats = new ArrayList<Stats>();

        if( logstats )
            time = System.currentTimeMillis();

        Set<Stats> tripleStats = estimator.getTripleStats( models, sparqlbgp, patternTriples );

        if( logstats )
            logDuration( "Collected stats", time );

        // Matches by equals against each returned Stats. The labelled continue moves on to the
        // next pattern once a match is found, so the warning below runs only when none matched.
        loop: for( TriplesBlock pattern : triples.getTriplesList() ){
            for( Stats stats : tripleStats ){
                if( pattern.equals( stats.getTriple() ) ){
                    queriedTripleStats.add( stats );
                    continue loop;
                }
            }

            System.err.printf( "[%5s] %7s: %s\n", "stats", "warning",
                    "could not find statistics for triple: " + pattern );
        }

        List<Stats> orderedStats = new LinkedList<Stats>();
        Set<String> allVars = new HashSet<String>();

        // Seeds the bound-variable set with the join variables, so even the first pick favours
        // patterns that share them.
        allVars.addAll( sparqlbgp.getJoinVarsForHint() );

        // The comparator keeps these two collections by reference; the loop below changes both,
        // which changes later orderings.
        Comparator<Stats> comparator =
            new SimpleComparator( allVars, orderedStats );
        Collections.sort( queriedTripleStats, comparator );

        assert queriedTripleStats.size() == patternTriples.size() :
            "sorted query not the same size as original. found, "
                + queriedTripleStats.size() + ", expected " +
                patternTriples.size();

        // greedily pick the best triple, then re-sort the rest against the
        // variables bound so far
        while( !queriedTripleStats.isEmpty() ){
            // Taking the head, recording its variables as bound and re-sorting makes each pick
            // depend on earlier ones. For example, once ?x is bound, a pattern using ?x moves
            // ahead of one with no bound variable.
            Stats s = queriedTripleStats.remove(0);
            orderedStats.add( s );

            allVars.addAll( s.getVars() );

            Collections.sort( queriedTripleStats, comparator );
        }

        if( logstats )
            time = System.currentTimeMillis();

        Plan p = createExecutionPlan( sparqlbgp, orderedStats );

        if( logstats )
            logDuration( "Execution plan created", time );

        return p;
    }


    /**
     * Builds a left-deep tree: the first pattern becomes a full access, and each later one is
     * hash-joined to the tree built so far, e.g. A, B, C gives Join(Join(A, B), C). An empty list
     * yields a Plan wrapping null.
     */
    private static Plan createExecutionPlan(SPARQLBGP sparqlbgp,
            List<Stats> orderedStats) {
        Plan p;
        Op op = null;

        for( Stats stats : orderedStats )
        {
            Data data = new Data(stats);

            if ( op == null ) {
                op = determineAccess( data, stats );
            }
            else {
                Access access = determineAccess( data, stats );
                op = new Join( Join.Type.HASH, op, access );
            }
        }

        p = new Plan( op );

        return p;
    }

    private static Access determineAccess( Data data, Stats stats ){
        return new Access( Access.Type.FULL, data );
    }

    /**
     * Prints the seconds elapsed since start with two decimals, followed by the label.
     */
    private static void logDuration( String label, long start ){
        System.out.printf( "[%5s] %7s: %s\n", "stats", "debug",
                String.format( "%2$6.2f s | %1$s", label,
                        ( System.currentTimeMillis() - start ) / 1000.0 ) );
    }


    /**
     * Orders Stats so the best next pattern sorts first; a negative result puts s1 before s2.
     */
    private static class SimpleComparator implements Comparator<Stats> {

        private Collection<String> variables;
        private Collection<Stats> triplesSoFar;

        public SimpleComparator( Collection<String> var, Collection<Stats> t ) {
            this.triplesSoFar = t;
            this.variables = var;
        }

        /**
         * True when s lines up with some already placed pattern at subject, predicate and object.
         * A position counts as lining up if the elements are equal, or if s holds a variable that
         * is not in the bound set.
         */
        private boolean isTripleSimilar( Stats s ){
            TriplesBlock t1 = s.getTriple();
            TriplesBlock.Element[] e1 = { t1.getSubject(), t1.getPredicate(), t1.getObject() };
            loop: for( Stats s2 : triplesSoFar ){
                TriplesBlock t2 = s2.getTriple();
                TriplesBlock.Element[] e2 = { t2.getSubject(), t2.getPredicate(), t2.getObject() };

                for( int i = 0; i < e1.length; i++ ){
                    if( !e1[i].equals( e2[i] ) &&
                            ( !e1[i].isVariable() ||
                                    variables.contains( e1[i].getName() ) ) )
                        continue loop;
                }

                return true;
            }

            return false;
        }

        /**
         * Ranks by the share of a pattern's variables that are already bound,
         * numVarsInCommon/numVars to 16 digits, e.g. 1 of 2 gives 0.5. With equal shares, a
         * pattern not similar to a placed one comes first, then lower selectivity, then fewer
         * variables. With unequal shares, a pattern sharing none goes after one that shares some,
         * then non-similar before similar, then the higher share first.
         */
        public int compare( Stats s1, Stats s2 ) {

            BigDecimal common1, common2;

            if( variables.isEmpty() ){
                common1 = common2 = BigDecimal.ZERO;
            } else {
                int c1 = s1.numVarsInCommon( variables );
                int c2 = s2.numVarsInCommon( variables );

                common1 = new BigDecimal(c1);

                if( c1 == 0 )
                    common1 = BigDecimal.ZERO;
                common2 = new BigDecimal(c2);
                if( c2 == 0 )
                    common2 = BigDecimal.ZERO;


                // The identity test works because a zero count was replaced by the BigDecimal.ZERO
                // constant above, so divide runs only for a nonzero count.
                if( common1 != BigDecimal.ZERO )
                    common1 = common1.divide(new BigDecimal(s1.getNumVars()), MathContext.DECIMAL64);

                if( common2 != BigDecimal.ZERO )
                    common2 = common2.divide(new BigDecimal(s2.getNumVars()), MathContext.DECIMAL64);
            }

            boolean t1 = isTripleSimilar( s1 );
            boolean t2 = isTripleSimilar( s2 );

            if( common1.compareTo( common2 ) == 0 ){
                if( t1 && !t2 )
                    return 1;
                else if( !t1 && t2 )
                    return -1;
                else {

                    // If the number of variables in common is the same we want
                    // the triple with the most selective selectivity. Such that
                    // the triple means it has the least number of tuples
                    // matching it.
                    int v = s1.getSelectivity().compareTo( s2.getSelectivity() );
                    if( v == 0 )
                        // On equal selectivity the triple with fewer
                        // variables comes first
                        v = s1.getNumVars() - s2.getNumVars();
                    return v;
                }
            }

            // From here on the two shares differ.
            if( common1 == BigDecimal.ZERO && common2 != BigDecimal.ZERO )
                return +1;

            if( common1 != BigDecimal.ZERO && common2 == BigDecimal.ZERO )
                return -1;


            if( t1 && !t2 )
                return 1;
            else if( !t1 && t2 )
                return -1;

            if( common1.compareTo( common2 ) < 0 ){
                return 1;
            } else if( common1.compareTo( common2 ) > 0 ){
                return -1;
            }

            System.err.printf("[stats] warning: reached unreachable statement." +
                    " Enable assertions for more details.\n");
            assert false :
                "SimpleComparator reached unreachable statement. " + '\n' +
                "\tcommon1 : " + common1 + '\n' +
                "\tcommon2 : " + common2 + '\n' +
                "\ts1 nums : " + s1.getNumMatching() + '\n' +
                "\ts2 nums : " + s2.getNumMatching() + '\n' +
                "\ts1 vars : " + s1.getNumVars() + '\n' +
                "\ts2 vars : " + s2.getNumVars();
            return 0;
        }

    }

}
