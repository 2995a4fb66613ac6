package oracle.spatial.wfs;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;

/**
 * Static helpers for spatial collection paths. They turn element paths into normalized, generic,
 * prefixed-XPath and raw forms, and record which spatial collection patterns of a feature type a
 * request path matches.
 */
public class WFSProcessor {
    static Logger logger = Logger.getLogger(WFSProcessor.class.getName());

    /**
     * Reports whether the node's path matches any normalized spatial collection pattern of the
     * feature type. The first pattern that either contains the path or is contained in it ends the
     * search with true. dbExactMatchNeeded is an out parameter: only element 0 is written, only
     * ever set to 1, and never reset. The caller must pass an array of length at least 1 and clear
     * it beforehand.
     */
    public static boolean isSpatialCollectionUpdateProperty(Node valNode,
                                                            CacheManager cacheManager,
                                                            ArrayList soapBodyNSList,
                                                            Hashtable scopedNSList,
                                                            String featureTypeName,
                                                            int[] dbExactMatchNeeded) {
        ArrayList nsDefinitions = populateNameSpaceDefnList(soapBodyNSList);
        logger.finest("In isSpatialCollectionProperty valNode.getNodeValue(): " + valNode.getNodeValue());
        String pathWithoutEndArrBraces = removeEndArrBraces(valNode.getNodeValue());
        logger.finest("In isSpatialCollectionProperty pathWithoutEndArrBraces: " + pathWithoutEndArrBraces);
        String expandedPath =
            expandNSPath(pathWithoutEndArrBraces, "", nsDefinitions, cacheManager, scopedNSList,
                         valNode.getParentNode());
        logger.finest("In isSpatialCollectionProperty expandedPath : " + expandedPath);
        String normalizedPath = getNormalizedPath(cacheManager, expandedPath);
        logger.finest("In isSpatialCollectionProperty normalized Path: " +
                      normalizedPath);
        ArrayList normalizedPaths =
            cacheManager.getNormalizedSpatialCollPathList(featureTypeName);
        String normalPattern = null;
        if (normalizedPaths != null) {
            for (int pathIndex = 0; pathIndex < normalizedPaths.size();
                 pathIndex++) {
                ArrayList multiplePaths =
                    (ArrayList)normalizedPaths.get(pathIndex);
                for (int multiPathIndex = 0;
                     multiPathIndex < multiplePaths.size();
                     multiPathIndex++) {
                    normalPattern = (String)multiplePaths.get(multiPathIndex);
                    logger.finest("normalPattern : " + normalPattern);
                    // a path that only contains the pattern needs an exact match in the database
                    if (normalizedPath.indexOf(normalPattern) > -1 &&
                        !normalizedPath.equals(normalPattern)) {
                        // This is set before the return below, so the matching pattern itself can
                        // raise the flag. It is also raised by patterns that turn out not to end
                        // the search.
                        dbExactMatchNeeded[0] = 1;
                    }
                    // Substring match in both directions, so a shorter or longer path than the
                    // pattern still counts.
                    if (normalPattern.indexOf(normalizedPath) > -1 ||
                        normalizedPath.indexOf(normalPattern) > -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void processSpatialCollectionProperty(Node valNode,
                                                        WFSRequest wfsRequest,
                                                        String requestType,
                                                        Object soapInpObj,
                                                        ArrayList soapBodyNSList,
                                                        String featureTypeName) {
        processSpatialCollectionProperty(valNode, wfsRequest, requestType,
                                         soapInpObj, soapBodyNSList,
                                         featureTypeName, false);
    }

    /**
     * Finds or creates the WSSpatialCollectionInfo for the feature type on the request object,
     * then records how the node's path matches each collection pattern. requestType must be one of
     * the query, lock, update or delete tags. Otherwise spftci stays null, and the dereference
     * after the early return fails.
     */
    public static void processSpatialCollectionProperty(Node valNode,
                                                        WFSRequest wfsRequest,
                                                        String requestType,
                                                        Object soapInpObj,
                                                        ArrayList soapBodyNSList,
                                                        String featureTypeName,
                                                        boolean containsOnlySpColl) {
        WSSpatialCollectionInfo spftci = null;
        if (requestType.equals(WFSConstants.QUERY_TAG)) {
            // Each branch follows the same get-or-create pattern, so later calls for the same
            // feature type add to one shared info object.
            spftci =
                    ((Query)soapInpObj).getSpatialCollInfo(featureTypeName);
            if (spftci == null) {
                spftci = new WSSpatialCollectionInfo();
                spftci.setTypeName(featureTypeName);
                spftci.setTypeId(wfsRequest.getCacheManager().getFeatureTypeId(featureTypeName));
                String fullTableName = 
                    wfsRequest.getCacheManager().getFeatureTableName(featureTypeName);
                // The user name is the part of the table name before its first '.'. A table name
                // without '.' makes substring(0, -1) throw StringIndexOutOfBoundsException.
                spftci.setUserName(fullTableName.substring(0, fullTableName.indexOf(".")));
                ((Query)soapInpObj).setSpatialCollInfo(featureTypeName, spftci);
            }
        }
        if (requestType.equals(WFSConstants.LOCK_TAG)) {
            spftci =
                    ((Lock)soapInpObj).getSpatialCollInfo(featureTypeName);
            if (spftci == null) {
                spftci = new WSSpatialCollectionInfo();
                spftci.setTypeName(featureTypeName);
                String fullTabName = 
                    wfsRequest.getCacheManager().getFeatureTableName(featureTypeName);
                spftci.setUserName(fullTabName.substring(0, fullTabName.indexOf(".")));
                spftci.setTypeId(wfsRequest.getCacheManager().getFeatureTypeId(featureTypeName));
                ((Lock)soapInpObj).setSpatialCollInfo(featureTypeName, spftci);
            }
        }
        if (requestType.equals(WFSConstants.UPDATE_TAG)) {
            spftci =
                    ((UpdateRequest)soapInpObj).getSpatialCollInfo(featureTypeName);
            if (spftci == null) {
                spftci = new WSSpatialCollectionInfo();
                spftci.setTypeName(featureTypeName);
                String fullTableName = 
                    wfsRequest.getCacheManager().getFeatureTableName(featureTypeName);
                spftci.setUserName(fullTableName.substring(0, fullTableName.indexOf(".")));
                spftci.setTypeId(wfsRequest.getCacheManager().getFeatureTypeId(featureTypeName));
                ((UpdateRequest)soapInpObj).setSpatialCollInfo(featureTypeName,
                                                               spftci);
            }
        }
        if (requestType.equals(WFSConstants.DELETE_TAG)) {
            spftci =
                    ((DeleteRequest)soapInpObj).getSpatialCollInfo(featureTypeName);
            if (spftci == null) {
                spftci = new WSSpatialCollectionInfo();
                spftci.setTypeName(featureTypeName);
                String fullTableName = 
                    wfsRequest.getCacheManager().getFeatureTableName(featureTypeName);
                spftci.setUserName(fullTableName.substring(0, fullTableName.indexOf(".")));
                spftci.setTypeId(wfsRequest.getCacheManager().getFeatureTypeId(featureTypeName));
                ((DeleteRequest)soapInpObj).setSpatialCollInfo(featureTypeName,
                                                               spftci);
            }
        }
        // This caller only needs the info object registered, not the path matching.
        if (containsOnlySpColl) {
            return;
        }
        String nsUrl = wfsRequest.getCacheManager().getNsUrlSegment(featureTypeName);
        String nameSegm = wfsRequest.getCacheManager().getNameSegment(featureTypeName);
        ArrayList bodyNamespaces = wfsRequest.getNSList();
        String valNodeValue = valNode.getNodeValue();
        String valnamePath =
            expandNSPath(valNodeValue, "", bodyNamespaces, wfsRequest.getCacheManager(),
                         wfsRequest.getScopedNSList(), valNode.getParentNode());
        // Both forms come from the same expanded path: the normalized one drops indexes, the
        // generic one replaces them with [*].
        String normalizedValPath = getNormalizedPath(wfsRequest.getCacheManager(), valnamePath);
        String genericValPath = getGenericPath(wfsRequest, valnamePath);
        ArrayList genericPathPatterns =
            wfsRequest.getCacheManager().getGenericSpatialCollPathList(featureTypeName);
        ArrayList normalizedPathPatterns =
            wfsRequest.getCacheManager().getNormalizedSpatialCollPathList(featureTypeName);
        Hashtable expandedPathToUFCI =
            spftci.getExpandedPathToUFCI();
        Hashtable exactMatchPathMap = spftci.getExactMatchPathMap();
        Hashtable likeMatchPathMap = spftci.getLikeMatchPathMap();
        Hashtable pathPatternsMap = new Hashtable();
        Hashtable<String, String> collIndexList = spftci.getCollIndexList();
        // The outer index is the collection number, and it is what gets recorded. The inner index
        // picks one of that collection's alternative paths.
        for (int pathIndex = 0; pathIndex < normalizedPathPatterns.size();
             pathIndex++) {
            ArrayList multiplePaths =
                (ArrayList)normalizedPathPatterns.get(pathIndex);
            for (int multiPathIndex = 0;
                 multiPathIndex < multiplePaths.size();
                 multiPathIndex++) {
                String normalizedPathPattern =
                    (String)multiplePaths.get(multiPathIndex);
                if (normalizedPathPattern.equals(normalizedValPath)) {
                    String genericPathPattern =
                        getGenericPathPattern(genericPathPatterns,
                                              pathIndex, multiPathIndex);
                    // same generic shape: exact match, otherwise match with a LIKE pattern
                    if (genericPathPattern.equals(genericValPath)) {
                        // Keys are "<expanded path>:<collection index>". The value "1" only marks
                        // presence.
                        exactMatchPathMap.put(valnamePath +
                                              ":" + pathIndex, "1");
                    } else {
                        String likeRepresentation =
                            WFSUtil.generateLikePatternRep(wfsRequest,
                                                           valnamePath,
                                                           genericPathPattern);
                        // Several alternatives of one collection can give LIKE patterns for the
                        // same key, so they gather in one list.
                        ArrayList arrList =
                            (ArrayList)likeMatchPathMap.get(valnamePath +
                                                            ":" +
                                                            pathIndex);
                        if (arrList == null) {
                            arrList = new ArrayList();
                            likeMatchPathMap.put(valnamePath +
                                                 ":" + pathIndex, arrList);
                        }
                        arrList.add(likeRepresentation);
                    }
                    pathPatternsMap.put("" + pathIndex, "1");
                    // collIndexList belongs to the shared info object and gathers indexes across
                    // calls. pathPatternsMap is local to this node.
                    collIndexList.put("" + pathIndex, "1");
                }
            }
        }
        String[] totalIndexes = null;
        if (pathPatternsMap.size() > 0) {
            // The array holds distinct collection indexes as strings, in Hashtable enumeration
            // order. It is not sorted.
            totalIndexes = new String[pathPatternsMap.size()];
            Enumeration<String> pathPatternKeys =
                pathPatternsMap.keys();
            int ind = 0;
            while (pathPatternKeys.hasMoreElements()) {
                String key = pathPatternKeys.nextElement();  
                totalIndexes[ind++] = key;
            }
        }
        // A path that matched no pattern leaves expandedPathToUFCI untouched.
        if (totalIndexes != null) {
            expandedPathToUFCI.put(valnamePath, totalIndexes);
        }
    }
    /**
     * Keeps the namespace URL segment and removes index brackets from the name segment. For
     * example, a name segment "a[2]/b[10]" becomes "a/b".
     */
    public static String normalizePath(CacheManager cacheManager,
                                       String genericPath) {
        logger.finest("normalizePath : " + genericPath);
        String nsUrlPrefix = CacheManager.getNsUrlSegment(genericPath);
        genericPath = cacheManager.getNameSegment(genericPath);
        // strip every bracketed index from the name segment
        while (genericPath.indexOf("[") > 0) {
            int sInd = genericPath.indexOf("[");
            int eInd = genericPath.indexOf("]");
            if (sInd > 0) {
                genericPath =
                        genericPath.substring(0, sInd) + genericPath.substring(eInd +
                                                                               1);
            }
        }
        logger.finest("normalizePath : " + nsUrlPrefix + CacheConstants.NS_SEP +
                      genericPath);
        return nsUrlPrefix + CacheConstants.NS_SEP + genericPath;
    }

    /**
     * Rebuilds the name segment with every index replaced by [*]. For example, "a[2]/b[10]"
     * becomes "a[*]/b[*]". Text after the last ']' is not carried over.
     */
    public static String genericPath(WFSRequest wfsRequest,
                                     String normalizedPath) {
        CacheManager cManager = wfsRequest.getCacheManager();
        String nsUrlPrefix = CacheManager.getNsUrlSegment(normalizedPath);
        normalizedPath = getNameSegment(normalizedPath);
        String genericNPath = "";
        // replace each bracketed index with the wildcard [*]
        while (normalizedPath.indexOf("[") > 0) {
            int sInd = normalizedPath.indexOf("[");
            int eInd = normalizedPath.indexOf("]");
            if (sInd > 0) {
                genericNPath = 
                        genericNPath + normalizedPath.substring(0, sInd) + "[*]";
            } else {
                genericNPath = genericNPath + "[*]";
            }
            // A ']' at the very end empties the remainder, which ends the loop.
            if (eInd < (normalizedPath.length() - 1)) {
                normalizedPath = normalizedPath.substring(eInd + 1);
            } else {
                normalizedPath = "";
            }
        }
        return nsUrlPrefix + CacheConstants.NS_SEP + genericNPath;
    }

    /**
     * Replaces each [*] wildcard after position 0 with [%], the SQL LIKE any-string wildcard. For
     * example, "a[*]/b[*]" becomes "a[%]/b[%]".
     */
    public static String transformGenericPathPattern(WFSRequest wfsRequest,
                                                     String normalizedPath) {
        CacheManager cManager = wfsRequest.getCacheManager();
        String nsUrlPrefix = CacheManager.getNsUrlSegment(normalizedPath);
        normalizedPath = getNameSegment(normalizedPath);
        while (normalizedPath.indexOf("[*]") > 0) {
            int sInd = normalizedPath.indexOf("[*]");
            normalizedPath =
                    normalizedPath.substring(0, sInd) + "[%]" + normalizedPath.substring(sInd +
                                                                                         3);
        }
        return nsUrlPrefix + CacheConstants.NS_SEP + normalizedPath;
    }

    /**
     * Returns the generic pattern at the same [collection][alternative] position as a normalized
     * pattern, or null when that slot is null. An index out of range throws.
     */
    public static String getGenericPathPattern(ArrayList pathPatterns,
                                               int pathIndex,
                                               int multiPathIndex) {
        if (pathPatterns.get(pathIndex) != null &&
            ((ArrayList)pathPatterns.get(pathIndex)).get(multiPathIndex) !=
            null) {
            return (String)((ArrayList)pathPatterns.get(pathIndex)).get(multiPathIndex);
        }
        return null;
    }

    /**
     * Returns the collection index, not the alternative index, of the first normalized pattern
     * that equals the path, contains it, or is contained in it. Returns -1 when none does. The
     * feature type must have a pattern list, because a null list throws.
     */
    public static int getCollectionIndex(CacheManager cacheManager,
                                         String featureTypeName,
                                         String spatialColNormPath) {
        logger.finest("Inside getCollectionIndex normalizedPath : " + spatialColNormPath);
        ArrayList normalizedPaths =
            cacheManager.getNormalizedSpatialCollPathList(featureTypeName);
        String normalizedPathPattern = null;
        for (int pathIndex = 0; pathIndex < normalizedPaths.size();
             pathIndex++) {
            ArrayList multiplePaths =
                (ArrayList)normalizedPaths.get(pathIndex);
            for (int multiPathIndex = 0;
                 multiPathIndex < multiplePaths.size(); multiPathIndex++) {
                normalizedPathPattern =
                        (String)multiplePaths.get(multiPathIndex);
                logger.finest("Inside getCollectionIndex normalizedPathPattern [" +
                              pathIndex + "]: " + normalizedPathPattern);
                if (normalizedPathPattern.equals(spatialColNormPath) ||
                    normalizedPathPattern.indexOf(spatialColNormPath) > -1 ||
                    spatialColNormPath.indexOf(normalizedPathPattern) > -1) {
                    logger.finest("Inside getCollectionIndex return : " +
                                  pathIndex);
                    return pathIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Same rule as getCollectionIndex, applied to the feature type's spatial column paths. Returns
     * the first outer index that matches, or -1.
     */
    public static int getSpatialPathIndex(CacheManager cacheManager,
                                          String featureTypeName,
                                          String spatialPath) {
        logger.finest("Inside getSpatialPathIndex: " + spatialPath);
        ArrayList spatialPaths =
            cacheManager.getFeatureTypeSpatialColList(featureTypeName);
        String spatialPathPattern = null;
        for (int pathIndex = 0; pathIndex < spatialPaths.size();
             pathIndex++) {
            ArrayList multiplePaths = (ArrayList)spatialPaths.get(pathIndex);
            for (int multiPathIndex = 0;
                 multiPathIndex < multiplePaths.size(); multiPathIndex++) {
                spatialPathPattern =
                        (String)multiplePaths.get(multiPathIndex);
                logger.finest("Inside getSpatialPathIndex spatialPath [" +
                              pathIndex + "]: " + spatialPathPattern);
                if (spatialPathPattern.equals(spatialPath) ||
                    spatialPathPattern.indexOf(spatialPath) > -1 ||
                    spatialPath.indexOf(spatialPathPattern) > -1) {
                    logger.finest("Inside getSpatialPathIndex return : " +
                                  pathIndex);
                    return pathIndex;
                }
            }
        }
        return -1;
    }

    /**
     * Splits the path into elements on the SPATIALPATHELEMSEP characters. Non-array elements are
     * kept as they are, array elements go through normalizePath, and the result is joined with the
     * same separator. Empty tokens are dropped, and an empty input gives "".
     */
    public static String getNormalizedPath(CacheManager cacheManager,
                                           String spatialColpath) {
        logger.finest("getNormalizedPath : " + spatialColpath);
        StringTokenizer getJSONArrPaths =
            new StringTokenizer(spatialColpath, CacheConstants.SPATIALPATHELEMSEP);
        String normalizedJPath = "";
        while (getJSONArrPaths.hasMoreTokens()) {
            String eachJSON = getJSONArrPaths.nextToken();
            if (WFSUtil.notArrElem(eachJSON)) {
                if (!normalizedJPath.equals("")) {
                    normalizedJPath =
                            normalizedJPath + CacheConstants.SPATIALPATHELEMSEP + eachJSON;
                } else {
                    normalizedJPath = eachJSON;
                }
                continue;
            }
            String txfJSON = normalizePath(cacheManager, eachJSON);
            if (!normalizedJPath.equals("")) {
                normalizedJPath =
                        normalizedJPath + CacheConstants.SPATIALPATHELEMSEP + txfJSON;
            } else {
                normalizedJPath = txfJSON;
            }
        }
        logger.finest("getNormalizedPath after txf : " + spatialColpath);
        return normalizedJPath;
    }
    /**
     * Counterpart of getNormalizedPath. Elements that WFSUtil.actualArrElem accepts are turned
     * into their [*] generic form. Every other element is kept unchanged.
     */
    public static String getGenericPath(WFSRequest wfsRequest,
                                        String spatialColpath) {
        StringTokenizer getJSONArrPaths =
            new StringTokenizer(spatialColpath, CacheConstants.SPATIALPATHELEMSEP);
        logger.finest(" getGenericPath : " + spatialColpath);
        String jArrPathGen = "";
        while (getJSONArrPaths.hasMoreTokens()) {
            String eachJSON = getJSONArrPaths.nextToken();
            if (WFSUtil.actualArrElem(eachJSON)) {
                String genericJPath = genericPath(wfsRequest, eachJSON);
                if (!jArrPathGen.equals("")) {
                    jArrPathGen =
                            jArrPathGen + CacheConstants.SPATIALPATHELEMSEP + genericJPath;
                } else {
                    jArrPathGen = genericJPath;
                }
                continue;
            }
            if (!jArrPathGen.equals("")) {
                jArrPathGen =
                        jArrPathGen + CacheConstants.SPATIALPATHELEMSEP + eachJSON;
            } else {
                jArrPathGen = eachJSON;
            }
        }
        logger.finest(" getGenericPath aft txf : " + jArrPathGen);
        return jArrPathGen;
    }

    /**
     * Returns the text after the first namespace separator, or the whole string when there is
     * none.
     */
    public static String getNameSegment(String fullyQPath) {
        int idIdx = fullyQPath.indexOf(CacheConstants.NS_SEP);
        if (idIdx == -1) {
            return fullyQPath;
        }
        return fullyQPath.substring(idIdx + CacheConstants.NS_SEP.length());
    }

    /**
     * Returns a flat list with two entries per id: the prefixed XPath ending in /text(), then its
     * xmlns declarations. Returns null for null input, and an empty list for an empty one. Each id
     * gets a fresh map, so prefixes restart at ns1 for every id.
     */
    public static ArrayList<String> processIdPaths(ArrayList<String> ids) {
        ArrayList<String> idArray = null;
        Hashtable<String, String> nsPrefixToURIMap;
        ArrayList<String> namespaceURIArray;

        if (ids != null) {
            for (int index = 0; index < ids.size(); index++) {
                nsPrefixToURIMap = new Hashtable<String, String>();
                namespaceURIArray =
                        processXPath(ids.get(index),
                                     nsPrefixToURIMap,
                                     "/text()");
                if (idArray == null) {
                    idArray = new ArrayList<String>();
                }
                idArray.add(namespaceURIArray.get(0));
                idArray.add(namespaceURIArray.get(1));
            }
        }

        return idArray;
    }

    /**
     * Turns a raw path of "uri&lt;localName" elements separated by '&gt;' into a
     * prefixed XPath plus the matching xmlns declarations.
     */
    public static ArrayList<String> processXPath(String rawXPath,
                                                 Hashtable<String, String> nsPrefixToURIMap,
                                                 String suffix) {
        ArrayList<String> namespaceArray = null;
        String namespaceURI, localName, namespacedXPath =
            "", namespaceDecl = "";
        String namespacePrefix = null;
        StringTokenizer elemInfoTokens =
            new StringTokenizer(rawXPath, ">");
        // The counter restarts at 1 on every call, even when the map passed in already holds
        // prefixes.
        int namespaceCounter = 1;

        while (elemInfoTokens.hasMoreTokens()) {

            String eInfo = elemInfoTokens.nextToken();

            if (eInfo.indexOf("<") > 0) {
                StringTokenizer iEInfoTokens =
                    new StringTokenizer(eInfo, "<");

                namespaceURI = iEInfoTokens.nextToken();
                localName = iEInfoTokens.nextToken();
                if (!namespaceURI.equals(WFSConstants.NULL)) {
                    if (nsPrefixToURIMap == null) {
                        nsPrefixToURIMap = new Hashtable<String, String>();
                    }
                    namespacePrefix = null;
                    // each new namespace URI gets the next generated prefix ns1, ns2, ...
                    if (nsPrefixToURIMap.get(namespaceURI) == null) {
                        namespacePrefix = "ns" + namespaceCounter;
                        nsPrefixToURIMap.put(namespaceURI, namespacePrefix);
                        namespaceCounter++;
                    } else {
                        namespacePrefix =
                                nsPrefixToURIMap.get(namespaceURI);
                    }
                    namespacedXPath =
                            namespacedXPath + "/" + namespacePrefix + ":" +
                            localName;
                } else {
                    namespacedXPath +=
                            "/" + localName;
                }
            }
        }

        namespacedXPath += suffix;

        // With a null map and no namespaced element, the declaration is the literal text "null".
        // With a non-null map holding no namespaces, it is "".
        if (nsPrefixToURIMap == null) {
            namespaceDecl =
                    "null";
        } else {
            Enumeration<String> nsKeys = nsPrefixToURIMap.keys();
            while (nsKeys.hasMoreElements()) {

                namespaceURI = nsKeys.nextElement();
                namespacePrefix =
                        nsPrefixToURIMap.get(namespaceURI);
                // Declarations follow Hashtable order, and each ends with a space.
                namespaceDecl +=
                        "xmlns:" + namespacePrefix + "=\"" + namespaceURI +
                        "\" ";
            }
        }

        if (namespaceArray == null) {
            namespaceArray = new ArrayList<String>();
        }

        namespaceArray.add(namespacedXPath);
        namespaceArray.add(namespaceDecl);
        return namespaceArray;
    }

    /**
     * Gives one list per dimension, made of alternating XPath and declaration entries, one pair
     * per token. The map is shared across the tokens of one dimension, so a URI keeps its first
     * prefix there. The suffix selects the first match of the path and then its first child
     * element.
     */
    public static ArrayList<ArrayList<String>> processSpatialPaths(ArrayList dimensions) {
        ArrayList<ArrayList<String>> resultArray =
            null;
        ArrayList<String> namespaceArray =
            null;
        Hashtable<String, String> nsPrefixToURIMap;
        ArrayList<String> xPathAndNSPair;


        if (dimensions != null) {
            for (int index = 0; index < dimensions.size(); index++) {
                nsPrefixToURIMap = new Hashtable<String, String>();
                String dimension = (String)dimensions.get(index);

                WSStringTokenizer dimensionTokens =
                    new WSStringTokenizer(dimension, "<>");
                namespaceArray = new ArrayList<String>();
                while (dimensionTokens.hasMoreTokens()) {
                    xPathAndNSPair =
                            processXPath(dimensionTokens.nextElement(), nsPrefixToURIMap,
                                         "[1]/*[1]");
                    namespaceArray.add(xPathAndNSPair.get(0));
                    namespaceArray.add(xPathAndNSPair.get(1));
                }

                if (resultArray == null) {
                    resultArray = new ArrayList<ArrayList<String>>();
                }
                resultArray.add(namespaceArray);
            }
        }

        return resultArray;
    }
    /**
     * Keeps positions aligned with dimensions: unflagged positions get a null entry. crossScopeVar
     * needs at least as many characters as dimensions has entries, or charAt throws.
     */
    public static ArrayList<ArrayList<String>> processSpatialPaths(ArrayList dimensions,
                                                                   String crossScopeVar) {
        ArrayList<ArrayList<String>> resultArray =
            null;
        ArrayList<String> namespaceArray =
            null;
        Hashtable<String, String> nsPrefixToURIMap;
        ArrayList<String> xPathAndNSPair;


        if (dimensions != null) {
            for (int index = 0; index < dimensions.size(); index++) {
                // only positions flagged with '1' are processed; the others get a null entry
                if (crossScopeVar.charAt(index) == '1') {
                    nsPrefixToURIMap = new Hashtable<String, String>();
                    String dimension = (String)dimensions.get(index);

                    WSStringTokenizer dimensionTokens =
                        new WSStringTokenizer(dimension, "<>");
                    namespaceArray = new ArrayList<String>();
                    while (dimensionTokens.hasMoreTokens()) {
                        xPathAndNSPair =
                                processXPath(dimensionTokens.nextElement(), nsPrefixToURIMap,
                                             "[1]/*[1]");
                        namespaceArray.add(xPathAndNSPair.get(0));
                        namespaceArray.add(xPathAndNSPair.get(1));
                    }

                    if (resultArray == null) {
                        resultArray = new ArrayList<ArrayList<String>>();
                    }
                    resultArray.add(namespaceArray);
                } else {
                    if (resultArray == null) {
                        resultArray =
                                new ArrayList<ArrayList<String>>();
                    }
                    resultArray.add(null);
                }
            }
        }

        return resultArray;
    }

    /**
     * Each raw path is expanded against doc into concrete paths. Each concrete path adds a triple
     * to its dimension's list: the XPath to its first child, the declarations, and the raw form
     * ending in ">*[1]". A dimension whose paths match nothing gets an empty list.
     */
    public static ArrayList<ArrayList<String>> processSpatialArrPaths(XMLDocument doc,
                                                                      ArrayList<ArrayList<String>> dimensions) throws XSLException {
        ArrayList<ArrayList<String>> resultArray =
            null;
        ArrayList<String> namespaceArray =
            null;
        Hashtable<String, String> nsPrefixToURIMap;
        ArrayList<String> xPathAndNSPair;


        if (dimensions != null) {
            for (int index = 0; index < dimensions.size(); index++) {
                ArrayList<String> multipleXpaths =
                    dimensions.get(index);
                namespaceArray = new ArrayList<String>();
                for (int ind = 0; ind < multipleXpaths.size(); ind++) {
                    // A fresh map per raw path, so its declarations and the expandPath lookup
                    // below use the same prefixes.
                    nsPrefixToURIMap = new Hashtable<String, String>();
                    String dimension = multipleXpaths.get(ind);

                    xPathAndNSPair =
                            processXPath(dimension, nsPrefixToURIMap, "");
                    ArrayList<String> expandedPathCollection =
                        WFSUtil.enumeratePaths(doc, xPathAndNSPair.get(0),
                                               nsPrefixToURIMap);
                    // per concrete path: XPath, namespace declarations, raw path
                    for (int dimInd = 0; dimInd < expandedPathCollection.size();
                         dimInd++) {
                        String namespacedXPath =
                            expandedPathCollection.get(dimInd) +
                            "/*[1]";
                        namespaceArray.add(namespacedXPath);
                        String rawXpath =
                            expandPath(expandedPathCollection.get(dimInd), nsPrefixToURIMap);
                        namespaceArray.add(xPathAndNSPair.get(1));
                        namespaceArray.add(rawXpath + ">*[1]");
                    }
                }

                if (resultArray == null) {
                    resultArray = new ArrayList<ArrayList<String>>();
                }
                resultArray.add(namespaceArray);

            }
        }

        return resultArray;
    }

    /**
     * Turns a prefixed XPath back into the raw "uri&lt;localName" form,
     * resolving prefixes through the inverted URI-to-prefix map.
     */
    public static String expandPath(String current,
                                    Hashtable<String, String> nsHash) {
        StringTokenizer pathTok =
            new StringTokenizer(current, "/");
        String namespaceURI;
        String prefix, rawPath = "";
        String localName;
        Hashtable<String, String> reverse = null;
        if (nsHash != null && nsHash.size() > 0) {
            Enumeration<String> nsKeyValues = nsHash.keys();
            reverse = new Hashtable<String, String>();
            while (nsKeyValues.hasMoreElements()) {
                String key = nsKeyValues.nextElement();
                reverse.put(nsHash.get(key), key);
            }
        }
        while (pathTok.hasMoreTokens()) {
            String ind = pathTok.nextToken();
            if (ind.indexOf(":") > 0) {
                StringTokenizer elementTok =
                    new StringTokenizer(ind, ":");
                prefix =
                        elementTok.nextToken();
                localName = elementTok.nextToken();
                namespaceURI =
                        (String)reverse.get(prefix);
                if (rawPath.equals("")) {
                    rawPath = namespaceURI + "<" + localName;
                } else {
                    rawPath +=
                            ">" + namespaceURI + "<" + localName;
                }
            } else {
                if (rawPath.equals("")) {
                    rawPath =
                            WFSConstants.NULL + "<" + ind;
                } else {
                    rawPath +=
                            ">" + WFSConstants.NULL + "<" + ind;
                }

            }
        }
        return rawPath;
    }

    /**
     * Takes as many leading elements from expandedPath as genericTypeXPath has, ignoring what the
     * generic elements contain. For example, a generic path of 2 elements and an actual path x, y,
     * z give x and y joined by the separator. A shorter actual path is returned whole.
     */
    public static String getActualSpatialArrPath(String genericTypeXPath,
                                                 String expandedPath) {
        logger.finest("normalizedPath : " + genericTypeXPath);
        logger.finest("actualPath : " + expandedPath);
        StringTokenizer genericTypeXpathMultipleElements =
            new StringTokenizer(genericTypeXPath, CacheConstants.SPATIALPATHELEMSEP);
        StringTokenizer actualPathXpathMultipleElements =
            new StringTokenizer(expandedPath, CacheConstants.SPATIALPATHELEMSEP);
        String genericXpElem, actualXpathElem;
        String actualGeneratedXpath = "";
        // keep as many actual elements as the generic path has
        while (genericTypeXpathMultipleElements.hasMoreTokens() &&
               actualPathXpathMultipleElements.hasMoreTokens()) {
            genericXpElem = genericTypeXpathMultipleElements.nextToken();
            actualXpathElem = actualPathXpathMultipleElements.nextToken();
            if (!actualGeneratedXpath.equals("")) {
                actualGeneratedXpath +=
                        CacheConstants.SPATIALPATHELEMSEP + actualXpathElem;
            } else {
                actualGeneratedXpath = actualXpathElem;
            }
        }
        logger.finest("actualPath after txf : " +  actualGeneratedXpath);
        return actualGeneratedXpath;  
    }
}
