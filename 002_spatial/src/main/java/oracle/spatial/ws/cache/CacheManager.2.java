package oracle.spatial.ws.cache;

import java.io.IOException;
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
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.WSProperties;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Document;

/**
 * Cache Manager class handles the cache data for WFS transactions
 */
public class CacheManager {

    static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
    /**
     * These caches are only ever added to here. Nothing is cleared, so calling loadWFSMetaData
     * again appends duplicate entries to every list that already exists for a feature type, table
     * or complex type.
     */
    Hashtable featureTypeTable = new Hashtable<>();
    Hashtable featureTypeTags = new Hashtable<>();
    Hashtable featureTypeAttrs = new Hashtable<>();
    Hashtable featureTypeTagAttrs = new Hashtable<>();
    Hashtable featureTypeTableMap = new Hashtable<>();
    Hashtable featureTypeAttrMap = new Hashtable<>();
    Hashtable featuretableColumnIndex = new Hashtable<>();
    Hashtable featuretableMandatoryTags = new Hashtable<>();
    Hashtable featuretableMandatoryAttrs = new Hashtable<>();
    Hashtable ftPrimaryKeyType = new Hashtable<>();
    Hashtable wfsCollectionTypePackageMap = new Hashtable<>();
    Hashtable featureTypeComplexTags = new Hashtable<>();
    Hashtable featureTypeComplexTagAttrs = new Hashtable<>();

    /**
     * Hashtable with feature type xsd definition by ftXSDRefId.
     * XSD Definitions defined in
     * MDSYS.WFS_ftXSDInfo$ (ftXSDRefId, ftDef)
     */
    Hashtable ftXSDHt = new Hashtable<>();

    // Loads the WFS metadata into the cache.
    // When LockMDTables is true, the metadata writer lock is held
    // while the metadata is loaded.
    public void loadWFSMetaData(Connection conn,
                                boolean LockMDTables
                                ) throws SQLException, XSLException, IOException{
        logger.finest("Enter loadWFSMetaData(...)");
        String sql = null;
        String sqlX = null;

        // The lock is taken outside the try. If writerMDLock itself fails, the finally that
        // unlocks is never reached.
        if (LockMDTables) {
            writerMDLock();
        }

        try {
            //Map of feature type ids to feature type names
            Hashtable ftNameIds = getFtIdNameMap();

            OraclePreparedStatement     stmt_WfsFtXsdInfo = null;
            OracleResultSet         resultSet_WfsFtXsdInfo = null;

            //Load Feature Type Definition
            try{
                sqlX  = "SELECT ftXSDRefId, ftDef FROM mdsys.WFS_ftXSDInfo$";
                stmt_WfsFtXsdInfo = (OraclePreparedStatement)conn.prepareStatement(sqlX);
                logger.finest(sqlX);
                resultSet_WfsFtXsdInfo = (OracleResultSet)stmt_WfsFtXsdInfo.executeQuery();
                String ft = null;
                Document xmlDoc = null;
                XMLType xmlType_ = null;
                while (resultSet_WfsFtXsdInfo.next()) {
                    //XSD file reference Id
                    ft = resultSet_WfsFtXsdInfo.getString(1);

                    // Rows with a null ftDef are skipped, so their ftXSDRefId has no entry in
                    // ftXSDHt.
                    if (resultSet_WfsFtXsdInfo.getOPAQUE(2) != null) {
                        xmlType_ = XMLType.createXML(resultSet_WfsFtXsdInfo.getOPAQUE(2));
                        xmlDoc = xmlType_.getDocument();
                        //Holds reference with one or more feature type definitions
                        ftXSDHt.put(ft, xmlDoc);
                    }
                }
            }catch (SQLException e) {
                // Logged and rethrown. The finally still closes the cursor and statement.
                logger.info(e.toString());
                throw e;
            }finally {
                if (resultSet_WfsFtXsdInfo != null)
                    resultSet_WfsFtXsdInfo.close();
                if (stmt_WfsFtXsdInfo != null)
                    stmt_WfsFtXsdInfo.close();
                // Runs whether or not the query succeeded, with the same SQL text that was
                // prepared.
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sqlX, true);
            }//End of Load Feature Type Definitions

            //Load Meta data for Feature types
            String[] ftarrt = new String[1];
            ftarrt[0] = null;

            //Load meta data for all feature types
            selectFromWFS_FEATURETYPE(conn, "", null, null, null,
                                      ftarrt, ftNameIds);

            String selectedFtName = ftarrt[0];

            //Load spatial metadata
            loadSDOMetadata(conn,null);

            // Walks every feature type placed in featureTypeTable by the feature type load above.
            // Each key is expected to have a table in featureTypeTableMap.
            Enumeration iden = featureTypeTable.keys();

            OracleResultSet resultSet_ = null;
            OraclePreparedStatement stmt = null;

            while (iden.hasMoreElements()) {
                String ftName = (String)iden.nextElement();
                String table_name_tmp =
                    (String)featureTypeTableMap.get(ftName);

                // find ftKeyColName, jdbcTypes
                ArrayList fkArr = getFtKeyColName(ftName);
                // Builds the select list from the key columns in order. For example, ["ID",
                // "SUB_ID"] gives " ID, SUB_ID".
                String fks = "";
                for (int i = 0; i < fkArr.size(); i++) {
                    if (i < (fkArr.size() - 1))
                        fks = fks + " " + (String)fkArr.get(i) + ",";
                    else
                        fks = fks + " " + (String)fkArr.get(i);
                }

                // The table name is validated against the fully qualified name length limit before
                // being concatenated into the SQL text, because it cannot be bound as a parameter.
                table_name_tmp =
                        Util.checkSQLName(table_name_tmp, CacheConstants.
                                          fullyQualifiedSchemaNameTableNameObjNameMaxLen);

                try {
                    // rownum = 1 keeps the query to at most one row. Only the result set metadata
                    // is read and next() is never called, so an empty table still yields the key
                    // column types.
                    sql = " select " + fks + " from " + table_name_tmp +
                          " where rownum = 1";
                    stmt = (OraclePreparedStatement)conn.prepareStatement(sql);
                    logger.finest("DB Command : " + sql);
                    resultSet_ = (OracleResultSet)stmt.executeQuery();
                    ResultSetMetaData rmd_ = resultSet_.getMetaData();

                    ArrayList jArr = new ArrayList();

                    for (int i = 0; i < fkArr.size(); i++) {
                        // JDBC column indexes start at 1, hence i + 1. jArr stays parallel to
                        // fkArr: the type of key column i is at index i.
                        jArr.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(rmd_.getColumnTypeName(i +
                                         1))));
                    }

                    // Per feature type, a list of Integer JDBC/Oracle type codes in the same order
                    // as getFtKeyColName(ftName).
                    ftPrimaryKeyType.put(ftName, jArr);
                } finally {
                    if (resultSet_ != null)
                        resultSet_.close();
                    if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
                }
            }
            // Column names are loaded after the key column types have been resolved for every
            // feature type.
            loadAllColNames(conn);

            Vector complexTypes = null;
            String nsSeperator;

            nsSeperator = CacheConstants.NS_SEP;
            Hashtable complexTypesHt = null;

            OraclePreparedStatement stmt1 = null;

            //Load feature type tag information
            try {

                // Ordering by featureTypeId and tagSeqNo makes each featureTypeTags list, and the
                // column order in featuretableColumnIndex, follow tag sequence. Tags are added
                // first, then attributes, then simple tag attributes.
                sql = " select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory , dbTypeName, tagTypeNSUrl, ftVaryingNsAlias from " +
                      " mdsys.WFS_FeatureTypeTags$ " +
                      "order by featureTypeId, tagSeqNo ";

                stmt1 =
                (OraclePreparedStatement)conn.prepareStatement(sql);
                logger.finest("DB Command : " + sql);

                resultSet_ = (OracleResultSet)stmt1.executeQuery();
                complexTypes = new Vector();
                complexTypesHt = new Hashtable();

                while (resultSet_.next()) {

                    Hashtable tagsHt = new Hashtable();
                    int ftId = resultSet_.getInt(1);
                    String ftName =
                        (String)ftNameIds.get(new Integer(ftId));
                    String nsUrl = null;
                    String ftNameAlias = resultSet_.getString(11);
                    // The "gml" alias pins the tag namespace to the GML namespace URL. Otherwise
                    // the namespace is taken from the feature type name, which getNsUrlSegment
                    // splits on NS_SEP.
                    if (ftNameAlias != null && ftNameAlias.equals("gml")) {
                        nsUrl = "http://www.opengis.net/gml";
                    } else {
                        nsUrl = CacheManager.getNsUrlSegment(ftName);
                    }
                    Hashtable ht = (Hashtable)
                                   featureTypeAttrMap.get (ftName);
                    if (ht == null) {
                        ht = new Hashtable ();
                        featureTypeAttrMap.put (ftName, ht);
                    }
                    //Tag name -> column name
                    ht.put (resultSet_.getString(2), resultSet_.getString(5));

                    //For verbose
                    logger.finest("ftName:"+ftName);
                    ArrayList featureTagsArr =
                        (ArrayList)featureTypeTags.get(ftName);
                    if (featureTagsArr == null) {
                        featureTagsArr = new ArrayList();
                        featureTypeTags.put(ftName, featureTagsArr);
                    }

                    tagsHt.put(CacheConstants.FEATURETYPEID,
                               new Integer(ftId));
                    tagsHt.put(CacheConstants.ATTRNAME,
                               resultSet_.getString (2));
                    tagsHt.put(CacheConstants.ATTRNAMENSURL, nsUrl);
                    tagsHt.put(CacheConstants.ATTRSEQNO,
                               new Integer(resultSet_.getInt (3)));
                    tagsHt.put(CacheConstants.ATTRTYPE,
                               resultSet_.getString(4));
                    tagsHt.put(CacheConstants.ATTRTYPENSURL,
                               resultSet_.getString(10));
                    tagsHt.put(CacheConstants.COLUMNNAME,
                               resultSet_.getString(5));
                    tagsHt.put(CacheConstants.ISNULLABLE,
                               resultSet_.getString(6));
                    tagsHt.put(CacheConstants.DATALENGTH,
                               new Integer(resultSet_.getInt(7)));
                    tagsHt.put(CacheConstants.ISMANDATORY,
                               resultSet_.getString(8));

                    // Guarded because Hashtable.put throws NullPointerException on a null value.
                    // The unguarded puts above depend on their columns (tag name, type, namespace
                    // URL, nullable, mandatory) being non-null in every row.
                    if (resultSet_.getString(9) != null) {
                        tagsHt.put(CacheConstants.COLUMN_DATA_TYPE,
                                       resultSet_.getString(9));
                    }

                    if( isUserDefinedType(resultSet_.getString(9)) ) {
                        logger.finest("User Defined Type: "+ resultSet_.getString(9) +
                                      " xml_attr_type : " + resultSet_.getString(4));

                        // Queue key format is namespace URL + NS_SEP + type name. getNsUrlSegment
                        // and getNameSegment split it back apart in the queue loop below.
                        if(notInList(complexTypesHt, resultSet_.getString(10) + nsSeperator +
                                                          resultSet_.getString(4)))
                            complexTypes.add(resultSet_.getString(10) + nsSeperator + resultSet_.getString(4));
                    }
                    featureTagsArr.add(tagsHt);

                    //Add column information of this feature type into featuretableColumnIndex
                    String table_nm = getFeatureTableName(ftName);
                    ArrayList ar1 =
                        (ArrayList)featuretableColumnIndex.get(table_nm);
                    if (ar1 == null) {
                        ar1 = new ArrayList();
                        featuretableColumnIndex.put(table_nm, ar1);
                    }
                    int seqNo = resultSet_.getInt(3);
                    ar1.add(resultSet_.getString(5));

                    //Put mandatory columns
                    ArrayList mandatoryCols =
                        (ArrayList)featuretableMandatoryTags.get(table_nm);
                    if(mandatoryCols == null) {
                        mandatoryCols = new ArrayList();
                        featuretableMandatoryTags.put(table_nm, mandatoryCols);
                    }

                    // Only the exact value "Y" marks a column mandatory. A null isMandatory throws
                    // NullPointerException here.
                    if(resultSet_.getString(8).equals("Y")) {
                        mandatoryCols.add(resultSet_.getString(5));
                    }
                }

            } finally {
                if (resultSet_ != null)
                    resultSet_.close();
                if (stmt1 != null)
                    stmt1.close();
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
            }

            //Load feature type attribute information
            try {

                // Attribute columns share featuretableColumnIndex with tags, but their mandatory
                // columns go to featuretableMandatoryAttrs, not featuretableMandatoryTags.
                sql = " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory , dbTypeName, attrTypeNSUrl from " +
                      " mdsys.WFS_FeatureTypeAttrs$ " +
                      "order by featureTypeId, attrSeqNo ";

                stmt =
                        (OraclePreparedStatement)conn.prepareStatement(sql);
                logger.finest("DB Command : " + sql);
                resultSet_ = (OracleResultSet)stmt.executeQuery();

                while (resultSet_.next()) {

                    Hashtable attrsHt = new Hashtable();
                    int ftId = resultSet_.getInt(1);
                    String ftName =
                        (String)ftNameIds.get(new Integer(ftId));
                    ArrayList featureAttrsArr =
                        (ArrayList)featureTypeAttrs.get(ftName);
                    if (featureAttrsArr == null) {
                        featureAttrsArr = new ArrayList();
                        featureTypeAttrs.put(ftName, featureAttrsArr);
                    }

                    attrsHt.put(CacheConstants.FEATURETYPEID,
                                new Integer(ftId));
                    attrsHt.put(CacheConstants.ATTRNAME,
                                resultSet_.getString (2));
                    attrsHt.put(CacheConstants.ATTRSEQNO,
                                new Integer(resultSet_.getInt (3)));
                    attrsHt.put(CacheConstants.ATTRTYPE,
                                resultSet_.getString(4));
                    attrsHt.put(CacheConstants.ATTRTYPENSURL, resultSet_.getString(10));
                    attrsHt.put(CacheConstants.COLUMNNAME,
                                resultSet_.getString(5));
                    attrsHt.put(CacheConstants.ISNULLABLE,
                                resultSet_.getString(6));
                    attrsHt.put(CacheConstants.DATALENGTH,
                                new Integer(resultSet_.getInt(7)));
                    attrsHt.put(CacheConstants.ISMANDATORY,
                                resultSet_.getString(8));

                    if (resultSet_.getString(9) != null) {
                        attrsHt.put(CacheConstants.COLUMN_DATA_TYPE,
                                       resultSet_.getString(9));
                    }

                    if( isUserDefinedType(resultSet_.getString(9)) ) {
                        logger.finest("User Defined Type: "+ resultSet_.getString(9) +
                                      " xml_attr_type : " + resultSet_.getString(4));
                        // Attribute types are queued here without the notInList check used for
                        // tags.
                        complexTypes.add(resultSet_.getString(10) + nsSeperator + resultSet_.getString(4));
                    }

                    featureAttrsArr.add(attrsHt);

                    //Add column information of this feature type into featuretableColumnIndex
                    String table_nm = getFeatureTableName(ftName);
                    ArrayList ar1 =
                        (ArrayList)featuretableColumnIndex.get(table_nm);
                    if (ar1 == null) {
                        ar1 = new ArrayList();
                        featuretableColumnIndex.put(table_nm, ar1);
                    }
                    int seqNo = resultSet_.getInt(3);
                    ar1.add(resultSet_.getString(5));

                    //Put mandatory columns
                    ArrayList mandatoryCols =
                        (ArrayList)featuretableMandatoryAttrs.get(table_nm);
                    if(mandatoryCols == null) {
                        mandatoryCols = new ArrayList();
                        featuretableMandatoryAttrs.put(table_nm, mandatoryCols);
                    }

                    if(resultSet_.getString(8).equals("Y")) {
                        mandatoryCols.add(resultSet_.getString(5));
                    }
                }

            } finally {
                if (resultSet_ != null)
                    resultSet_.close();
                if (stmt != null)
                    stmt.close();
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
            }

            //Load feature type simple tag attribute information
            try {

                sql = " select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory , dbTypeName, attrTypeNSUrl from " +
                      " mdsys.WFS_FeatureTypeSimpleTagAttrs$ " +
                      "order by featureTypeId, tagName, attrSeqNo ";

                stmt =
                        (OraclePreparedStatement)conn.prepareStatement(sql);
                logger.finest("DB Command : " + sql);
                resultSet_ = (OracleResultSet)stmt.executeQuery();

                while (resultSet_.next()) {

                    Hashtable tagsAttrsHt = new Hashtable();
                    int ftId = resultSet_.getInt(1);
                    String ftName =
                        (String)ftNameIds.get(new Integer(ftId));
                    String tagNsUrl = getNsUrlSegment(ftName);
                    // The tag namespace is always taken from the feature type name. The list key
                    // is ftName + FIELD_SEP + nsUrl + NS_SEP + tagName.
                    String tagNameTmp = tagNsUrl + nsSeperator + resultSet_.getString(2);
                    ArrayList featureTagsAttrsArr =
                        (ArrayList)featureTypeTagAttrs.get(ftName +
                                   CacheConstants.FIELD_SEP + tagNameTmp);
                    if (featureTagsAttrsArr == null) {
                        featureTagsAttrsArr = new ArrayList();
                        featureTypeTagAttrs.put(ftName +
                                CacheConstants.FIELD_SEP + tagNameTmp,featureTagsAttrsArr);
                    }

                    tagsAttrsHt.put(CacheConstants.FEATURETYPEID,
                                    new Integer(ftId));
                    tagsAttrsHt.put(CacheConstants.TAGNAME,
                                    resultSet_.getString (2));
                    tagsAttrsHt.put(CacheConstants.TAGNAMENSURL,
                                                     tagNsUrl);
                    tagsAttrsHt.put(CacheConstants.ATTRNAME,
                                    resultSet_.getString (3));
                    tagsAttrsHt.put(CacheConstants.ATTRSEQNO,
                                    new Integer(resultSet_.getInt (4)));
                    tagsAttrsHt.put(CacheConstants.ATTRTYPE,
                                    resultSet_.getString(5));
                    tagsAttrsHt.put(CacheConstants.ATTRTYPENSURL, resultSet_.getString(11));
                    tagsAttrsHt.put(CacheConstants.COLUMNNAME,
                                    resultSet_.getString(6));
                    tagsAttrsHt.put(CacheConstants.ISNULLABLE,
                                    resultSet_.getString(7));
                    tagsAttrsHt.put(CacheConstants.DATALENGTH,
                                    new Integer(resultSet_.getInt(8)));
                    tagsAttrsHt.put(CacheConstants.ISMANDATORY,
                                    resultSet_.getString(9));

                    if (resultSet_.getString(10) != null) {
                        tagsAttrsHt.put(CacheConstants.COLUMN_DATA_TYPE,
                                       resultSet_.getString(10));
                    }

                    if( isUserDefinedType(resultSet_.getString(10)) ) {
                        logger.finest("User Defined Type: "+ resultSet_.getString(10) +
                                      " xml_attr_type : " + resultSet_.getString(5));

                        if(notInList(complexTypesHt, resultSet_.getString(11) + nsSeperator +
                                                          resultSet_.getString(5)))
                            complexTypes.add(resultSet_.getString(11) + nsSeperator + resultSet_.getString(5));
                    }

                    featureTagsAttrsArr.add(tagsAttrsHt);

                    //Add column information of this feature type into featuretableColumnIndex
                    String table_nm = getFeatureTableName(ftName);
                    ArrayList ar1 =
                        (ArrayList)featuretableColumnIndex.get(table_nm);
                    if (ar1 == null) {
                        ar1 = new ArrayList();
                        featuretableColumnIndex.put(table_nm, ar1);
                    }
                    int seqNo = resultSet_.getInt(4);
                    ar1.add(resultSet_.getString(6));

                    //Put mandatory columns
                    ArrayList mandatoryCols =
                        (ArrayList)featuretableMandatoryAttrs.get(table_nm);
                    if(mandatoryCols == null) {
                        mandatoryCols = new ArrayList();
                        featuretableMandatoryAttrs.put(table_nm, mandatoryCols);
                    }

                    // Mandatory simple tag attribute columns are added to the same
                    // featuretableMandatoryAttrs list as plain attributes.
                    if(resultSet_.getString(9).equals("Y")) {
                        mandatoryCols.add(resultSet_.getString(6));
                    }
                }

            } finally {
                if (resultSet_ != null)
                    resultSet_.close();
                if (stmt != null)
                    stmt.close();
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
            }

            // Work queue for a breadth-first walk of user-defined types. queueIndex stays 0, so
            // the head is always read and then removed by removeElementAt(0) after the tag query.
            // Nested types found in either query are appended, and the loop ends only when the
            // vector is empty.
            int queueIndex = 0;
            //Queue Algorithm: Breadth First Search
            while(complexTypes.size() != 0) {
                // Get the first element
                String complexType = (String)complexTypes.get(queueIndex);
                String complexTypeNsUrl = null;
                String complexTypeName = null;

                // search all columns with this complex type
                try {
                    sql = " select XML_TYPETAGNAME, XML_TYPETAGSEQNO," +
                          "    XML_TYPETAGTYPE, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH, xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, isArrayType, arrLength from mdsys.WFS_FeatureTypeComplexTags$" +
                          " where xml_typenameNsUrl = ? and XML_TYPENAME = ?" +
                          " order by XML_TYPETAGSEQNO ";
                     stmt =
                            (OraclePreparedStatement)conn.prepareStatement
                            (sql);

                    // Splits the queued key back into the namespace URL and type name bound as the
                    // two query parameters.
                    complexTypeNsUrl = getNsUrlSegment(complexType);
                    complexTypeName = getNameSegment (complexType);

                    stmt.setString(1, complexTypeNsUrl);
                    stmt.setString(2, complexTypeName);
                    logger.finest("DB Command : " + sql);
                    logger.finest("Parameter 1 : " + complexTypeNsUrl);
                    logger.finest("Parameter 2 : " + complexTypeName);
                    resultSet_ = (OracleResultSet)stmt.executeQuery();

                    while (resultSet_.next()) {

                        // A complex type with no rows in WFS_FeatureTypeComplexTags$ gets no
                        // featureTypeComplexTags entry.
                        ArrayList complexTypeArr =
                            (ArrayList)featureTypeComplexTags.get(complexType);
                        if (complexTypeArr == null) {
                            complexTypeArr = new ArrayList();
                            featureTypeComplexTags.put(complexType,
                                                            complexTypeArr);
                        }

                        Hashtable tagsHt = new Hashtable();
                        tagsHt.put(CacheConstants.XML_TYPEATTRNAME,
                                   resultSet_.getString(1));
                        tagsHt.put(CacheConstants.XML_TYPEATTRNAMENSURL,
                                                          resultSet_.getString(8));
                        tagsHt.put(CacheConstants.ATTRSEQNO,
                                   new Integer(resultSet_.getInt(2)));
                        tagsHt.put(CacheConstants.XML_TYPEATTRTYPE,
                                       resultSet_.getString(3));
                        tagsHt.put(CacheConstants.XML_TYPEATTRTYPENSURL,
                                   resultSet_.getString(9));

                        if (resultSet_.getString(4) != null) {
                            tagsHt.put(CacheConstants.DB_ATTRNAME,
                                           resultSet_.getString(4));
                        }

                        if (resultSet_.getString(5) != null) {
                            tagsHt.put(CacheConstants.DB_ATTRTYPE,
                                           resultSet_.getString(5));
                        }

                        if (resultSet_.getString(6) != null) {
                            tagsHt.put(CacheConstants.ISNULLABLE,
                                           resultSet_.getString(6));
                        }

                        tagsHt.put(CacheConstants.DATALENGTH,
                                       new Integer(resultSet_.getInt(7)));

                        if (resultSet_.getString(10) != null)
                            tagsHt.put(CacheConstants.DBARRTYPE,
                                           resultSet_.getString(10));
                        if (resultSet_.getString(11) != null)
                            tagsHt.put(CacheConstants.ISARRAYTYPE,
                                           resultSet_.getString(11));

                        tagsHt.put(CacheConstants.ARRAYLENGTH,
                                        new Integer(resultSet_.getInt(12)));


                        // A nested user-defined tag type is queued, so its definition is loaded in
                        // a later pass of the loop.
                        if ((isUserDefinedType(resultSet_.getString(5))) &&
                            notInList(complexTypesHt,
                                              resultSet_.getString(9) +
                                              nsSeperator +
                                              resultSet_.getString(3))) {
                            complexTypes.add(resultSet_.getString(9) +
                                             nsSeperator +
                                             resultSet_.getString(3));

                        }

                        complexTypeArr.add(tagsHt);
                    }
                    // The head is dequeued before the attribute query below runs. That query still
                    // uses the local complexType, so dequeuing here does not lose the key. If the
                    // tag query throws, the exception leaves the loop with the item still queued.
                    complexTypes.removeElementAt(queueIndex);

                } finally {
                    if (resultSet_ != null)
                        resultSet_.close();
                    if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
                }

                try {

                    sql =
                            " select XML_TYPETAGNAME, attrName, attrSEQNO," +
                            "    attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH , attrTypeNSUrl from mdsys.WFS_FtTypeComplexTagAttrs$" +
                            " where xml_typenameNsUrl = ? and XML_TYPENAME = ?" +
                            " order by XML_TYPETAGNAME, attrSeqno ";

                    stmt =
                            (OraclePreparedStatement)conn.prepareStatement(sql);

                    complexTypeNsUrl = getNsUrlSegment(complexType);
                    complexTypeName = getNameSegment (complexType);

                    stmt.setString(1, complexTypeNsUrl);
                    stmt.setString(2, complexTypeName);
                    logger.finest(sql);
                    logger.finest("Parameter 1 : " + complexTypeNsUrl);
                    logger.finest("Parameter 2 : " + complexTypeName);

                    resultSet_ = (OracleResultSet)stmt.executeQuery();

                    while (resultSet_.next()) {
                        ArrayList complexAttrTypeArr = null;
                        String cpNameTmp = null;
                        // A null XML_TYPETAGNAME marks attributes of the complex type itself.
                        // These are stored under complexType + FIELD_SEP with no tag part.
                        // Otherwise the key also carries the tag name, qualified by the complex
                        // type's namespace.
                        if (resultSet_.getString(1) != null) {
                            cpNameTmp = complexTypeNsUrl + nsSeperator + resultSet_.getString(1);
                            complexAttrTypeArr =
                                (ArrayList)featureTypeComplexTagAttrs.get(complexType +
                                        CacheConstants.FIELD_SEP + cpNameTmp);
                        } else {
                            complexAttrTypeArr =
                                (ArrayList)featureTypeComplexTagAttrs.get(complexType +
                                 CacheConstants.FIELD_SEP);
                        }

                        if (complexAttrTypeArr == null) {
                            complexAttrTypeArr = new ArrayList();
                            if (resultSet_.getString(1) != null) {
                            featureTypeComplexTagAttrs.put(complexType +
                                                           CacheConstants.FIELD_SEP +
                                                           cpNameTmp,
                                                           complexAttrTypeArr);
                            } else {
                                featureTypeComplexTagAttrs.put(complexType +
                                                               CacheConstants.FIELD_SEP,
                                                               complexAttrTypeArr);
                            }
                        }

                        Hashtable tagsHt = new Hashtable();
                        tagsHt.put(CacheConstants.XML_TYPEATTRNAME,
                                   resultSet_.getString(2));
                        tagsHt.put(CacheConstants.XML_TYPENAMENSURL,
                                                          complexTypeNsUrl);
                        tagsHt.put(CacheConstants.ATTRSEQNO,
                                   new Integer(resultSet_.getInt(3)));
                        tagsHt.put(CacheConstants.XML_TYPEATTRTYPE,
                                   resultSet_.getString(4));
                        tagsHt.put(CacheConstants.XML_TYPEATTRTYPENSURL,
                                   resultSet_.getString(9));
                        tagsHt.put(CacheConstants.DB_ATTRNAME,
                                       resultSet_.getString(5));
                        tagsHt.put(CacheConstants.DB_ATTRTYPE,
                                       resultSet_.getString(6));
                        tagsHt.put(CacheConstants.ISNULLABLE,
                                       resultSet_.getString(7));
                        tagsHt.put(CacheConstants.DATALENGTH,
                                       new Integer(resultSet_.getInt(8)));

                        // Attribute types that are themselves user-defined are queued the same way
                        // as nested tag types.
                        if ((isUserDefinedType(resultSet_.getString(6))) &&
                            notInList(complexTypesHt,
                                              resultSet_.getString(9) +
                                              nsSeperator +
                                              resultSet_.getString(4)))
                            complexTypes.add(resultSet_.getString(9) +
                                             nsSeperator +
                                             resultSet_.getString(4));

                        complexAttrTypeArr.add(tagsHt);
                    }

                } finally {
                    if (resultSet_ != null)
                        resultSet_.close();
                    if (stmt != null)
                        stmt.close();
                    WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
                }
            }

            // Loads the collection type to package mapping after all complex types have been
            // resolved.
            try {
                sql =
                        " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";
                stmt =
                        (OraclePreparedStatement)conn.prepareStatement(sql);
                logger.finest("DB Command " + " :" + sql);
                resultSet_ = (OracleResultSet)stmt.executeQuery();
                while (resultSet_.next()) {
                    // Collection type to package mapping

                    String sdoGeomTypeName = resultSet_.getString(1);
                    String packageName_tmp = resultSet_.getString(2);

                    // The package name is validated against the object name length limit before it
                    // is cached.
                    packageName_tmp =
                            Util.checkSQLName(packageName_tmp, CacheConstants.ObjNameMaxLen);

                    // Maps a collection (array) type name to the package name read with it.
                    wfsCollectionTypePackageMap.put(sdoGeomTypeName,
                            packageName_tmp);
                }

            } finally {
                if (resultSet_ != null)
                    resultSet_.close();
                if (stmt != null)
                    stmt.close();
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, sql, true);
            }

            // The XML column metadata, capabilities and SRS loads run after all feature type, tag
            // and type caches are filled.
            loadXMLColMetadata(conn);
            loadWFSCapabilities(conn);
            loadWFSSrs(conn);

            //Populate the geodetic axis order only when configured
            int considerCoordAxisSeqOrdering = 0;
            String str_CoordAxisSeqOrdering =
                WSProperties.getProperty(WFSConstants.GML_CONSIDER_COORDINATE_AXIS_SEQUENCE_ORDERING);
            logger.finest("CacheManager.loadWFSMetaData " + "considerCoordAxisSeqOrdering: " +
                          str_CoordAxisSeqOrdering);
            // Integer.parseInt throws NumberFormatException if the property is absent (null) or
            // not an integer. That unchecked exception escapes this method after the finally
            // unlocks. Only the value 1 enables the geodetic axis-order load; for example, "0" or
            // "2" skip it.
            considerCoordAxisSeqOrdering =
                    Integer.parseInt(str_CoordAxisSeqOrdering);
            if (considerCoordAxisSeqOrdering == 1) {
                populateAxisOrderGeodetic(conn);
            }

        } finally {
            // Runs on every exit from the try, including SQL, XML and NumberFormatException
            // failures, so a held writer lock is always released.
            if (LockMDTables)
                writerMDUnLock();
        }
        logger.finest("Exit loadWFSMetaData(...)");
    }

}
