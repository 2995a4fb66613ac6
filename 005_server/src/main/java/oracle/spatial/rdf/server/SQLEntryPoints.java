/*
 * Static entry points, reachable from SQL, for SPARQL translation, pattern expansion,
 * access-criteria processing and inference. Each entry point turns its database collection and
 * struct arguments into Java arrays or a prefix map, hands the work to TranslateEngine or
 * InferenceEngine, and wraps the results back into named database collection types through
 * makeSQLArray on the server-side JDBC connection. Several methods return results by filling
 * element 0 of array parameters. Prefix maps always come from setupNamespaceMap.
 * translateQuerytoPredicates walks the parse tree twice and relies on static descriptors being set
 * before the second walk.
 */
package oracle.spatial.rdf.server;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

class SQLEntryPoints {
    /**
     * Descriptors shared between calls: translateQuerytoPredicates assigns all four before it
     * calls collectWalk, which reads termStructDesc and predStructDesc to build STRUCTs, so they
     * are only valid after that assignment.
     */
    static StructDescriptor predStructDesc;
    static StructDescriptor termStructDesc;
    static ArrayDescriptor predArrayDesc;
    static ArrayDescriptor termArrayDesc;
    public static ARRAY getPatternVariables(String query) throws ParseException, SQLException, RDFException {
        // An empty base URI is used when the caller gives none.
        return getPatternVariables(query, "");
    }

    public static ARRAY getPatternVariables(String query, String baseuri) throws ParseException, SQLException, RDFException {
        // The engine's variable list is wrapped as an MDSYS.RDF_VARCHARARRAY collection.
        return makeSQLArray(new TranslateEngine().getPatternVariables(query, baseuri) , "MDSYS.RDF_VARCHARARRAY");
    }

    public static String getPatternVariablesStr(String query) throws ParseException, SQLException, RDFException {
        return getPatternVariablesStr(query, "");
    }

    public static String getPatternVariablesStr(String query, String baseuri) throws ParseException, SQLException, RDFException {
        return new TranslateEngine().getPatternVariablesStr(query, baseuri);
    }

    /**
     * sources and namedSources are output parameters: element 0 of each receives the collected
     * graph names.
     */
    public static void getSources(String query, ARRAY SQLNS, ARRAY[] sources, ARRAY[] namedSources) throws ParseException, SQLException, RDFException {
        TranslateEngine te = new TranslateEngine();
        Collection<String> c = new ArrayList<String>();
        Collection<String> c2 = new ArrayList<String>();
        // The engine fills c with the plain sources and c2 with the named sources, using the
        // caller's prefixes plus the standard ones.
        te.getSources(query, setupNamespaceMap(SQLNS), c, c2);
        String[] arr;
        String[] arr2;

        arr = c.toArray(new String[c.size()]);
        arr2 = c2.toArray(new String[c2.size()]);
        sources[0] = makeSQLArray(arr, "MDSYS.RDF_GRAPHS");
        namedSources[0] = makeSQLArray(arr2, "MDSYS.RDF_GRAPHS");
    }

    /**
     * Scans only the projection of a SELECT query without the full parser. For example, "SELECT ?a
     * ?b WHERE {...}" gives ["A","B"], "SELECT * WHERE ..." gives ["*"], and anything after WHERE
     * is never read.
     */
    public static ARRAY getSelectVariables(String query) throws ParseException, SQLException {
        ArrayList<String> vars = new ArrayList<String>();
        try {

            StreamTokenizer st = new StreamTokenizer(new StringReader(query));
            // '/' would otherwise start a comment and '.' would be read as part of a number, so
            // both are made single-character tokens.
            st.ordinaryChar('/');
            st.ordinaryChar('.');
            st.nextToken();

            // The keyword is matched case-insensitively, and it must be the first token.
            if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("SELECT")) 
                st.nextToken();
            else
                throw new ParseException("illegal start of SELECT clause");

            if (st.ttype == '*') {
                vars.add("*");
                st.nextToken();
            }
            else if (st.ttype == '?') {
                // Each '?' must be followed directly by a word token. Digits may continue a word,
                // so "?x1" yields "X1", but a name that starts with a digit is read as a number
                // and rejected.
                do {
                    st.nextToken();   
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        // Variable names are upper-cased.
                        vars.add(st.sval.toUpperCase());
                        st.nextToken();
                    }
                    else 
                        throw new ParseException("Invalid or unsupported syntax in the projection");
                } while (st.ttype == '?');
            }
            else
                throw new ParseException("illegal token after the SELECT keyword");

            // The projection must end at the WHERE keyword; "SELECT ?a {" is rejected. The same
            // message is used after '*' and after a variable list.
            if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("WHERE"))
                ;
            else
                throw new ParseException("illegal token after '*'");
        } catch (IOException ioe) {
            // Scanning a StringReader is the only source of the IOException, which is reported as
            // a ParseException.
            throw new ParseException("unable to scan the SELECT clause " + ioe.getMessage());
        }

        return makeSQLArray(vars.toArray(new String[vars.size()]), "MDSYS.RDF_VARCHARARRAY");
    }
    /**
     * Depth-first walk that appends one predicate STRUCT to tableOfObjects for each triple-pattern
     * node. cntr is a one-element array used as a counter that all recursive calls share. The walk
     * stops at triple patterns without descending into them, the same way countWalk counts, so the
     * array sized by countWalk is filled exactly.
     */
    private static void collectWalk(SimpleNode sn, Connection conn, STRUCT []tableOfObjects, int [] cntr) 
        throws ParseException, SQLException, RDFException {
        // node id 37: triple pattern with three atom children
        if (sn.id == sparqlParseTreeConstants.JJTTRIPLEPATTERN) {
            STRUCT []termTriple =  new STRUCT[3];
            ASTTripleAtom []subPred;
            subPred = new ASTTripleAtom[3];
            for (int i = 0; i < 3; i++) {
                subPred[i] =  (ASTTripleAtom)sn.jjtGetChild(i);
                STRUCT t;
                // Each atom becomes a term STRUCT whose first attribute is 0 when the atom's type
                // is 0 and 1 for every other type. The atom's name goes in the third attribute.
                if (subPred[i].type == 0) 
                     t = new STRUCT(termStructDesc, conn,
                                    new Object[] {0,0,subPred[i].name});
                else 
                     t =  new STRUCT(termStructDesc, conn,
                                     new Object[] {1,0,subPred[i].name});
                termTriple[i] = t;
            }
            // The three terms are packed into a term collection inside the predicate STRUCT.
            STRUCT t =
                new STRUCT(predStructDesc, conn,
                           new Object [] {"predName", //predicate name needs to go here...
                                          new ARRAY(termArrayDesc, conn, termTriple),
                                          1
                                          }
                );
            tableOfObjects[cntr[0]++] = t;
        } else {
            for (int i = 0; i < sn.jjtGetNumChildren(); i++) 
                collectWalk((SimpleNode)sn.jjtGetChild(i), conn, tableOfObjects, cntr);
        }
    }
    /**
     * Counts triple-pattern nodes without descending below them, so the count matches the number
     * of entries collectWalk will write.
     */
    private static int countWalk(SimpleNode sn) {
        if (sn.id == sparqlParseTreeConstants.JJTTRIPLEPATTERN) return 1;
        int n = 0;
        for (int i = 0; i < sn.jjtGetNumChildren(); i++)
            n += countWalk((SimpleNode)sn.jjtGetChild(i));
        return n;
    }
    public static ARRAY translateQuerytoPredicates(ARRAY querySequence, String query, ARRAY defModels,
                                                   String baseURI, String name, ARRAY NSL, int option) 
        throws ParseException, SQLException, RDFException {
        HashMap mp;
        sparqlParse parser = null;
        TranslateEngine translator = new TranslateEngine(option);
        int[] qout = new int[0];
        // Sequence values are shifted down by one, so {1,3} becomes {0,2}.
        if (querySequence != null) {
            qout = querySequence.getIntArray();
            for (int i = 0; i < qout.length; i++) qout[i]--;
        }
        getStringArray (defModels); 
        mp = setupNamespaceMap(NSL);
        String mvsql[][] = new String[1][1];
        parser = new sparqlParse((Reader)null);             // Create the parser
        parser.reset();
        ASTInput inputTree = parser.parse(query, mp);      // Run the parser
        // The server-side internal connection string gives the session's default connection.
        Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        // The descriptors must be created before collectWalk runs, because it reads them from the
        // static fields.
        predStructDesc = StructDescriptor.createDescriptor("MDSYS.SEM_PREDICATE", conn);
        termStructDesc = StructDescriptor.createDescriptor("MDSYS.SEM_TERM", conn);
        termArrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SEM_TERMS_TABLE", conn);
        predArrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SEM_PRED_ARRAY", conn);

        // Sized to the number of triple patterns found in the parse tree.
        STRUCT [] tableOfObjects =  new STRUCT[countWalk(inputTree)];
        int [] cntr = new int[1];
        cntr[0]=0;
        // After the walk, cntr[0] equals the array length.
        collectWalk(inputTree, conn, tableOfObjects, cntr);
        return new ARRAY(predArrayDesc, conn, tableOfObjects);
    }

    /**
     * Short form: it passes srid -1, null sequences and projection, and fresh scratch arrays for
     * statistics and object lists, so those extra outputs are discarded.
     */
    public static void translateQueryPattern(ARRAY querySequence, String query, ARRAY defModels,
                                             String baseURI, String name, ARRAY NSL, int option, ARRAY[]outPtVars, ARRAY[] outSQL)
        throws ParseException, SQLException, RDFException, TypeException, FilterException {
        int[] noOutputSupport = new int[1];
        translateQueryPattern(querySequence, query, defModels,
                              baseURI, -1L, name, null, null, null, null, NSL, option, outPtVars, outSQL, null, null,
                              noOutputSupport,
                              new ARRAY[1], new String[1]);
    }
    /**
     * Same defaults as above, but the caller receives the engine options, timestamp model name and
     * statistics outputs.
     */
    public static void translateQueryPattern(ARRAY querySequence, String query, ARRAY defModels,
                                             String baseURI, String name, ARRAY NSL, int option, ARRAY[]outPtVars, ARRAY[] outSQL, String engOptions, String timeStampModelName, int[] resStats,
                                             ARRAY []arrayOfObjects, String [] arrayOfTimeStampStats)
        throws ParseException, SQLException, RDFException, TypeException, FilterException {
        translateQueryPattern(querySequence, query, defModels,
                              baseURI, -1L, name, null, null, null, null, NSL, option, outPtVars, outSQL, engOptions, timeStampModelName,
                              resStats,
                              arrayOfObjects, arrayOfTimeStampStats);
    }

    /**
     * Full form. outPtVars, outSQL, resStats, arrayOfObjects and arrayOfTimeStampStats are output
     * parameters, each written at element 0.
     */
    public static void translateQueryPattern(ARRAY querySequence, String query, ARRAY defModels,
                                             String baseURI, long srid, String name, ARRAY querySequence2, ARRAY querySequence4, 
                                             ARRAY querySequence6, ARRAY projList, ARRAY NSL, int option, ARRAY[]outPtVars, ARRAY[] outSQL, String engOptions, String timeStampModelName, int[] resStats,
                                             ARRAY []arrayOfObjects, String [] arrayOfTimeStampStats)
        throws ParseException, SQLException, RDFException, TypeException, FilterException {
        HashMap mp;
        TranslateEngine translator = new TranslateEngine(option);
        translator.setOptions(engOptions);
        String outputQuery = null;
        int[] qout = new int[0];

        // The int sequence is shifted down by one, for example {1,2} becomes {0,1}. The three long
        // sequences are passed on unchanged, and empty arrays stand in for null ones.
        if (querySequence != null) {
            qout = querySequence.getIntArray();
            for (int i = 0; i < qout.length; i++) qout[i]--;
        }
        long []  qout2 = new long[0];
        long []  qout4 = new long[0];
        long []  qout6 = new long[0];
        if (querySequence2 != null) qout2 = querySequence2.getLongArray();
        if (querySequence4 != null) qout4 = querySequence4.getLongArray();
        if (querySequence6 != null) qout6 = querySequence6.getLongArray();
        String[] models = getStringArray (defModels);
        String[] projVars = getStringArray (projList);
        mp = setupNamespaceMap(NSL);
        // One-element holder that the engine fills through mvsql[0], which is later wrapped as the
        // SQL output.
        String mvsql[][] = new String[1][1];
        List pairList = new ArrayList();

        outputQuery =
            translator.translateQueryPattern(qout, query, models,
                baseURI, srid, name, qout2, qout4, qout6, projVars,
                mp, timeStampModelName,
                mvsql, resStats,
                pairList, arrayOfTimeStampStats);

        // The generated text is split into 3990-character pieces so that it fits the long varchar
        // collection.
        outPtVars[0] = chunkString(outputQuery);
        outSQL[0] = makeSQLArray(mvsql[0], "MDSYS.RDF_VARCHARARRAY");

        long[] list = new long[pairList.size()];
        // The engine's list holds Integer objects; each is widened to long to build a number list.
        for (int i = 0; i < pairList.size(); i++) {
            list[i] = (long)((Integer)pairList.get(i)).intValue();
        }
        arrayOfObjects[0] = makeSQLArray(list, "SYS.ODCINUMBERLIST");
    }

    public static void expandPattern(String[]uriPatterns, String[] paths, ARRAY NSL, ARRAY[] idArray, int[] predOffset, int[] namespacePatterns)
        throws ParseException, SQLException, RDFException {
        TranslateEngine translator = new TranslateEngine();
        HashMap mp = setupNamespaceMap(NSL);

        // Null first entries are replaced with empty strings before the engine sees them.
        if (uriPatterns[0] == null) uriPatterns[0] = "";
        if (paths[0] == null) paths[0] = "";
        idArray[0] = makeSQLArray(translator.expandPattern(uriPatterns, paths, mp, predOffset, namespacePatterns), "SYS.ODCINUMBERLIST");
    }

    public static void processVPDCriteria(String graphName, String[] vpdArray, String[] vmdArray, ARRAY NSL, ARRAY[] resultArray)
        throws ParseException, SQLException, RDFException {
        TranslateEngine translator = new TranslateEngine();
        HashMap mp = setupNamespaceMap(NSL);
        int[] offsetVPD = new int[16];
        int[] offsetVMD = new int[16];
        // Both pattern arrays must begin, after trimming, with '{'; otherwise the call fails
        // before any translation.
        if (!vpdArray[0].trim().startsWith("{")) throw new ParseException("VPD patterns expected in SPARQL syntax");
        if (!vmdArray[0].trim().startsWith("{")) throw new ParseException("VPD patterns expected in SPARQL syntax");

        ArrayList al = translator.processVPDPatterns(vpdArray, vmdArray, mp);
        // The engine's result strings are returned in a varchar list through resultArray[0].
        resultArray[0] = makeSQLArray( (String[]) al.toArray(new String[al.size()]), "SYS.ODCIVARCHAR2LIST");
    }

    public static void doInference(ARRAY models, ARRAY rulebases, String graph)
        throws java.sql.SQLException, oracle.spatial.rdf.server.RDFException, oracle.spatial.rdf.server.ParseException {
        String[] defModels = getStringArray (models);
        String[] rules = getStringArray (rulebases);
        // Runs inference over every given model with every given rulebase into the named graph.
        new InferenceEngine(defModels, rules, graph).run();
    }

    public static void updateInference(String model, ARRAY rulebases, String graph, String ruleIndexNames)
        throws java.sql.SQLException, oracle.spatial.rdf.server.RDFException, oracle.spatial.rdf.server.ParseException {
        String[] rules = getStringArray (rulebases);
        // Single-model form of the incremental update; the array form below passes all models.
        new InferenceEngine(model, rules, graph).update(ruleIndexNames);
    }

    public static void updateInference(ARRAY models, ARRAY rulebases, String graph, String ruleIndexNames)
        throws java.sql.SQLException, oracle.spatial.rdf.server.RDFException, oracle.spatial.rdf.server.ParseException {
        String[] defModels = getStringArray (models);
        String[] rules = getStringArray (rulebases);
        new InferenceEngine(defModels, rules, graph).update(ruleIndexNames);
    }
    /**
     * Reads the CLOB in 4096-character pieces and XORs each piece's String hash into a fixed seed.
     * For example, a length of 10000 reads from offsets 1, 4097 and 8193 with lengths 4096, 4096
     * and 1808. An empty CLOB returns the seed.
     */
    public static int hashCLOB(CLOB ob) throws SQLException {
        int val = 0x9e3779b9;
        long len = ob.length();
        long cnt = 0;
        while (cnt < len) {
            String sub;
            // CLOB offsets are 1-based, hence 1 + cnt; the last piece is shortened to the
            // characters that remain.
            if ((len - cnt) < 4096) 
                sub = ob.getSubString(1 + cnt, (int)(len - cnt));
            else
                sub = ob.getSubString(1 + cnt, 4096);
            val ^= sub.hashCode();
            cnt = cnt + 4096;
        }
        return val;
    }
    /**
     * Builds a prefix-to-URI map from a collection of (prefix, URI) structs. A null prefix is
     * stored as "". Repeating a prefix with the same URI is accepted, but a different URI throws
     * RDFException. A null collection yields only the standard prefixes.
     */
    protected static HashMap setupNamespaceMap(ARRAY al) throws SQLException, RDFException {
        Datum [] dt;
        HashMap mp;
        if (al != null) {
            dt = al.getOracleArray();
            mp = new HashMap();
            String ptr;
            for ( int i = 0; i < dt.length; i++) {
                Object [] pairs = ((STRUCT)dt[i]).getAttributes();
                if (pairs[0] != null) 
                    ptr = (String)pairs[0];
                else
                    ptr = "";

                if (mp.containsKey(ptr)) {
                    if (!((String)mp.get(ptr)).equals((String)pairs[1]))
                        throw new RDFException("Multiple definitions for '" + ptr + "' namespace." );
                } else
                   mp.put(ptr, (String)pairs[1]);
            }
        } else {
            mp = new HashMap();
        }

        // always add all necessary namespaces for RDF ready-made models and needed for RDF/S.
        // FIXME: should check to make sure that defn under these namespaces are identical to ours.

        if (!mp.containsKey("rdf"))
            mp.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        if (!mp.containsKey("rdfs"))
            mp.put("rdfs","http://www.w3.org/2000/01/rdf-schema#");
        if (!mp.containsKey("xsd"))
            mp.put("xsd", "http://www.w3.org/2001/XMLSchema#");
        if (!mp.containsKey("owl")) 
            mp.put("owl", "http://www.w3.org/2002/07/owl#");
        if (!mp.containsKey("dc"))
            mp.put("dc", "http://purl.org/dc/elements/1.1/");
        if (!mp.containsKey("dcterms"))
            mp.put("dcterms", "http://purl.org/dc/terms/");
        if (!mp.containsKey("orardf"))
            mp.put("orardf", "http://xmlns.oracle.com/rdf/");
        if (!mp.containsKey("orageo"))
            mp.put("orageo", "http://xmlns.oracle.com/rdf/geo/");

        return mp;
    }
    protected static String [] getStringArray(ARRAY array) 
        throws SQLException, RDFException {
        // A null collection maps to null, not to an empty array.
        if (array == null)
            return null;
        else
            return (String []) array.getArray();
    }
    protected static long [] getlongArray(ARRAY array) 
        throws SQLException, RDFException {
        if (array == null)
            return null;
        else
            return (long []) array.getLongArray();
    }
    /**
     * Splits text into 3990-character pieces. For example, 5000 characters gives an array of size
     * 2 holding 3990 and then 1010 characters. Text shorter than 3990 skips the loop and becomes
     * one piece.
     */
    protected static ARRAY chunkString(String text) throws SQLException {
        int head, tail, chIdx;
        tail = 0;
        String chunks[] = new String[(text.length() / 3990)+1];
        chIdx = 0;
        head = 0;
        while (head < (text.length() - 3990) ) 
        {
            tail = head + 3990;
            chunks[chIdx] = text.substring(head, tail);
            head = tail;
            ++chIdx;
        }
        chunks[chIdx]=text.substring(head);
        return makeSQLArray(chunks,"MDSYS.RDF_LONGVARCHARARRAY");
    }
    /**
     * Each call gets the server-side connection and builds a descriptor for the named collection
     * type before wrapping the values.
     */
    protected static ARRAY makeSQLArray(String[] list, String arrayType) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        ArrayDescriptor desc = ArrayDescriptor.createDescriptor(arrayType, conn);
        return new ARRAY(desc, conn, list);
    }

    protected static ARRAY makeSQLArray(long[] list, String arrayType) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        ArrayDescriptor desc = ArrayDescriptor.createDescriptor(arrayType, conn);
        return new ARRAY(desc, conn, list);
    }
}
