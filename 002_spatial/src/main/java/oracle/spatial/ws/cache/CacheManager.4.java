package oracle.spatial.ws.cache;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.WFSUtil;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Document;

/* Cache Tables caches the data from the underline WFS META DATA TABLES for additional speedup at runtime. 
 * 
 */
public class CacheManager {

    static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");

    Hashtable featureTypeTable = new Hashtable(); //Stores all FeatureTypes for this instantiation of the service.
    Hashtable ftXSDHt = new Hashtable(); // Stores the Map between refId and  the XSD 

    Hashtable featureTypeTags = new Hashtable(); // Stores the Map between FeatureTypeName and the Tags (simple). 
    Hashtable featureTypeAttrs = new Hashtable(); // Stores the Map between FeatureTypeName and the Attrs. 
    /**
     * Maps ftname + FIELD_SEP + namespace URL + NS_SEP + tag name to the list of that tag's
     * attribute rows.
     */
    Hashtable featureTypeTagAttrs = new Hashtable();
    Hashtable featureTypeTableMap = new Hashtable(); // Stores the Map between FeatureTypeName and Table Name.
    Hashtable featureTypeAttrMap = new Hashtable(); // Stores the Map between FeatureTypeName and Attr Name and Column in the Table that stores it.
    Hashtable featuretableColumnIndex = new Hashtable(); // Stores the ordered list of column corresponding to the order of tags,attr that results in tags/attrs.
    Hashtable featuretableMandatoryTags = new Hashtable(); // Stores the list of mandatory tag columns per feature table.
    Hashtable featuretableMandatoryAttrs = new Hashtable(); // Stores the list of mandatory attr columns per feature table.
    Hashtable ftPrimaryKeyType = new Hashtable(); // Records the Type of the Primary Key.
    Hashtable wfsCollectionTypePackageMap = new Hashtable(); // Maps collection (array) type names to their package names. 
    /**
     * Maps a type key, namespace URL + NS_SEP + type name, to the list of its tag rows in
     * XML_TYPETAGSEQNO order.
     */
    Hashtable featureTypeComplexTags = new Hashtable();
    /**
     * Maps type key + FIELD_SEP + namespace + NS_SEP + tag name to that tag's attribute rows.
     * Attributes with no tag are kept under type key + FIELD_SEP alone.
     */
    Hashtable featureTypeComplexTagAttrs = new Hashtable();

    /* Loads the metadata mapping for a single feature type. */
    public void loadWFSMetaData(Connection con, String namespaceUrl, String featureTypeName, boolean writerlock)
        throws SQLException, XSLException {


        // When writerlock is set, the metadata writer lock covers every query below. It is
        // released in the finally block of the proc map query at the end of this method.
        if (writerlock)
            writerMDLock();

        logger.finest("before prepareStatemt: ");
        // Later loops turn each row's featureTypeId into a name through this map. Hashtable.get
        // returns null for an id missing from it.
        Hashtable ftIdNameMap = getFtIdNameMap();

        OracleResultSet rs = null;
        OraclePreparedStatement pstmt = null;
        String sqlString = null;

        try {

            // Fetches the XSD of the requested feature type and stores it in ftXSDHt keyed by
            // ftXSDRefId. A row whose ftDef is null is skipped and leaves any earlier entry for
            // that id in place.
            sqlString = " select ftXSDRefId, ftDef from mdsys.WFS_ftXSDInfo$ where ftXSDRefId in " +
                    "(select t.ftXSDRefId from mdsys.WFS_FeatureType$ t where t.featureTypeName = ? and t.namespaceUrl = ?)";

            pstmt = (OraclePreparedStatement)con.prepareStatement(sqlString);

            pstmt.setString(1, featureTypeName);
            pstmt.setString(2, namespaceUrl);
            logger.finest("DB Command : " + sqlString);
            logger.finest("Parameter 1: " + featureTypeName);
            logger.finest("Parameter 1: " + namespaceUrl);

            rs = (OracleResultSet)pstmt.executeQuery();

            oracle.sql.OPAQUE xDoc = null;
            String ftName = null;
            Document dTree = null;

            while (rs.next()) {

                ftName = rs.getString(1); // ftXSDRefId

                if ((xDoc = rs.getOPAQUE(2)) != null) {

                    dTree =
                            ((XMLType)XMLType.createXML(xDoc)).getDocument();
                    ftXSDHt.put(ftName, dTree);
                }

            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (pstmt != null) {
                pstmt.close();
            }
            // Runs even when the query failed. sqlString is assigned before prepareStatement, so a
            // non-null string is always passed.
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString, 
                                                           true); // Close caching statements.
        }


        ArrayList columnTypes = null;

        // Store only the required featureTypes.
        int currentFeatureTypeId = -1;
        // Java passes the int and the String by value, so one-element arrays act as out parameters
        // for selectFromWFS_FEATURETYPE. Slot 0 holds -1 and null until the call and is read back
        // right after it.
        int[] currentFeatureTypeIdWrapper = new int[1];
        currentFeatureTypeIdWrapper[0] = currentFeatureTypeId;
        String[] currentFeatureTypeNameWrapper = new String[1];
        currentFeatureTypeNameWrapper[0] = null;
        ArrayList params = new ArrayList(); // Prepare filter values.
        params.add(namespaceUrl);
        params.add(featureTypeName);
        selectFromWFS_FEATURETYPE(con, " where namespaceUrl = ? and featureTypeName = ? ", params, 
                                  null, currentFeatureTypeIdWrapper, currentFeatureTypeNameWrapper, 
                                  ftIdNameMap);
        // Retrieve id and feature type name set by the call above.
        currentFeatureTypeId = currentFeatureTypeIdWrapper[0];
        // From here on featureTypeName holds the name read back, not the argument, and the caches
        // below are keyed by it. If nothing is written back, the id stays -1, the name stays null,
        // and the later queries are bound to -1.
        featureTypeName = currentFeatureTypeNameWrapper[0];

        ArrayList ftNames = new ArrayList();
        ftNames.add(featureTypeName);
        // Called before the loop below, which reads featureTypeTable and featureTypeTableMap.
        loadSDOMetadata(con, ftNames);


        // Stores the list of tables to Visit.
        Hashtable tablesToVisit = featureTypeTable;

        Enumeration enAll = tablesToVisit.keys();
        String ftnameTemp = null;
        String tableNameTemp = null;

        while (enAll.hasMoreElements()) {
            ftnameTemp = (String)enAll.nextElement();
            tableNameTemp = (String)featureTypeTableMap.get(ftnameTemp);


            ArrayList colNames =
                getFtKeyColName(ftnameTemp); // Returns the list of key column names of the feature type.

            // Builds the select list. For the key columns ID and VER the result is " ID, VER".
            String keycolsString = "";

            for (int itr_index = 0; itr_index < colNames.size(); itr_index++) {
                if (itr_index < colNames.size() - 1)
                    keycolsString += " " + (String)colNames.get(itr_index) + ",";
                else
                    keycolsString += " " + (String)colNames.get(itr_index);
            }


            String quotedColName;


            try {
                // The table name cannot be a bind parameter. It is passed through
                // Util.checkSQLName with the length limit before it is concatenated into the SQL.
                quotedColName =
                        Util.checkSQLName(tableNameTemp, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);

                // rownum = 1 limits the query to at most one row. Only the result set metadata is
                // read, and it is available even when the table is empty.
                sqlString = " select " + keycolsString + " from " + quotedColName + " where rownum = 1";
                pstmt = (OraclePreparedStatement)con.prepareStatement(sqlString);
                logger.finest(sqlString);
                rs = (OracleResultSet)pstmt.executeQuery();

                // Get the primary key type.

                ResultSetMetaData rsmd = rs.getMetaData();
                columnTypes = new ArrayList();

                // JDBC column indexes start at 1, hence itr_k + 1. The select lists the key
                // columns in colNames order, so columnTypes matches colNames index for index. Key
                // columns ID and VER give the types of columns 1 and 2.
                for (int itr_k = 0; itr_k < colNames.size(); itr_k++)
                    columnTypes.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(itr_k +
                                                                                                                  1))));

            }
            finally {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
                WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                               sqlString, 
                                                               true); // Close cached statement
            }


            // Stored per feature type name, in the same order as the key columns from
            // getFtKeyColName.
            ftPrimaryKeyType.put(ftnameTemp, columnTypes);

        }


        loadAllColNames(con);


        // Populate Tags, attrs for the Featuretypes obtained.
        OracleResultSet rs2 = null, rs3 = null, rs4 = null, rs5 = null; // Tags, Attrs, Complex Tags, Complex Attrs.
        OraclePreparedStatement cs2 = null, cs3 = null, cs4 = null, cs5 = null; // Tags, Attrs, Complex Tags, Complex Attrs.
        String ftname = featureTypeName;
        String sqlString2 = null, sqlString3 = null, sqlString4 = null, sqlString5 = null; // Tags, Attrs, Complex Tags, Complex Attrs.
        Vector typesToVisit = null;
        Hashtable usertypesVisited = null;

        typesToVisit = new Vector();
        usertypesVisited = new Hashtable();
        try {
            sqlString2 =
                    " select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory , dbTypeName, tagTypeNSUrl from  " +
                    "mdsys.WFS_FeatureTypeTags$ where featureTypeId = ? order by featureTypeId, tagSeqNo ";
            cs2 = (OraclePreparedStatement)con.prepareStatement(sqlString2);
            cs2.setInt(1, currentFeatureTypeId);
            logger.finest("DB Command : " + sqlString2);
            logger.finest("Parameter 1 : " + currentFeatureTypeId);
            rs2 = (OracleResultSet)cs2.executeQuery();


            Hashtable tagAttrHash = null;

            featureTypeTags.remove(ftname);
            while (rs2.next()) {
                tagAttrHash = new Hashtable();
                currentFeatureTypeId = rs2.getInt(1);
                ftname = (String)ftIdNameMap.get(new Integer(currentFeatureTypeId));


                String ftNamespaceUrl = getNsUrlSegment(ftname);


                // Cache column names.
                String ftname_columnType = null;
                Hashtable columnTypeHash = null;
                ftname_columnType = ftname;
                columnTypeHash = (Hashtable)featureTypeAttrMap.get(ftname_columnType);

                // Add the columnName/tagName to the featureTypeAttr Table.
                if (columnTypeHash == null) {
                    columnTypeHash = new Hashtable();
                    featureTypeAttrMap.put(ftname_columnType, columnTypeHash);
                }
                // Hashtable rejects null keys and values, so a tag row with a null tagName or
                // columnName throws NullPointerException here. This map holds tagName to
                // columnName, and only tags are added to it in this method.
                columnTypeHash.put(rs2.getString(2), rs2.getString(5));

                logger.finest("ftName:" + ftname);

                ArrayList tagRows = (ArrayList)featureTypeTags.get(ftname);

                if (tagRows == null) {
                    tagRows = new ArrayList();
                    featureTypeTags.put(ftname, tagRows);
                }

                // For Each  tag, create a Hashtable.
                tagAttrHash = new Hashtable();
                tagRows.add(tagAttrHash);

                // Every value put without a null check must be non-null, because Hashtable.put
                // throws NullPointerException on null. This covers the name, type, type namespace,
                // column, isNullable and isMandatory. Only dbTypeName is guarded below.
                tagAttrHash.put(CacheConstants.FEATURETYPEID, new Integer(currentFeatureTypeId)); // featureTypeId
                tagAttrHash.put(CacheConstants.ATTRNAME, rs2.getString(2));
                tagAttrHash.put(CacheConstants.ATTRNAMENSURL, ftNamespaceUrl);
                tagAttrHash.put(CacheConstants.ATTRSEQNO, new Integer(rs2.getInt(3))); // attrSeqNo
                tagAttrHash.put(CacheConstants.ATTRTYPE, rs2.getString(4)); // attrType
                tagAttrHash.put(CacheConstants.ATTRTYPENSURL, rs2.getString(10)); // attrTypeNSUrl
                tagAttrHash.put(CacheConstants.COLUMNNAME, rs2.getString(5)); // columnName
                tagAttrHash.put(CacheConstants.ISNULLABLE, rs2.getString(6)); // isNullable
                tagAttrHash.put(CacheConstants.DATALENGTH, new Integer(rs2.getInt(7))); // dataLength
                tagAttrHash.put(CacheConstants.ISMANDATORY, rs2.getString(8)); // isMandatory

                // Store the data type of the column.
                if (rs2.getString(9) != null)
                    tagAttrHash.put(CacheConstants.COLUMN_DATA_TYPE, rs2.getString(9));

                if (isUserDefinedType(rs2.getString(9)))
                {
                    logger.finest("User Defined Type: " + rs2.getString(9) + " xml_attr_type : " + rs2.getString(4));

                    // Add if not visiting already.
                    if (notInList(usertypesVisited, rs2.getString(10) + CacheConstants.NS_SEP + rs2.getString(4)))
                        typesToVisit.add(rs2.getString(10) + CacheConstants.NS_SEP + rs2.getString(4));

                } // endif
                // Insert the tag and attributes in order of index.
                String fTableName_Index = getFeatureTableName(ftname);

                // Tags, then attributes, then simple tag attributes each append a column name to
                // this per-table list, so the order of the three query blocks fixes the column
                // positions. Moving a block shifts every later index. Within a block, columns are
                // appended in that query's ORDER BY order: tagSeqNo, attrSeqNo, or tagName then
                // attrSeqNo.
                ArrayList featureTypeAttrCols = (ArrayList)featuretableColumnIndex.get(fTableName_Index);
                if (featureTypeAttrCols == null) {
                    featureTypeAttrCols = new ArrayList();
                    featuretableColumnIndex.put(fTableName_Index, featureTypeAttrCols);
                }

                int posIndex = rs2.getInt(3);
                featureTypeAttrCols.add(rs2.getString(5));


                // Add Mandatory Tags.
                ArrayList fTableNameList = (ArrayList)featuretableMandatoryTags.get(fTableName_Index);
                if (fTableNameList == null) {
                    fTableNameList = new ArrayList();
                    featuretableMandatoryTags.put(fTableName_Index, fTableNameList);
                }

                String isMandatory = rs2.getString(8);
                // Only the exact string Y marks a mandatory column; any other value leaves the
                // column out of the list. A null isMandatory never reaches this line, since the
                // Hashtable put above would already have thrown.
                if (isMandatory.equals("Y")) // Append to List
                {
                    fTableNameList.add(rs2.getString(5));
                }
            } // endwhile ... resultset rs2
        } finally {
            if (rs2 != null) {
                rs2.close();
            }
            if (cs2 != null) {
                cs2.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString2, 
                                                           true); // Close
        }


        try {

            sqlString3 =
                    " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory , dbTypeName, attrTypeNSUrl from  " +
                    "mdsys.WFS_FeatureTypeAttrs$ where featureTypeId = ? order by featureTypeId, attrSeqNo ";
            cs3 = (OraclePreparedStatement)con.prepareStatement(sqlString3);
            // The tag loop may have reassigned currentFeatureTypeId, but only from rows filtered
            // on this same id, so the bound value is unchanged.
            cs3.setInt(1, currentFeatureTypeId);
            logger.finest("DB Command : " + sqlString3);
            logger.finest("Parameter 1: " + currentFeatureTypeId);
            rs3 = (OracleResultSet)cs3.executeQuery();


            Hashtable tagAttrHash2 = null;

            // ftname is whatever the tag loop left. That is the name mapped from the last tag
            // row's id, or the name read back from selectFromWFS_FEATURETYPE if there were no tag
            // rows.
            featureTypeAttrs.remove(ftname);
            while (rs3.next()) {
                tagAttrHash2 = new Hashtable();
                currentFeatureTypeId = rs3.getInt(1);
                ftname = (String)ftIdNameMap.get(new Integer(currentFeatureTypeId));


                ArrayList attrRows = (ArrayList)featureTypeAttrs.get(ftname);

                if (attrRows == null) {
                    attrRows = new ArrayList();
                    featureTypeAttrs.put(ftname, attrRows);
                }

                // For Each  attr, create a Hashtable.
                tagAttrHash2 = new Hashtable();
                attrRows.add(tagAttrHash2);

                tagAttrHash2.put(CacheConstants.FEATURETYPEID, new Integer(currentFeatureTypeId)); // featureTypeId
                tagAttrHash2.put(CacheConstants.ATTRNAME, rs3.getString(2));
                tagAttrHash2.put(CacheConstants.ATTRSEQNO, new Integer(rs3.getInt(3))); // attrSeqNo
                tagAttrHash2.put(CacheConstants.ATTRTYPE, rs3.getString(4)); // attrType
                tagAttrHash2.put(CacheConstants.ATTRTYPENSURL, rs3.getString(10)); // attrTypeNSUrl
                tagAttrHash2.put(CacheConstants.COLUMNNAME, rs3.getString(5)); // columnName
                tagAttrHash2.put(CacheConstants.ISNULLABLE, rs3.getString(6)); // isNullable
                tagAttrHash2.put(CacheConstants.DATALENGTH, new Integer(rs3.getInt(7))); // dataLength
                tagAttrHash2.put(CacheConstants.ISMANDATORY, rs3.getString(8)); // isMandatory

                // Store the data type of the column.
                if (rs3.getString(9) != null)
                    tagAttrHash2.put(CacheConstants.COLUMN_DATA_TYPE, rs3.getString(9)); //getString(9) is DBTYPENAME. 

                if (isUserDefinedType(rs3.getString(9)))

                {
                    logger.finest("User Defined Type: " + rs3.getString(9) + " xml_attr_type : " + rs3.getString(4));

                    // Add in any case, since it is not part of a tag.
                    typesToVisit.add(rs3.getString(10) + CacheConstants.NS_SEP + rs3.getString(4));
                } // endif

                // Insert the attribute at the correct index.

                String fTableName_Index = getFeatureTableName(ftname);
                ArrayList featureTypeAttrCols = (ArrayList)featuretableColumnIndex.get(fTableName_Index);
                if (featureTypeAttrCols == null) {
                    featureTypeAttrCols = new ArrayList();
                    featuretableColumnIndex.put(fTableName_Index, featureTypeAttrCols);
                }


                int posIndex = rs3.getInt(3);
                featureTypeAttrCols.add(rs3.getString(5));


                // Add Mandatory Attrs.
                ArrayList fTableNameList = (ArrayList)featuretableMandatoryAttrs.get(fTableName_Index);
                if (fTableNameList == null) {
                    fTableNameList = new ArrayList();
                    featuretableMandatoryAttrs.put(fTableName_Index, fTableNameList);
                }

                String isMandatory = rs3.getString(8);
                if (isMandatory.equals("Y")) {
                    fTableNameList.add(rs3.getString(5));
                } // Append to List
            } // endwhile ... resultset rs3

        } finally {
            if (rs3 != null) {
                rs3.close();
            }
            if (cs3 != null) {
                cs3.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString3, 
                                                           true); // Close statement if cached.
        }

        // Populate simple tag attrs, then complex tags, attrs.

        try {


            sqlString4 =
                    " select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory , dbTypeName, attrTypeNSUrl from  " +
                    "mdsys.WFS_FeatureTypeSimpleTagAttrs$ where featureTypeId = ? order by featureTypeId, tagName, attrSeqNo ";
            cs4 = (OraclePreparedStatement)con.prepareStatement(sqlString4);
            cs4.setInt(1, currentFeatureTypeId);
            logger.finest("DB Command : " + sqlString4);
            logger.finest("Parameter 1 : " + currentFeatureTypeId);
            rs4 = (OracleResultSet)cs4.executeQuery();

            Hashtable tagAttrHash3 = null;
            // tempHash records which feature type and tag keys were already cleared during this
            // call. The first row for a key drops the list from an earlier load, and later rows
            // append to the fresh one. A key is ftname, FIELD_SEP, the namespace URL, NS_SEP, then
            // the tag name.
            Hashtable tempHash = new Hashtable();
            String fTableName_Index = null;

            while (rs4.next()) {
                tagAttrHash3 = new Hashtable();
                currentFeatureTypeId = rs4.getInt(1);
                ftname = (String)ftIdNameMap.get(new Integer(currentFeatureTypeId));

                String ftNamespaceUrl = getNsUrlSegment(ftname);

                // The tag's namespace is taken from the feature type name via getNsUrlSegment, not
                // from a column of this row.
                String tagNameNSUrl = ftNamespaceUrl + CacheConstants.NS_SEP + rs4.getString(2);

                if (tempHash.get(ftname + CacheConstants.FIELD_SEP + tagNameNSUrl) == null) {
                    tempHash.put(ftname + CacheConstants.FIELD_SEP + tagNameNSUrl, "1");
                    // Clear if not initialized. 
                    featureTypeTagAttrs.remove(ftname + CacheConstants.FIELD_SEP + tagNameNSUrl);
                }


                ArrayList attrRows = (ArrayList)featureTypeTagAttrs.get(ftname +
                                                                        CacheConstants.FIELD_SEP +
                                                                        tagNameNSUrl
                );

                if (attrRows == null) {
                    attrRows = new ArrayList();
                    featureTypeTagAttrs.put(ftname + CacheConstants.FIELD_SEP + tagNameNSUrl, attrRows);
                }

                // For Each  tag attr, create a Hashtable.
                tagAttrHash3 = new Hashtable();
                attrRows.add(tagAttrHash3);

                tagAttrHash3.put(CacheConstants.FEATURETYPEID, new Integer(currentFeatureTypeId)); // featureTypeId
                tagAttrHash3.put(CacheConstants.TAGNAME, rs4.getString(2));
                tagAttrHash3.put(CacheConstants.TAGNAMENSURL, ftNamespaceUrl);
                tagAttrHash3.put(CacheConstants.ATTRNAME, rs4.getString(3));
                tagAttrHash3.put(CacheConstants.ATTRSEQNO, new Integer(rs4.getInt(4))); // attrSeqNo
                tagAttrHash3.put(CacheConstants.ATTRTYPE, rs4.getString(5)); // attrType
                tagAttrHash3.put(CacheConstants.ATTRTYPENSURL, rs4.getString(11)); // attrTypeNSUrl
                tagAttrHash3.put(CacheConstants.COLUMNNAME, rs4.getString(6)); // columnName
                tagAttrHash3.put(CacheConstants.ISNULLABLE, rs4.getString(7)); // isNullable
                tagAttrHash3.put(CacheConstants.DATALENGTH, new Integer(rs4.getInt(8))); // dataLength
                tagAttrHash3.put(CacheConstants.ISMANDATORY, rs4.getString(9)); // isMandatory

                // Store the data type of the column.
                if (rs4.getString(10) != null)
                    tagAttrHash3.put(CacheConstants.COLUMN_DATA_TYPE, rs4.getString(10)); // DB TYPE NAME

                if (isUserDefinedType(rs4.getString(10)))
                {
                    logger.finest("User Defined Type: " + rs4.getString(10) + " xml_attr_type : " + rs4.getString(5));
                    if (notInList(usertypesVisited, rs4.getString(11) + CacheConstants.NS_SEP + rs4.getString(5)))
                        typesToVisit.add(rs4.getString(11) + CacheConstants.NS_SEP + rs4.getString(5));
                } // endif


                fTableName_Index = getFeatureTableName(ftname);
                ArrayList featureTypeAttrCols = (ArrayList)featuretableColumnIndex.get(fTableName_Index);
                if (featureTypeAttrCols == null) {
                    featureTypeAttrCols = new ArrayList();
                    featuretableColumnIndex.put(fTableName_Index, featureTypeAttrCols);
                }


                int posIndex = rs4.getInt(4);
                featureTypeAttrCols.add(rs4.getString(6));


                // Add Mandatory Attrs.
                ArrayList fTableNameList = (ArrayList)featuretableMandatoryAttrs.get(fTableName_Index);


                if (fTableNameList == null) {
                    fTableNameList = new ArrayList();
                    featuretableMandatoryAttrs.put(fTableName_Index, fTableNameList);
                }

                String isMandatory = rs4.getString(9);
                if (isMandatory.equals("Y")) {
                    fTableNameList.add(rs4.getString(6));
                } // Append to List

            } // endwhile ... resultset rs4.

        } finally {
            if (rs4 != null) {
                rs4.close();
            }
            if (cs4 != null) {
                cs4.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString4, 
                                                           true); // Close statement if cached.
        }

        // Visit the user defined types; new ones found are appended to the list.
        while (typesToVisit.size() != 0) {

            // Both queries below process the head of the list, and it is removed only after both
            // finish, so types appended meanwhile wait their turn. Entries have the form namespace
            // URL + NS_SEP + type name, which getNsUrlSegment and getNameSegment split apart
            // again.
            String currtypeName = (String)typesToVisit.get(0);
            try {
                sqlString5 =
                        " select XML_TYPETAGNAME, XML_TYPETAGSEQNO,    XML_TYPETAGTYPE, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH, xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, isArrayType, arrLength from " +
                        "mdsys.WFS_FeatureTypeComplexTags$ where xml_typenameNsUrl = ? and XML_TYPENAME = ? order by XML_TYPETAGSEQNO ";

                cs5 = (OraclePreparedStatement)con.prepareStatement(sqlString5);
                // Call Method to get pure name;

                String typename = getNsUrlSegment(currtypeName);
                String local_typename = getNameSegment(currtypeName);
                cs5.setString(1, typename);
                cs5.setString(2, local_typename);
                logger.finest("DB Command :" + sqlString5);
                logger.finest("Parameter 1 : " + typename);
                logger.finest("Parameter 2 : " + local_typename);

                rs5 = (OracleResultSet)cs5.executeQuery();


                Hashtable tagAttrHash4 = null;
                // currtypeName is the same for every row of this visit, so the old list is cleared
                // once and then appended to.
                Hashtable tempHash2 = new Hashtable();

                while (rs5.next()) {
                    tagAttrHash4 = new Hashtable();

                    // The list is cleared on the first row of this visit. A type whose query
                    // returns no rows keeps any list stored by an earlier load.
                    if (tempHash2.get(currtypeName) == null) {
                        tempHash2.put(currtypeName, "1");
                        // Clear if not initialized. 
                        featureTypeComplexTags.remove(currtypeName);
                    }


                    ArrayList attrRows = (ArrayList)featureTypeComplexTags.get(currtypeName);


                    if (attrRows == null) {
                        attrRows = new ArrayList();
                        featureTypeComplexTags.put(currtypeName, attrRows);
                    }

                    // For Each  tag, create a Hashtable.
                    tagAttrHash4 = new Hashtable();
                    attrRows.add(tagAttrHash4);

                    tagAttrHash4.put(CacheConstants.XML_TYPEATTRNAME, rs5.getString(1));
                    // get NSurl from rs5.(8).
                    tagAttrHash4.put(CacheConstants.XML_TYPEATTRNAMENSURL, rs5.getString(8));

                    tagAttrHash4.put(CacheConstants.ATTRSEQNO, new Integer(rs5.getInt(2)));
                    tagAttrHash4.put(CacheConstants.XML_TYPEATTRTYPE, rs5.getString(3));
                    tagAttrHash4.put(CacheConstants.XML_TYPEATTRTYPENSURL, rs5.getString(9));

                    // These columns may be null;

                    if (rs5.getString(4) != null)
                        tagAttrHash4.put(CacheConstants.DB_ATTRNAME, rs5.getString(4));


                    if (rs5.getString(5) != null)
                        tagAttrHash4.put(CacheConstants.DB_ATTRTYPE, rs5.getString(5));

                    if (rs5.getString(6) != null)
                        tagAttrHash4.put(CacheConstants.ISNULLABLE, rs5.getString(6));

                    // getInt returns 0 for SQL NULL, so a missing data length is cached as 0. The
                    // same holds for ARRAYLENGTH below.
                    tagAttrHash4.put(CacheConstants.DATALENGTH, new Integer(rs5.getInt(7)));

                    // If non null, add the array info.
                    if (rs5.getString(10) != null) {
                        tagAttrHash4.put(CacheConstants.DBARRTYPE, rs5.getString(10));
                    }
                    if (rs5.getString(11) != null) {
                        tagAttrHash4.put(CacheConstants.ISARRAYTYPE, rs5.getString(11));
                    }
                    tagAttrHash4.put(CacheConstants.ARRAYLENGTH, new Integer(rs5.getInt(12)));


                    // Add to the typeToVisit.
                    if (isUserDefinedType(rs5.getString(5)))
                    {
                        // Check if not added to the types to be Visited.

                        // Append to the type's.
                        if (notInList(usertypesVisited, rs5.getString(9) + CacheConstants.NS_SEP + rs5.getString(3)))
                            typesToVisit.add(rs5.getString(9) + CacheConstants.NS_SEP + rs5.getString(3));
                    }


                } // endwhile ... resultset rs5
            }

            finally {
                if (rs5 != null) {
                    rs5.close();
                }
                if (cs5 != null) {
                    cs5.close();
                }
                WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                               sqlString5, 
                                                               true); // Close the prepared statement if cached.
            }


            // Get attributes.
            try {
                sqlString5 =
                        " select XML_TYPETAGNAME, attrName, attrSEQNO,    attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH , attrTypeNSUrl from " +
                        "mdsys.WFS_FtTypeComplexTagAttrs$ where xml_typenameNsUrl = ? and XML_TYPENAME = ? order by XML_TYPETAGNAME, attrSeqno ";
                cs5 = (OraclePreparedStatement)con.prepareStatement(sqlString5);
                String typename = getNsUrlSegment(currtypeName);
                String local_typename = getNameSegment(currtypeName);
                cs5.setString(1, typename);
                cs5.setString(2, local_typename);
                logger.finest("DB Command : " + sqlString5);
                logger.finest("Parameter 1 :" + typename);
                logger.finest("Parameter 2 :" + local_typename);
                rs5 = (OracleResultSet)cs5.executeQuery();
                Hashtable tagAttrHash5 = null;
                // Tracks which keys were cleared during this visit, so each list is replaced once
                // and then appended to.
                Hashtable tempHash5 = new Hashtable();

                while (rs5.next()) {

                    // typename holds the namespace segment of currtypeName. A row with a null
                    // XML_TYPETAGNAME is an attribute with no tag and is stored under currtypeName
                    // + FIELD_SEP alone. Other rows go under currtypeName + FIELD_SEP + namespace
                    // + NS_SEP + tag name. For a null tag the concatenation ends in the text null
                    // but is not used.
                    String tagAttrNameNSUrl = typename + CacheConstants.NS_SEP + rs5.getString(1);

                    // if getString(1) is not null
                    if (rs5.getString(1) != null) {

                        if (tempHash5.get(currtypeName + CacheConstants.FIELD_SEP + tagAttrNameNSUrl) == null) {
                            tempHash5.put(currtypeName + CacheConstants.FIELD_SEP + tagAttrNameNSUrl, "1");
                            featureTypeComplexTagAttrs.remove(currtypeName + CacheConstants.FIELD_SEP +
                                                              tagAttrNameNSUrl);
                        }
                    } else {

                        // set to empty 
                        if (tempHash5.get(currtypeName + CacheConstants.FIELD_SEP) == null) {
                            tempHash5.put(currtypeName + CacheConstants.FIELD_SEP, "1");
                            featureTypeComplexTagAttrs.remove(currtypeName + CacheConstants.FIELD_SEP);

                        }

                    }

                    ArrayList attrRows = null;

                    if (rs5.getString(1) != null) {
                        attrRows = (ArrayList)featureTypeComplexTagAttrs.get(currtypeName +
                                                                             CacheConstants.FIELD_SEP +
                                                                             tagAttrNameNSUrl);
                    } else {

                        attrRows = (ArrayList)featureTypeComplexTagAttrs.get(currtypeName + CacheConstants.FIELD_SEP);
                    }


                    if (attrRows == null) {
                        attrRows = new ArrayList();

                        if (rs5.getString(1) != null)
                            featureTypeComplexTagAttrs.put(currtypeName + CacheConstants.FIELD_SEP + tagAttrNameNSUrl,
                                                           attrRows);
                        else
                            featureTypeComplexTagAttrs.put(currtypeName + CacheConstants.FIELD_SEP, attrRows);
                    }

                    // For Each  attr, create a Hashtable.
                    tagAttrHash5 = new Hashtable();
                    attrRows.add(tagAttrHash5);

                    tagAttrHash5.put(CacheConstants.XML_TYPEATTRNAME, rs5.getString(2));
                    tagAttrHash5.put(CacheConstants.XML_TYPENAMENSURL, typename);

                    tagAttrHash5.put(CacheConstants.ATTRSEQNO, new Integer(rs5.getInt(3)));
                    tagAttrHash5.put(CacheConstants.XML_TYPEATTRTYPE, rs5.getString(4));
                    tagAttrHash5.put(CacheConstants.XML_TYPEATTRTYPENSURL, rs5.getString(9));

                    // Unlike the tag query above, these are put without null checks. DB_ATTRNAME,
                    // DB_ATTRTYPE and ISNULLABLE must therefore be non-null for every attribute
                    // row.
                    tagAttrHash5.put(CacheConstants.DB_ATTRNAME, rs5.getString(5));
                    tagAttrHash5.put(CacheConstants.DB_ATTRTYPE, rs5.getString(6));
                    tagAttrHash5.put(CacheConstants.ISNULLABLE, rs5.getString(7));
                    tagAttrHash5.put(CacheConstants.DATALENGTH, new Integer(rs5.getInt(8)));

                    // Add to the typeToVisit.
                    if (isUserDefinedType(rs5.getString(6)))
                    {
                        // Check if not added to the types to be Visited.
                        if (notInList(usertypesVisited, rs5.getString(9) + CacheConstants.NS_SEP + rs5.getString(4)))
                            typesToVisit.add(rs5.getString(9) + CacheConstants.NS_SEP + rs5.getString(4));
                    }

                } // endwhile ... rs5.
            }
            finally {
                if (rs5 != null) {
                    rs5.close();
                }
                if (cs5 != null) {
                    cs5.close();
                }
                WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                               sqlString5, 
                                                               true); // Close statement if cached.
            }

            // Removed only after both queries for this type have run. If either throws, the
            // exception leaves the method with the entry still at the head.
            typesToVisit.removeElementAt(0);
        } // end while elements.

        // Load the proc map, used to determine the package of a collection type.
        try {
            // populate WFSCollectionTypePackage info.
            sqlString5 = " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";

            cs5 = (OraclePreparedStatement)con.prepareStatement(sqlString5);
            logger.finest("DB Command : " + sqlString5);
            rs5 = (OracleResultSet)cs5.executeQuery();

            while (rs5.next()) {
                String arrTypeName = rs5.getString(1);
                String packageName = rs5.getString(2);


                // A later row with the same ARRTYPENAME overwrites the earlier one, and this
                // method removes no entries. Hashtable needs both names to be non-null.
                wfsCollectionTypePackageMap.put(arrTypeName, packageName);
            }

        }

        finally {

            // The lock is released before the result set and statement are closed below.
            if (writerlock)
                writerMDUnLock();


            if (rs5 != null) {
                rs5.close();
            }
            if (cs5 != null) {
                cs5.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS((Connection)con, 
                                                           sqlString5, 
                                                           true); // Close statement if cached. 
        }
    }
}
