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

/**
 * In-memory cache of WFS feature type metadata read from the mdsys WFS tables. It is keyed by
 * feature type, table and complex type names.
 */
public class CacheManager {
  static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");

  // global metadata cache to manage Feature type specific metadata
  Hashtable featureTypeTable = new Hashtable();  // feature type name to FeatureType object mapping
  Hashtable featureTypeTags = new Hashtable();   // feature type name to ArrayList of FT Tag hashtable objects mapping
  Hashtable featureTypeAttrs = new Hashtable();  // feature type name to ArrayList of FT Attribute hashtable objects mapping
  Hashtable featureTypeTagAttrs = new Hashtable(); // feature type name + tag name to ArrayList of FT Tag Attribute hashtable objects mapping
  Hashtable featureTypeTableMap = new Hashtable(); // feature type name to feature type primary feature table name 
  Hashtable featureTypeAttrMap = new Hashtable(); // feature type name to (tag name to column name) mapping 
  Hashtable featuretableColumnIndex = new Hashtable(); // feature table name to ordered list of column names 
  Hashtable featuretableMandatoryTags = new Hashtable(); // feature table name to columns of mandatory tags 
  Hashtable featuretableMandatoryAttrs = new Hashtable(); // feature table name to columns of mandatory attributes 
  /**
   * Values are lists of Integer type codes, in key column order.
   */
  Hashtable ftPrimaryKeyType = new Hashtable();  // feature type name to primary key columns (typed list of column data types)
  Hashtable wfsCollectionTypePackageMap = new Hashtable(); // arrTypeName key, package name 
  Hashtable featureTypeComplexTags = new Hashtable(); // complex type name to ArrayList of FT Complex Tag hashtable objects mapping, key= ns:typeName
  Hashtable featureTypeComplexTagAttrs = new Hashtable(); // complex type name + tag name to ArrayList of FT Complex Tag Attrs hashtable objects mapping, key= ns:typeName + ns:tagName
  Hashtable ftXSDHt = new Hashtable();// XSD reference id to XSD document
  /**
   * Loads the XSD, key column types, tags, attributes, tag attributes, nested complex types and
   * the procedure map for one feature type. When writerLock is set, this runs under the writer
   * metadata lock.
   */
  public void loadWFSMetaData(Connection sqlConn, int featureTypeRefId, boolean writerLock) 
                throws SQLException, XSLException
  {
    OraclePreparedStatement stmt = null;
    OracleResultSet rs = null;

    String sql = null;

    if (writerLock)
      writerMDLock();

    logger.finest("before prepareStatemt: ");

    // id-to-name map used to turn the featureTypeId of each row into the cache key.
    Hashtable ftIdNames = getFtIdNameMap();

    try {
      sql = " select ftXSDRefId, ftDef from mdsys.WFS_ftXSDInfo$ where" +
       " ftXSDRefId in (select t.ftXSDRefId from mdsys.WFS_FeatureType$ t where t.featureTypeId= ? )";

      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      stmt.setInt(1, featureTypeRefId);
      
      logger.finest("DB Command : " + sql);
      logger.finest("Parameter 1 : " + featureTypeRefId);
      rs = 
            (OracleResultSet)stmt.executeQuery();

      String ftXSDRefId =null;
      Document xmlDocument =null;

      while (rs.next()) {
        ftXSDRefId = rs.getString(1);
        // Only rows with a non-null ftDef are parsed and cached. Other XSD reference ids get no
        // entry in ftXSDHt.
        if (rs.getOPAQUE(2) != null) {
          xmlDocument =
                    XMLType.createXML(rs.getOPAQUE(2)).getDocument();
        
          ftXSDHt.put(ftXSDRefId, xmlDocument);
        }

      }
    } finally {
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      // Each block closes its result set and statement, then passes the same sql text that was
      // prepared. sql is therefore assigned before each prepare.
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    }
    
    // One-element arrays are passed so the call can hand values back. The feature type id and name
    // are read from slot 0 after it returns.
    int[] ref_features = new int[1];
    ref_features[0] = featureTypeRefId;
    int[] temp_ftids = new int[1];
    temp_ftids[0] = featureTypeRefId;
    String[] ftTypes = new String[1];
    ftTypes[0] = null;
              
    selectFromWFS_FEATURETYPE(sqlConn, "  where featureTypeId = ? ", null, 
                                ref_features, temp_ftids, ftTypes, ftIdNames);
    int l_ftId = temp_ftids[0];
    String ftName = ftTypes[0];

    // Load SDO metadata
    ArrayList ftArr = new ArrayList();
    ftArr.add(ftName);
    loadSDOMetadata(sqlConn, ftArr);
   
    Enumeration ftObj     = featureTypeTable.keys();
    // Covers every feature type already in featureTypeTable, not only the one being loaded. Each
    // one gets its key column types refreshed.
    while (ftObj.hasMoreElements()) { // for each feature type retrieve key column names 
      String ftTypeName = (String)ftObj.nextElement();
      String fTableName = (String)featureTypeTableMap.get(ftTypeName);
      ArrayList keyColumnName = getFtKeyColName(ftTypeName);
      // Key columns are joined with commas for the select list. For example, ID and REV give " ID,
      // REV".
      String namePart = "";
      for (int i =0; i < keyColumnName.size(); i++) {
        if (i <  keyColumnName.size() -1) {
          namePart = namePart + " " + (String)keyColumnName.get(i) + ",";
        } else {
          namePart = namePart + " " + (String)keyColumnName.get(i);
        }
      }
      try { // retrieve key type along with retrieving a sample row from the database (only one row)
        // The table name is concatenated into the SQL text, so it is first passed through
        // checkSQLName with the maximum qualified-name length.
        String fTableName_SQLCheck = Util.checkSQLName(fTableName, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
        // rownum = 1 limits the query to at most one row. Only the result-set metadata is used,
        // and it is available even when the table is empty.
        sql = " select " + namePart + " from " + fTableName_SQLCheck + " where rownum = 1";
        stmt = 
              (OraclePreparedStatement)sqlConn.prepareStatement(sql);
        logger.finest("DB Command : " + sql);
        rs = (OracleResultSet)stmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();

        ArrayList intKeyType = new ArrayList();
        // JDBC metadata columns start at 1, hence i+1. The list holds one type code per key
        // column, in key column order.
        for (int i =0; i < keyColumnName.size(); i++) { // key types in the order of the key columns
          intKeyType.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(i+1))));
        }
        ftPrimaryKeyType.put(ftTypeName, intKeyType);
      } finally {
        if (rs != null)
          rs.close(); 
        if (stmt != null)
          stmt.close(); 
        WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
      }
    }

    // get the column names of each feature type
    loadAllColNames(sqlConn);

    String ftnameUrlSegments = null;
    String ftnameNameSegments = null;
    String ftNameTagName = null;
    String ftNameTagNameUrl = null;
    String tableName = null;
    Hashtable attributesList = null;
    Hashtable attrObj = null;
    Hashtable attributeAttrsList = null;
    Hashtable attrMap = null; 
    ArrayList attrListElement =null;
    Vector pendingComplexTypes;
    Hashtable processedComplexTypes;
    try { // non geo tag data
      sql = " select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory " + 
      ", dbTypeName, tagTypeNSUrl from " + 
      " mdsys.WFS_FeatureTypeTags$ where featureTypeId = ? order by featureTypeId, tagSeqNo ";
      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      stmt.setInt(1, l_ftId);
      logger.finest("DB Command :" + sql);
      logger.finest("Parameter 1 : " + l_ftId);
      rs = 
            (OracleResultSet)stmt.executeQuery();

      pendingComplexTypes = new Vector();
      processedComplexTypes = new Hashtable();
      String strNsUrl =null;
      // we need to clear the internal local cache
      featureTypeTags.remove(ftName);
      attributesList = null;
      attributeAttrsList =null;
      while (rs.next()) {
        attributesList = new Hashtable();

        l_ftId = rs.getInt(1);

        // The query filters on a single featureTypeId, so every row maps to the same name. ftName
        // and l_ftId keep that value for the blocks that follow.
        ftName = (String)ftIdNames.get(new Integer(l_ftId));
        strNsUrl = getNsUrlSegment(ftName);

        attrMap = (Hashtable)featureTypeAttrMap.get(ftName);
        if (attrMap == null) {
          attrMap = new Hashtable();
          featureTypeAttrMap.put(ftName, attrMap);
        }
        // Maps tag name to column name for this feature type.
        attrMap.put(rs.getString(2), rs.getString(5));

        logger.finest("ftName:" + ftName);

        attrListElement = (ArrayList)featureTypeTags.get(ftName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featureTypeTags.put(ftName, attrListElement);
        }
        attrListElement.add(attributesList);

        attributesList.put(CacheConstants.FEATURETYPEID, new Integer(l_ftId));
        attributesList.put(CacheConstants.ATTRNAME, rs.getString(2));
        attributesList.put(CacheConstants.ATTRNAMENSURL, strNsUrl);
        attributesList.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
        attributesList.put(CacheConstants.ATTRTYPE, rs.getString(4));
        attributesList.put(CacheConstants.ATTRTYPENSURL, rs.getString(10));
        attributesList.put(CacheConstants.COLUMNNAME, rs.getString(5));
        attributesList.put(CacheConstants.ISNULLABLE, rs.getString(6));
        attributesList.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(7)));
        attributesList.put(CacheConstants.ISMANDATORY, rs.getString(8));
        if (rs.getString(9) != null)
          attributesList.put(CacheConstants.COLUMN_DATA_TYPE, rs.getString(9));

        // queue user defined types to load their complex type metadata
        if (isUserDefinedType(rs.getString(9))) {
          logger.finest("User Defined Type: " + rs.getString(9) + " xml_attr_type : " + rs.getString(4));
          // User-defined column types are queued so their complex type metadata is loaded after
          // the three feature type queries.
          if (notInList(processedComplexTypes, rs.getString(10) + CacheConstants.NS_SEP + rs.getString(4)))
            pendingComplexTypes.add(rs.getString(10) + CacheConstants.NS_SEP + rs.getString(4));
        }

        tableName = getFeatureTableName(ftName);
  
        int indexes = 0;
        attrListElement = (ArrayList)featuretableColumnIndex.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableColumnIndex.put(tableName, attrListElement);
        }
        indexes = rs.getInt(3);
        // Columns are appended to featuretableColumnIndex first from tags, then from attributes,
        // then from tag attributes, each in sequence-number order. The order of these three blocks
        // therefore fixes each column's position in the list.
        attrListElement.add(rs.getString(5));

        attrListElement = (ArrayList)featuretableMandatoryTags.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableMandatoryTags.put(tableName, attrListElement);
        }
        // isMandatory must be non-null here, since the value is compared with equals. Only the
        // exact value "Y" marks a column mandatory.
        if (rs.getString(8).equals("Y")) {
          attrListElement.add(rs.getString(5));
        }
      }
    } finally {
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    } 
    try { // attributes
      sql = " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " + 
      ", dbTypeName, attrTypeNSUrl from " + 
      " mdsys.WFS_FeatureTypeAttrs$ where featureTypeId = ? order by featureTypeId, attrSeqNo ";
      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      // l_ftId is reused as the bind value. After the tag loop it still equals the id that was
      // filtered on.
      stmt.setInt(1, l_ftId);
      logger.finest("DB Command : " + sql);
      logger.finest("Parameter 1 : " + l_ftId);
      rs = 
            (OracleResultSet)stmt.executeQuery();

      attrObj = null;
      // Clears only this feature type's attribute list before rebuilding it, so a reload does not
      // append duplicate entries.
      featureTypeAttrs.remove(ftName);
      while (rs.next()) {
        attrObj = new Hashtable();
        l_ftId = rs.getInt(1);

        ftName = (String)ftIdNames.get(new Integer(l_ftId));
        
        attrListElement = (ArrayList)featureTypeAttrs.get(ftName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featureTypeAttrs.put(ftName, attrListElement);
        }
        attrListElement.add(attrObj);

        attrObj.put(CacheConstants.FEATURETYPEID, new Integer(l_ftId));
        attrObj.put(CacheConstants.ATTRNAME, rs.getString(2));
        attrObj.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
        attrObj.put(CacheConstants.ATTRTYPE, rs.getString(4));
        attrObj.put(CacheConstants.ATTRTYPENSURL, rs.getString(10));
        attrObj.put(CacheConstants.COLUMNNAME, rs.getString(5));
        attrObj.put(CacheConstants.ISNULLABLE, rs.getString(6));
        attrObj.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(7)));
        attrObj.put(CacheConstants.ISMANDATORY, rs.getString(8));
        if (rs.getString(9) != null)
          attrObj.put(CacheConstants.COLUMN_DATA_TYPE, rs.getString(9));
        // queue user defined types to load their complex type metadata
        if (isUserDefinedType(rs.getString(9))) {
          logger.finest("User Defined Type: " + rs.getString(9) + " xml_attr_type : " + rs.getString(4));
          pendingComplexTypes.add(rs.getString(10) + CacheConstants.NS_SEP + rs.getString(4));
        }

        tableName = getFeatureTableName(ftName);

        int indexes = 0;
        attrListElement = (ArrayList)featuretableColumnIndex.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableColumnIndex.put(tableName, attrListElement);
        }
        indexes = rs.getInt(3);
        attrListElement.add(rs.getString(5));

        attrListElement = (ArrayList)featuretableMandatoryAttrs.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableMandatoryAttrs.put(tableName, attrListElement);
        }
        if (rs.getString(8).equals("Y")) {
          attrListElement.add(rs.getString(5));
        }
      }
    } finally {
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    }

    try { // tag attributes
      sql = "" +
        " select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " + 
        ", dbTypeName, attrTypeNSUrl from " + 
        " mdsys.WFS_FeatureTypeSimpleTagAttrs$ where featureTypeId = ?" + 
        " order by featureTypeId, tagName, attrSeqNo ";
      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      stmt.setInt(1, l_ftId);
      logger.finest("DB Command : " + sql);
      logger.finest("Parameter 1 : " + l_ftId);
      rs = 
            (OracleResultSet)stmt.executeQuery();
      Hashtable processedFtTypeNames = new Hashtable();
      Hashtable attrEntry2 = null;
      while (rs.next()) {
        attributeAttrsList = new Hashtable();
        attrEntry2 = new Hashtable();

        l_ftId = rs.getInt(1);

        ftName = (String)ftIdNames.get(new Integer(l_ftId));
        ftnameUrlSegments = getNsUrlSegment(ftName);
        ftNameTagName = ftnameUrlSegments + CacheConstants.NS_SEP + rs.getString(2);

        // we need to clear the internal local cache
        if (processedFtTypeNames.get(ftName + CacheConstants.FIELD_SEP + ftNameTagName) == null) {
          processedFtTypeNames.put(ftName + CacheConstants.FIELD_SEP + ftNameTagName, "1");
          featureTypeTagAttrs.remove(ftName + CacheConstants.FIELD_SEP + ftNameTagName);
        }

        attrListElement = (ArrayList)featureTypeTagAttrs.get(ftName + CacheConstants.FIELD_SEP + ftNameTagName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featureTypeTagAttrs.put(ftName + CacheConstants.FIELD_SEP + ftNameTagName, attrListElement);
        }
        attrListElement.add(attrEntry2);

        attrEntry2.put(CacheConstants.FEATURETYPEID, new Integer(l_ftId));
        attrEntry2.put(CacheConstants.TAGNAME, rs.getString(2));
        attrEntry2.put(CacheConstants.TAGNAMENSURL, ftnameUrlSegments);
        attrEntry2.put(CacheConstants.ATTRNAME, rs.getString(3));
        attrEntry2.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(4)));
        attrEntry2.put(CacheConstants.ATTRTYPE, rs.getString(5));
        attrEntry2.put(CacheConstants.ATTRTYPENSURL, rs.getString(11));
        attrEntry2.put(CacheConstants.COLUMNNAME, rs.getString(6));
        attrEntry2.put(CacheConstants.ISNULLABLE, rs.getString(7));
        attrEntry2.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(8)));
        attrEntry2.put(CacheConstants.ISMANDATORY, rs.getString(9));
        if (rs.getString(10) != null)
          attrEntry2.put(CacheConstants.COLUMN_DATA_TYPE, rs.getString(10));
        // queue user defined types to load their complex type metadata
        if (isUserDefinedType(rs.getString(10))) {
          logger.finest("User Defined Type: " + rs.getString(10) + " xml_attr_type : " + rs.getString(5));
          if (notInList(processedComplexTypes, rs.getString(11) + CacheConstants.NS_SEP + rs.getString(5)))
            pendingComplexTypes.add(rs.getString(11) + CacheConstants.NS_SEP + rs.getString(5));
        }

        tableName = getFeatureTableName(ftName);

        int indexes = 0;
        attrListElement = (ArrayList)featuretableColumnIndex.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableColumnIndex.put(tableName, attrListElement);
        }
        indexes = rs.getInt(4);
        attrListElement.add(rs.getString(6));

        // Mandatory tag attribute columns share featuretableMandatoryAttrs with the feature type's
        // own attributes.
        attrListElement = (ArrayList)featuretableMandatoryAttrs.get(tableName);
        if (attrListElement == null) {
          attrListElement = new ArrayList();
          featuretableMandatoryAttrs.put(tableName, attrListElement);
        }
        if (rs.getString(9).equals("Y")) {
          attrListElement.add(rs.getString(6));
        }
      }
    } finally {
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    }
    
    Hashtable attrEntry = null;
    // Worklist of complex types, each keyed as namespace URL + NS_SEP + type name. The head at
    // index 0 is processed, and types met inside it are appended at the tail, so nested types load
    // breadth-first. The loop ends only when no new keys are appended.
    while (pendingComplexTypes.size() != 0) {
      ftNameTagName = (String)pendingComplexTypes.get(0);
      attrListElement = null;
      try {
        sql = " select XML_TYPETAGNAME, XML_TYPETAGSEQNO, " + 
        "   XML_TYPETAGTYPE, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH," +
        " xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, isArrayType, arrLength from " + 
        "mdsys.WFS_FeatureTypeComplexTags$" + 
        " where xml_typenameNsUrl = ? and XML_TYPENAME = ? order by XML_TYPETAGSEQNO ";
        stmt = 
              (OraclePreparedStatement)sqlConn.prepareStatement(sql);
        // The queued key is split back into namespace URL and type name to fill the two bind
        // parameters.
        ftnameUrlSegments = getNsUrlSegment(ftNameTagName);
        ftnameNameSegments = getNameSegment(ftNameTagName);
        stmt.setString(1, ftnameUrlSegments);
        stmt.setString(2, ftnameNameSegments);
        logger.finest("DB Command : " + sql);
        logger.finest("Parameter 1 : " + ftnameUrlSegments);
        logger.finest("Parameter 2 : " + ftnameNameSegments);
        rs = (OracleResultSet)stmt.executeQuery();
        Hashtable processedFtTypeNames = new Hashtable();
        attrEntry = null;
        while (rs.next()) {
          attrEntry = new Hashtable();
          // we need to clear the internal local cache
          if (processedFtTypeNames.get(ftNameTagName) == null) {
            processedFtTypeNames.put(ftNameTagName, "1");
            featureTypeComplexTags.remove(ftNameTagName);
          }

          attrListElement = (ArrayList)featureTypeComplexTags.get(ftNameTagName);
          if (attrListElement == null) {
            attrListElement = new ArrayList();
            featureTypeComplexTags.put(ftNameTagName, attrListElement);
          }
          attrListElement.add(attrEntry);

          attrEntry.put(CacheConstants.XML_TYPEATTRNAME, rs.getString(1));
          attrEntry.put(CacheConstants.XML_TYPEATTRNAMENSURL, rs.getString(8));
          attrEntry.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(2)));
          attrEntry.put(CacheConstants.XML_TYPEATTRTYPE, rs.getString(3));
          attrEntry.put(CacheConstants.XML_TYPEATTRTYPENSURL, rs.getString(9));
          if (rs.getString(4) != null)
            attrEntry.put(CacheConstants.DB_ATTRNAME, rs.getString(4));
          if (rs.getString(5) != null)
            attrEntry.put(CacheConstants.DB_ATTRTYPE, rs.getString(5));
          if (rs.getString(6) != null)
            attrEntry.put(CacheConstants.ISNULLABLE, rs.getString(6));
          attrEntry.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(7)));
          if (rs.getString(10) != null)
            attrEntry.put(CacheConstants.DBARRTYPE, rs.getString(10));
          if (rs.getString(11) != null)
            attrEntry.put(CacheConstants.ISARRAYTYPE, rs.getString(11));
          // getInt returns 0 for SQL NULL, so a missing array length is stored as 0. The same
          // applies to DATALENGTH.
          attrEntry.put(CacheConstants.ARRAYLENGTH, new Integer(rs.getInt(12)));

          if (isUserDefinedType(rs.getString(5))) {
            if (notInList(processedComplexTypes, rs.getString(9) + CacheConstants.NS_SEP + rs.getString(3)))
              pendingComplexTypes.add(rs.getString(9) + CacheConstants.NS_SEP + rs.getString(3));
          }
        }
        // The head is dropped only after its tag query has run. ftNameTagName still holds its key,
        // so the attribute query below reads the same type.
        pendingComplexTypes.removeElementAt(0);
      } finally {
        if (rs != null)
          rs.close(); 
        if (stmt != null)
          stmt.close(); 
        WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
      }
  
      try {
        sql = " select XML_TYPETAGNAME, attrName, attrSEQNO, " + 
          "   attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH , attrTypeNSUrl from" + 
        " mdsys.WFS_FtTypeComplexTagAttrs$" + 
        " where xml_typenameNsUrl = ? and XML_TYPENAME = ?" + 
        " order by XML_TYPETAGNAME, attrSeqno ";

        stmt = 
              (OraclePreparedStatement)sqlConn.prepareStatement(sql);
        ftnameUrlSegments = getNsUrlSegment(ftNameTagName);
        ftnameNameSegments = getNameSegment(ftNameTagName);
        stmt.setString(1, ftnameUrlSegments);
        stmt.setString(2, ftnameNameSegments);
        logger.finest("DB Command : " + sql);
        logger.finest("Parameter 1 : " + ftnameUrlSegments);
        logger.finest("Parameter 2 : " + ftnameNameSegments);
        rs = (OracleResultSet)stmt.executeQuery();
        Hashtable processedFtTypeNames = new Hashtable();
        ftNameTagNameUrl = null;
        attrListElement =null;
        while (rs.next()) {
          // Tag attribute lists are keyed as complex type key + FIELD_SEP + namespace URL + NS_SEP
          // + tag name. Rows with a null tag name go under complex type key + FIELD_SEP alone.
          // Readers must build the same two key shapes.
          ftNameTagNameUrl = ftnameUrlSegments + CacheConstants.NS_SEP + rs.getString(1);
          attrListElement =null;
          if (rs.getString(1) != null) {
            // we need to clear the internal local cache
            if (processedFtTypeNames.get(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl) == null) {
              processedFtTypeNames.put(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl, "1");
              featureTypeComplexTagAttrs.remove(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl);
            }

            attrListElement = (ArrayList)featureTypeComplexTagAttrs.get(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl);
          } else {
            // we need to clear the internal local cache
            if (processedFtTypeNames.get(ftNameTagName + CacheConstants.FIELD_SEP) == null) {
              processedFtTypeNames.put(ftNameTagName + CacheConstants.FIELD_SEP, "1");
              featureTypeComplexTagAttrs.remove(ftNameTagName + CacheConstants.FIELD_SEP);
            }

            attrListElement = (ArrayList)featureTypeComplexTagAttrs.get(ftNameTagName + CacheConstants.FIELD_SEP);
          }

          if (attrListElement == null) {
            attrListElement = new ArrayList();
            if (rs.getString(1) != null)
              featureTypeComplexTagAttrs.put(ftNameTagName + CacheConstants.FIELD_SEP + ftNameTagNameUrl, attrListElement);
            else
              featureTypeComplexTagAttrs.put(ftNameTagName + CacheConstants.FIELD_SEP, attrListElement);
          }

          attrEntry = new Hashtable();
          attrListElement.add(attrEntry);

          attrEntry.put(CacheConstants.XML_TYPEATTRNAME, rs.getString(2));
          attrEntry.put(CacheConstants.XML_TYPENAMENSURL, ftnameUrlSegments);
          attrEntry.put(CacheConstants.ATTRSEQNO, new Integer(rs.getInt(3)));
          attrEntry.put(CacheConstants.XML_TYPEATTRTYPE, rs.getString(4));
          attrEntry.put(CacheConstants.XML_TYPEATTRTYPENSURL, rs.getString(9));
          attrEntry.put(CacheConstants.DB_ATTRNAME, rs.getString(5));
          attrEntry.put(CacheConstants.DB_ATTRTYPE, rs.getString(6));
          attrEntry.put(CacheConstants.ISNULLABLE, rs.getString(7));
          attrEntry.put(CacheConstants.DATALENGTH, new Integer(rs.getInt(8)));

          if (isUserDefinedType(rs.getString(6)))
            if (notInList(processedComplexTypes, rs.getString(9) + CacheConstants.NS_SEP + rs.getString(4)))
              pendingComplexTypes.add(rs.getString(9) + CacheConstants.NS_SEP + rs.getString(4));
        }
      } finally {
        if (rs != null)
          rs.close(); 
        if (stmt != null)
          stmt.close(); 
        WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
      }
    }
          
    try {
      // The whole procedure map is read, not only this feature type's rows. put overwrites
      // duplicates, so the last row for an array type name wins.
      sql = " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";
      stmt = 
            (OraclePreparedStatement)sqlConn.prepareStatement(sql);
      logger.finest("DB Command : " + sql);
      rs = (OracleResultSet)stmt.executeQuery();
  
      String arrTypeName = null;
      String packageName = null;
      
      while (rs.next()) {
        arrTypeName = rs.getString(1);
        packageName = rs.getString(2);
        
        wfsCollectionTypePackageMap.put(arrTypeName, packageName);
      }
     
    } finally {
      // Pairs with writerMDLock at the top. The lock is only taken and released when writerLock is
      // true.
      if (writerLock)
        writerMDUnLock(); 
      if (rs != null)
        rs.close(); 
      if (stmt != null)
        stmt.close(); 
      WFSUtil.clearPreparedCallableStatementsfromWLS(sqlConn, sql, true);
    }


  }
}
