package oracle.spatial.wfs;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Node;

/*
 * Static helpers for building bind parameters, SQL where clauses, key column
 * lists, namespace attributes and XML-typed cache items.
 */
public class WFSProcessor {
    static Logger logger;
    static boolean debug;

    static {
        WFSProcessor.logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");
        WFSProcessor.debug = false;
    }
    
    /**
     * Builds two parallel MDSYS.STRINGLIST arrays: the values as text, and at the same index a
     * type name for each value. Codes are java.sql.Types values: 12, 1, -1 and 2005 are VARCHAR,
     * CHAR, LONGVARCHAR and CLOB; 2, 4, -5, 6, 8, 7 and 3 are numeric types; 91 and 93 are DATE
     * and TIMESTAMP; -101 and -102 are Oracle's TIMESTAMPTZ and TIMESTAMPLTZ. A code outside these
     * groups leaves a null type name at that index, and both arrays still have list.size()
     * entries.
     */
    static ARRAY[] getBindParamInfo(final ArrayList list, final Connection connection) throws SQLException {
        final ArrayDescriptor createDescriptor = ArrayDescriptor.createDescriptor("MDSYS.STRINGLIST", connection);
        final Datum[] array2 = new Datum[list.size()];
        final Datum[] array3 = new Datum[list.size()];
        for (int i = 0; i < list.size(); ++i) {
            final CacheItem cacheItem = (CacheItem) list.get(i);
            WFSProcessor.logger.finest("ci.strVal(): " + cacheItem.strVal());
            array2[i] = new CHAR(cacheItem.strVal(), CHAR.DEFAULT_CHARSET);
            // Map the item's JDBC type code to the type name passed with the values
            if (cacheItem.getType() == 12 || cacheItem.getType() == 1 || cacheItem.getType() == -1 || cacheItem.getType() == 2005) {
                array3[i] = new CHAR("VARCHAR", CHAR.DEFAULT_CHARSET);
                WFSProcessor.logger.finest("TYPE : VARCHAR");
            }
            else if (cacheItem.getType() == 2 || cacheItem.getType() == 4 || cacheItem.getType() == -5 || cacheItem.getType() == 6 || cacheItem.getType() == 8 || cacheItem.getType() == 7 || cacheItem.getType() == 3) {
                array3[i] = new CHAR("NUMBER", CHAR.DEFAULT_CHARSET);
                WFSProcessor.logger.finest("TYPE : NUMBER");
            }
            else if (cacheItem.getType() == 91 || cacheItem.getType() == 93 || cacheItem.getType() == -101 || cacheItem.getType() == -102) {
                array3[i] = new CHAR("TIMESTAMP", CHAR.DEFAULT_CHARSET);
                WFSProcessor.logger.finest("TYPE : TIMESTAMP");
            }
        }
        // Both arrays use the same STRINGLIST descriptor, so the type names are passed as strings
        // as well.
        final ARRAY array4 = new ARRAY(createDescriptor, connection, array2);
        final ARRAY array5 = new ARRAY(createDescriptor, connection, array3);
        final ARRAY[] array = new ARRAY[] { array4, array5 };
        return array;
    }
    
    /**
     * Runs the lock's filter against the feature table and returns the primary key values of each
     * matching row, one inner list per row, in key column order. It also appends one "COL = ? "
     * term per key column to stringBuffer, joined by AND, for the caller to bind with those
     * values. For keys ID and VER it selects "t.ID,t.VER" and appends "ID = ?  AND VER = ? ". The
     * buffer is appended to, not cleared.
     */
    static ArrayList generateWhereClauseById(final String xmlTypeName, final Lock lock, final Connection connection, final WFSRequest wfsRequest, final StringBuffer stringBuffer) throws SQLException, DataException, CacheException, WFSException {
        final ArrayList rootAttrs = ((LockFeatureRequest)wfsRequest.getRequest()).getRootAttrs();
        final ArrayList<CacheItem> bindParams = new ArrayList<CacheItem>();
        final String featureTableName = wfsRequest.getCacheManager().getFeatureTableName(xmlTypeName);
        // generateWhereClause fills bindParams with values for its own placeholders, and they must
        // be bound in that order. The alias "t" must match the "t." prefix on the selected
        // columns.
        final String generateWhereClause = wfsRequest.getCacheManager().generateWhereClause(connection, lock.getFilter(), xmlTypeName, "t", rootAttrs, (ArrayList)bindParams, wfsRequest.getScopedNSList(), lock.getIndexViewJoin(), lock.getIndexInfo(), null);
        final ArrayList primaryKeyCols = wfsRequest.getCacheManager().getPrimaryKeyCols(xmlTypeName);
        String string = " select ";
        for (int i = 0; i < primaryKeyCols.size(); ++i) {
            string = string + "t." + primaryKeyCols.get(i);
            if (i < primaryKeyCols.size() - 1) {
                string += ",";
            }
            if (i == 0) {
                stringBuffer.append(primaryKeyCols.get(i) + " = ? ");
            }
            else {
                stringBuffer.append(" AND " + primaryKeyCols.get(i) + " = ? ");
            }
        }
        final String s = string + " from " + featureTableName + " where  " + generateWhereClause;
        OracleResultSet set = null;
        OraclePreparedStatement stmt = null;
        ArrayList<ArrayList<CacheItem>> list = null;
        try {
            stmt = (OraclePreparedStatement) connection.prepareStatement(s);
            wfsRequest.getCacheManager().bindInputParams(connection, stmt, bindParams);
            WFSProcessor.logger.finest("DB Command :" + s);
            WSProperties.logBindParams(WFSProcessor.logger, bindParams);
            set = (OracleResultSet)stmt.executeQuery();
            list = new ArrayList<ArrayList<CacheItem>>();
            final ResultSetMetaData metaData = set.getMetaData();
            final ArrayList<Integer> list2 = new ArrayList<Integer>();
            final ArrayList list3 = new ArrayList();
            // Column metadata is read once with 1-based indexes and reused for every row. The j +
            // 1 below converts back to a 1-based column index.
            for (int n = 1; n <= metaData.getColumnCount(); ++n) {
                list2.add(WFSUtil.convertColumnTypeToJDBCOracleTypes(metaData.getColumnTypeName(n)));
                list3.add(metaData.getColumnName(n));
            }
            int n2 = 0;
            while (set.next()) {
                final ArrayList<CacheItem> list4 = new ArrayList<CacheItem>();
                for (int j = 0; j < list2.size(); ++j) {
                    final int intValue = list2.get(j);
                    final String s2 = (String) list3.get(j);
                    final CacheManager cacheManager = wfsRequest.getCacheManager();
                    final CacheManager cacheManager2 = wfsRequest.getCacheManager();
                    // A column's XML type info is found from the feature type's namespace URL and
                    // name segments together with the column name.
                    list4.add(wfsRequest.getCacheManager().getCacheItem(set, j + 1, intValue, cacheManager.findXMLTypeInfo(CacheManager.getNsUrlSegment(xmlTypeName), cacheManager2.getNameSegment(xmlTypeName), s2), wfsRequest));
                }
                list.add(list4);
            }
        }
        finally {
            if (set != null) {
                set.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            // This must receive the same SQL text that was prepared, which is why s is passed.
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, s, true);
        }
        return list;
    }
    
    static void lockRowsMT(final Node node, final Connection connection, final WFSRequest wfsRequest, final TransactionResponse obj, final boolean b, final ArrayList list, final ArrayList list2, final ArrayList list3) throws SQLException, DataException, CacheException {
    }
    
    static void unLockRowsMT(final Node node, final Connection connection, final WFSRequest wfsRequest, final String s, final ArrayList list, final ArrayList list2, final ArrayList list3) throws SQLException, DataException, CacheException {
    }
    
    static String getFid(final ArrayList list) {
        String string = "";
        for (int i = 0; i < list.size(); ++i) {
            if (i > 0) {
                string += ";";
            }
            string = ((CacheItem) list.get(i)).strVal();
        }
        return string;
    }
    
    /**
     * Declares each request namespace as an xmlns:prefix attribute. Entries are {prefix, uri}; a
     * null prefix or the prefix "xmlns" is skipped, so no default namespace is declared here.
     */
    public static void addAttrNSDesc(final WFSRequest wfsRequest, final XMLElement xmlElement) {
        final ArrayList nsList = wfsRequest.getNSList();
        for (int i = 0; i < nsList.size(); ++i) {
            final String[] array = (String[]) nsList.get(i);
            if (array[0] != null) {
                if (!array[0].equals("xmlns")) {
                    xmlElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + array[0], array[1]);
                }
            }
        }
    }
    
    static String extractSuffix(final String s) {
        return s;
    }
    
    /**
     * Rebuilds a qualified path from a SPATIALPATHELEMSEP-separated string, and the first token
     * never appears in the result. Each later step that has a namespace URL (neither null nor
     * WFSConstants.NULL) gets the prefix "sal" + n, declared on xmlElement. n counts emitted
     * steps, so steps A (with URL), B (without) and C (with URL) give "sal1:A/B/sal3:C". With
     * fewer than two tokens the result is "".
     */
    public static String processPath(final String s, final XMLElement xmlElement, final CacheManager cacheManager) {
        final WSStringTokenizer wsStringTokenizer = new WSStringTokenizer(s, CacheConstants.SPATIALPATHELEMSEP);
        int n = 1;
        int n2 = 1;
        String str = "";
        String str2;
        while (wsStringTokenizer.hasMoreTokens()) {
            final String nextToken = wsStringTokenizer.nextToken();
            if (n2 == 1) {
                n2 = 0;
            }
            else {
                final String nsUrlSegment = CacheManager.getNsUrlSegment(nextToken);
                final String nameSegment = cacheManager.getNameSegment(nextToken);
                if (nsUrlSegment != null && !nsUrlSegment.equals(WFSConstants.NULL)) {
                    WFSProcessor.logger.finest("************************************  nsUrl: " + nsUrlSegment);
                    xmlElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:sal" + n, nsUrlSegment);
                    if (str.equals("")) {
                        str2 = str + "sal" + n + ":" + nameSegment;
                    }
                    else {
                        str2 = str + "/sal" + n + ":" + nameSegment;
                    }
                }
                else if (str.equals("")) {
                    str2 = str + nameSegment;
                }
                else {
                    str2 = str + "/" + nameSegment;
                }
                str = str2;
                ++n;
            }
        }
        return str;
    }
    
    /**
     * A path with no "/" is a single step, prefixed with s2: ("geom", "ns") gives "/ns:geom".
     * Otherwise each step's namespace URL is looked up in list entries of the form {prefix, uri}
     * and rewritten as "/prefix:name".
     */
    static String getFullSpatialPath(final String s, final String s2, final ArrayList list, final CacheManager cacheManager) {
        if (s.indexOf("/") < 0) {
            return "/" + s2 + ":" + s;
        }
        final StringTokenizer stringTokenizer = new StringTokenizer(s, "/");
        String string = "";
        String s3 = "";
        while (stringTokenizer.hasMoreTokens()) {
            final String nextToken = stringTokenizer.nextToken();
            final String nsUrlSegment = CacheManager.getNsUrlSegment(nextToken);
            final String nameSegment = cacheManager.getNameSegment(nextToken);
            for (int i = 0; i < list.size(); ++i) {
                final String[] array = (String[]) list.get(i);
                if (array[1].equals(nsUrlSegment)) {
                    s3 = array[0] + ":" + nameSegment;
                    break;
                }
            }
            string = string + "/" + s3;
        }
        return string;
    }
    
    /**
     * Reads the feature type's PRIMARY_KEY entry, upper-cases it and splits it on PK_SEPARATOR. A
     * two-column key therefore yields two upper-case names in their stored order.
     */
    static ArrayList getFtKeyColName(final String s, final WFSRequest wfsRequest) {
        final StringTokenizer stringTokenizer = new StringTokenizer(((String)((Hashtable)wfsRequest.getCacheManager().getFeatureTypeTable().get(s)).get(CacheConstants.PRIMARY_KEY)).toUpperCase(), CacheConstants.PK_SEPARATOR);
        final ArrayList<String> list = new ArrayList<String>();
        while (stringTokenizer.hasMoreTokens()) {
            list.add(stringTokenizer.nextToken());
        }
        return list;
    }
    
    /**
     * Builds "insert into OWNER.TABLE values (...)" with one entry per table column in COLUMN_ID
     * order, so the values line up with the table by position without naming columns. Each bound
     * value is appended to list in the order of its "?", so list can be bound sequentially. str
     * must be "owner.table"; it is split at the first dot, and without a dot substring throws
     * StringIndexOutOfBoundsException. Owner and table are matched as stored in all_tab_columns,
     * so their case must match. array is an output: array[0] receives the key values joined by
     * PK_SEPARATOR_VAL in column order, and array[1] receives the key CacheItems.
     */
    static String populateBindParams(final ArrayList list, final String str, final Connection connection, final Hashtable hashtable, final ArrayList list2, final Object[] array) throws SQLException {
        // Resetting the outputs means a table whose key columns carry no values yields "" and an
        // empty list.
        array[0] = "";
        array[1] = new ArrayList();
        final StringBuffer sb = new StringBuffer(" insert into " + str + " values (");
        final String substring = str.substring(0, str.indexOf("."));
        final String substring2 = str.substring(str.indexOf(".") + 1);
        final String str2 = "select column_name, data_type, data_type_owner from all_tab_columns where table_name = ? and owner = ? order by COLUMN_ID ";
        OraclePreparedStatement stmt = null;
        OracleResultSet set = null;
        try {
            stmt = (OraclePreparedStatement)connection.prepareStatement(str2);
            WFSProcessor.logger.finest("tab_owner : " + substring + " tab_name : " + substring2);
            stmt.setString(1, substring2);
            stmt.setString(2, substring);
            WFSProcessor.logger.finest("DB Command : " + str2);
            WFSProcessor.logger.finest("Parameter 1: " + substring2);
            WFSProcessor.logger.finest("Parameter 2: " + substring);
            set = (OracleResultSet)stmt.executeQuery();
            while (set.next()) {
                final String string = set.getString(1);
                final String string2 = set.getString(2);
                final String check = oracle.spatial.util.Util.checkSQLName(set.getString(3), CacheConstants.ObjNameMaxLen);
                WFSProcessor.logger.finest("DB METADATA :  colName : " + string + " colDataType : " + string2 + " colDataTypeOwner : " + check);
                // A value present in hashtable becomes a placeholder. Columns named in list2 also
                // add that value to the feature id in array[0] and to array[1].
                if (WFSUtil.isSimpleDBType(string2, check)) {
                    if (hashtable.get(string) != null) {
                        list.add(hashtable.get(string));
                        sb.append(" ?,");
                        if (ProcessUpdate.isInArrayList(string, list2)) {
                            if (array[0].equals("")) {
                                array[0] = array[0] + ((CacheItem) hashtable.get(string)).strVal();
                            }
                            else {
                                array[0] = array[0] + CacheConstants.PK_SEPARATOR_VAL + ((CacheItem) hashtable.get(string)).strVal();
                            }
                            ((ArrayList)array[1]).add(hashtable.get(string));
                        }
                    }
                    else if (!ProcessUpdate.isInArrayList(string, list2)) {
                        sb.append(" NULL,");
                    }
                }
                else if (isArrayDataType(string2, check, connection)) {
                    final Hashtable hashtable2 = (Hashtable) hashtable.get(string);
                    if (hashtable2 != null) {
                        final Enumeration keys = hashtable2.keys();
                        // This only logs the keys; walking the enumeration does not change
                        // hashtable.
                        while (keys.hasMoreElements()) {
                            WFSProcessor.logger.finest("key: " + (String) keys.nextElement());
                        }
                    }
                    if (hashtable2 != null) {
                        sb.append(" " + populateDBArrBindParams(list, check, string2, connection, hashtable2));
                        sb.append(",");
                    }
                    else {
                        sb.append(" NULL,");
                    }
                }
                else {
                    final Hashtable hashtable3 = (Hashtable) hashtable.get(string);
                    if (hashtable3 != null) {
                        sb.append(" " + populateDBObjectBindParams(list, check, string2, connection, hashtable3));
                        sb.append(",");
                    }
                    else {
                        sb.append(" NULL,");
                    }
                }
            }
        }
        catch (SQLException ex) {
            if (WFSProcessor.debug) {
                ex.printStackTrace(System.out);
            }
            throw ex;
        }
        finally {
            if (set != null) {
                set.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, str2, true);
        }
        String string3 = sb.toString();
        string3 = string3.substring(0, string3.length() - 1);
        String string4 = string3 + ")";
        WFSProcessor.logger.finest(" Insert Statement: " + string4);
        return string4;
    }
    
    /**
     * Renders an object value as OWNER.TYPE( ... ) with one entry per attribute in ATTR_NO order.
     * Nested collection and object attributes are handled by recursion. Because the walk is
     * depth-first and appends to list as it writes each "?", list order always matches placeholder
     * order.
     */
    static String populateDBObjectBindParams(final ArrayList list, final String str, final String str2, final Connection connection, final Hashtable hashtable) throws SQLException {
        final StringBuffer sb = new StringBuffer(" " + str + "." + str2 + "(");
        final String str3 = "select ATTR_NAME, ATTR_TYPE_OWNER, ATTR_TYPE_NAME from all_type_attrs where owner = ? and type_name = ? order by ATTR_NO";
        OraclePreparedStatement stmt = null;
        OracleResultSet set = null;
        try {
            stmt = (OraclePreparedStatement)connection.prepareStatement(str3);
            WFSProcessor.logger.finest("type_owner : " + str + " typeName : " + str2);
            stmt.setString(1, str);
            stmt.setString(2, str2);
            WFSProcessor.logger.finest("DB Command : " + str3);
            WFSProcessor.logger.finest("Parameter 1:" + str);
            WFSProcessor.logger.finest("Parameter 2:" + str2);
            set = (OracleResultSet)stmt.executeQuery();
            while (set.next()) {
                final String string = set.getString(1);
                final String string2 = set.getString(2);
                final String string3 = set.getString(3);
                // Arguments are passed as (type name, type owner), the same order isArrayDataType
                // expects.
                if (WFSUtil.isSimpleDBType(string3, string2)) {
                    if (hashtable.get(string) != null) {
                        list.add(hashtable.get(string));
                        sb.append(" ?,");
                    }
                    else {
                        sb.append(" NULL,");
                    }
                }
                else if (isArrayDataType(string3, string2, connection)) {
                    final Hashtable hashtable2 = (Hashtable) hashtable.get(string);
                    if (hashtable2 != null) {
                        sb.append(" " + populateDBArrBindParams(list, string2, string3, connection, hashtable2));
                        sb.append(",");
                    }
                    else {
                        sb.append(" NULL,");
                    }
                }
                else {
                    final Hashtable hashtable3 = (Hashtable) hashtable.get(string);
                    if (hashtable3 != null) {
                        sb.append(" " + populateDBObjectBindParams(list, string2, string3, connection, hashtable3));
                        sb.append(",");
                    }
                    else {
                        sb.append(" NULL,");
                    }
                }
            }
        }
        catch (SQLException ex) {
            throw ex;
        }
        finally {
            if (set != null) {
                set.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, str3, true);
        }
        String string4 = sb.toString();
        string4 = string4.substring(0, string4.length() - 1);
        final String string5 = string4 + ")";
        return string5;
    }
    
    /**
     * Renders a collection value as a constructor call OWNER.TYPE( ... ). The element type comes
     * from all_coll_types. Element values are read from hashtable keys "OWNER.ELEMTYPE_elem_N", or
     * "ELEMTYPE_elem_N" when no element owner was read, with N = 1, 2, and so on. For example,
     * element type NUMBER with no owner reads "NUMBER_elem_1", then "NUMBER_elem_2". Each bound
     * value is appended to list in the same order as its "?".
     */
    static String populateDBArrBindParams(final ArrayList list, final String str, final String str2, final Connection connection, final Hashtable hashtable) throws SQLException {
        final StringBuffer sb = new StringBuffer(" " + str + "." + str2 + "(");
        final String str3 = "select ELEM_TYPE_OWNER, ELEM_TYPE_NAME from all_coll_types where owner = ? and type_name = ? ";
        OraclePreparedStatement stmt = null;
        OracleResultSet set = null;
        try {
            stmt = (OraclePreparedStatement)connection.prepareStatement(str3);
            WFSProcessor.logger.finest("type_owner : " + str + " typeName : " + str2);
            stmt.setString(1, str);
            stmt.setString(2, str2);
            WFSProcessor.logger.finest("DB Command : " + str3);
            WFSProcessor.logger.finest("Parameter 1 :" + str);
            WFSProcessor.logger.finest("Parameter 2 :" + str2);
            set = (OracleResultSet)stmt.executeQuery();
            String check = null;
            String check2 = null;
            if (set.next()) {
                check = oracle.spatial.util.Util.checkSQLName(set.getString(1), CacheConstants.ObjNameMaxLen);
                check2 = oracle.spatial.util.Util.checkSQLName(set.getString(2), CacheConstants.ObjNameMaxLen);
            }
            int n = 1;
            // Element keys are numbered from 1; stop at the first missing one
            while (true) {
                String str4;
                if (check == null) {
                    str4 = check2 + "_elem" + "_" + n;
                }
                else {
                    str4 = check + "." + check2 + "_elem" + "_" + n;
                }
                if (WFSUtil.isSimpleDBType(check2, check)) {
                    if (hashtable.get(str4) == null) {
                        break;
                    }
                    list.add(hashtable.get(str4));
                    sb.append(" ?,");
                }
                else if (isArrayDataType(check2, check, connection)) {
                    final Hashtable hashtable2 = (Hashtable) hashtable.get(str4);
                    if (hashtable2 != null) {
                        sb.append(" " + populateDBArrBindParams(list, check, check2, connection, hashtable2));
                        sb.append(",");
                    }
                    else {
                        sb.append(" NULL,");
                    }
                }
                else {
                    final Hashtable hashtable3 = (Hashtable) hashtable.get(str4);
                    if (hashtable3 == null) {
                        break;
                    }
                    sb.append(" " + populateDBObjectBindParams(list, check, check2, connection, hashtable3));
                    sb.append(",");
                }
                ++n;
            }
        }
        catch (SQLException ex) {
            throw ex;
        }
        finally {
            if (set != null) {
                set.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, str3, true);
        }
        String string = sb.toString();
        string = string.substring(0, string.length() - 1);
        final String string2 = string + ")";
        return string2;
    }
    
    /**
     * Returns true when type str owned by str2 has a row in all_coll_types, meaning it is a
     * collection type. Name comes first and owner second, but they are bound in reverse order to
     * match the query. Each call runs one query.
     */
    static boolean isArrayDataType(final String str, final String str2, final Connection connection) throws SQLException {
        final String str3 = "select ELEM_TYPE_OWNER, ELEM_TYPE_NAME from all_coll_types where owner = ? and type_name = ? ";
        OraclePreparedStatement stmt = null;
        OracleResultSet set = null;
        try {
            stmt = (OraclePreparedStatement)connection.prepareStatement(str3);
            stmt.setString(1, str2);
            stmt.setString(2, str);
            WFSProcessor.logger.finest("DB Command : " + str3);
            WFSProcessor.logger.finest("Parameter 1: " + str2);
            WFSProcessor.logger.finest("Parameter 2: " + str);
            set = (OracleResultSet)stmt.executeQuery();
            return set.next();
        }
        catch (SQLException ex) {
            throw ex;
        }
        finally {
            if (set != null) {
                set.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(connection, str3, true);
        }
    }
    
    /**
     * Finds the attribute named s and reports whether its type is registered as a complex tag with
     * ISARRAYTYPE "Y". b selects the key set: ATTRNAME/ATTRTYPE/ATTRTYPENSURL when true, the
     * XML_TYPEATTR keys when false. The type key is namespace URL + NS_SEP + type name, and only
     * the first complex tag entry is checked. Scanning continues after a non-array match. The
     * result is false for a null list or no match.
     */
    static boolean isTagTypeArray(final String s, final ArrayList list, final boolean b, final WFSRequest wfsRequest) throws WFSException {
        if (b) {
            if (list != null) {
                for (int i = 0; i < list.size(); ++i) {
                    final Hashtable<String, String> hashtable = (Hashtable<String, String>)list.get(i);
                    if (hashtable.get(CacheConstants.ATTRNAME).equals(s)) {
                        final String str = hashtable.get(CacheConstants.ATTRTYPE);
                        final String str2 = hashtable.get(CacheConstants.ATTRTYPENSURL);
                        final ArrayList<Hashtable<String, String>> featureTypeComplexTags = wfsRequest.getCacheManager().getFeatureTypeComplexTags(str2 + CacheConstants.NS_SEP + str);
                        if (featureTypeComplexTags != null) {
                            final String s2 = featureTypeComplexTags.get(0).get(CacheConstants.ISARRAYTYPE);
                            if (s2 != null && s2.equals("Y")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        else if (list != null) {
            for (int j = 0; j < list.size(); ++j) {
                final Hashtable<String, String> hashtable2 = (Hashtable<String, String>)list.get(j);
                if (hashtable2.get(CacheConstants.XML_TYPEATTRNAME).equals(s)) {
                    final String str3 = hashtable2.get(CacheConstants.XML_TYPEATTRTYPE);
                    final String str4 = hashtable2.get(CacheConstants.XML_TYPEATTRTYPENSURL);
                    final ArrayList<Hashtable<String, String>> featureTypeComplexTags2 = wfsRequest.getCacheManager().getFeatureTypeComplexTags(str4 + CacheConstants.NS_SEP + str3);
                    if (featureTypeComplexTags2 != null) {
                        final String s3 = featureTypeComplexTags2.get(0).get(CacheConstants.ISARRAYTYPE);
                        if (s3 != null && s3.equals("Y")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Applies only when s contains ".XMLTYPE", ignoring case; otherwise cacheItem is left
     * unchanged. The first non-whitespace child of node is serialised and stored as an XMLType of
     * type XML_TYPE.
     */
    static void populateCacheItemXML(final String s, final CacheItem cacheItem, final Node node, final Connection connection) throws SQLException, DataException, IOException {
        final Node firstNonWSChildNode = getFirstNonWSChildNode(node);
        if (s.toUpperCase().indexOf(".XMLTYPE") > -1) {
            final XMLDocument xmlDocument = new XMLDocument();
            // DOM does not allow appending a node owned by another document, so importNode with
            // deep = true copies the whole subtree into this one.
            xmlDocument.appendChild(xmlDocument.importNode(firstNonWSChildNode, true));
            final StringWriter out = new StringWriter();
            xmlDocument.print(new PrintWriter(out));
            final XMLType content = new XMLType(connection, out.toString());
            cacheItem.setType(CacheConstants.XML_TYPE);
            cacheItem.setContent(content);
        }
    }
}
