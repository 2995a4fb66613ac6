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
import oracle.spatial.wfs.WFSUtil;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Document;

/**
 * Holds WFS feature type metadata read from the MDSYS WFS tables in Hashtables keyed as described
 * on each field. Lists inside the tables keep the row order of the query that filled them.
 */
public class CacheManager {

  static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");

  // key =featureType name
  Hashtable featureTypeTable ;

  //Key = featureTypeName, value =  ArrayList of featureTypeTag(Hashtables)
  Hashtable featureTypeTags;

  // key = Feature Type Name, value ArrayList of Simple Attributes Hashtable
  Hashtable featureTypeAttrs ;

  // Key = FeatureTypeName::TagName value = ArrayList of Attributes to a simple tag
  Hashtable featureTypeTagAttrs ;

  // key = FeatureType Name, Value = Table Name
  Hashtable featureTypeTableMap ;

  // key = FeatureType Name, value = Hashtable of tag name to table column name
  Hashtable featureTypeAttrMap;

  // key = table Name, value = table Columns
  Hashtable featuretableColumnIndex ;

  // key = table Name, value = mandatory table Columns
  Hashtable featuretableMandatoryTags ;

  //key = table Name, value = mandatory table Columns
  Hashtable featuretableMandatoryAttrs ;

  // key = type name; value = ArrayList of key column types (JDBC Code)
  Hashtable ftPrimaryKeyType;

  //key = Name of type of collection; value = name of mapping Package
  Hashtable wfsCollectionTypePackageMap;

  // Key = XML Type NsUrl::XML Type Name; Value = ArrayList of TagsHts
  Hashtable featureTypeComplexTags;

  // Key = XML Type NsUrl::XML Type Name; Value = ArrayList of TagsHts
  Hashtable featureTypeComplexTagAttrs;

   // Key = ftXSDInfo$ FtXSDRefId, Value = XSD as XML Document
  Hashtable ftXSDHt;

  {

    featureTypeTable = new Hashtable();

    featureTypeTags = new Hashtable();

    featureTypeAttrs = new Hashtable();

    featureTypeTagAttrs = new Hashtable();

    featureTypeTableMap = new Hashtable();

    featureTypeAttrMap = new Hashtable();

    featuretableColumnIndex = new Hashtable();

    featuretableMandatoryTags = new Hashtable();

    featuretableMandatoryAttrs = new Hashtable();

    ftPrimaryKeyType = new Hashtable();

    wfsCollectionTypePackageMap = new Hashtable();

    featureTypeComplexTags = new Hashtable();

    featureTypeComplexTagAttrs = new Hashtable();

    ftXSDHt = new Hashtable();
  }


  /**
   * Reloads the cached metadata for the given feature type ids. A null or empty id array reloads
   * everything instead. When getWriterLock is true, the writer lock taken here is released in the
   * finally of the last query block (the WFS_PROC_MAP$ read).
   */
  public void loadWFSMetaData(Connection conn, int[] ft_ids,
  boolean getWriterLock)
      throws SQLException, XSLException, IOException {

    if (getWriterLock) {
      writerMDLock();
    }

    logger.finest("before prepareStatemt: ");

    Hashtable ftId_name = getFtIdNameMap();

    String ftNsUrlSegment = null;

    OraclePreparedStatement pstmt;
    OracleResultSet rset;

    String cmd = null;

    // Both null and zero-length arrays mean "all feature types", so a caller cannot ask for an
    // empty refresh.
    if (ft_ids == null || ft_ids.length == 0) {
      // when ft_ids is null or empty, this is same as a call to loadWFSMetaData(conn).
      // reuse the code to avoid duplication
      loadWFSMetaData(conn, getWriterLock);
      return;
    } else {
      // this is a list of ft_ids provided

      String dbFtWhere = getFidWhereClause(ft_ids);

      // One placeholder per id, joined by OR. For example, ids {4, 9, 12} give " t.featureTypeId =
      // ?  OR  t.featureTypeId = ?  OR  t.featureTypeId = ? ". The binding loop below must bind in
      // the same order.
      String where_clause = "";
      for (int i = 0; i < ft_ids.length; i++) {
        if (i > 0) {
          where_clause = where_clause + " OR ";
        }
        where_clause = where_clause + " t.featureTypeId = ? ";
      }

      // ftXSDInfos$
      pstmt = null;
      rset = null;
      try {
        cmd =
            " select ftXSDRefId, ftDef from mdsys.WFS_ftXSDInfo$ where ftXSDRefId in (select t.ftXSDRefId from mdsys.WFS_FeatureType$ t where " +
            where_clause + " )";

        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command : " + cmd);
        for (int i = 0; i < ft_ids.length; i++) {
          // JDBC parameter indexes start at 1, so ft_ids[i] fills placeholder i + 1.
          pstmt.setInt(i + 1, ft_ids[i]);
          logger.finest("Parameter " + (i + 1) + " : " + ft_ids[i]);
        }

        rset = (OracleResultSet)pstmt.executeQuery();
        String ftXSDRefId_s;
        Document ftXSD = null;

        while (rset.next()) {
          ftXSDRefId_s = rset.getString(1);
          // Only rows with a stored ftDef are parsed. A row with a null ftDef leaves any XSD
          // already cached under that ftXSDRefId in place.
          if (rset.getOPAQUE(2) != null) {
            // there is a value stored
            ftXSD = XMLType.createXML(rset.getOPAQUE(2)).getDocument();
            ftXSDHt.put(ftXSDRefId_s, ftXSD);
          }
        }
      } finally {
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        // Runs in every finally with the command just executed, including when the query threw.
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }

      // now do the regular cache load


      // first get the list of complete ft_names from ft_ids supplied
      int[] ft_id = null;
      // Single-element holder arrays for selectFromWFS_FEATURETYPE. The code below reads only
      // ftId_name afterwards.
      ft_id = new int[1];
      ft_id[0] = -1;
      String[] ft_name = null;
      ft_name = new String[1];
      ft_name[0] = null;
      String condition = "  where  " + dbFtWhere;
      selectFromWFS_FEATURETYPE(conn, condition, null, ft_ids, ft_id, ft_name,
                                ftId_name);

      // The name list follows the order of ft_ids. An id with no entry in ftId_name adds a null.
      ArrayList list = new ArrayList();
      for (int x = 0; x < ft_ids.length; x++) {
        list.add((String)ftId_name.get(new Integer(ft_ids[x])));
      }

      // Load the SDO metadata of the given feature types.
      loadSDOMetadata(conn, list);


      // key = type name; value = key column types (JDBC Code)
      Enumeration ftList = featureTypeTable.keys();
      // Iterates every feature type in featureTypeTable, not only the requested ids, so key column
      // types are recomputed for all cached types.
      while (ftList.hasMoreElements()) {
        String ftName = (String)ftList.nextElement();
        String tbl_name = (String)featureTypeTableMap.get(ftName);
        // get the key column names of the feature type
        ArrayList ftKey_cols = getFtKeyColName(ftName);
        // Joins the key columns with commas. For example, ["ID", "SEQ"] gives " ID, SEQ".
        String ftKey_cols_list = "";
        for (int i = 0; i < ftKey_cols.size(); i++) {
          if (i < ftKey_cols.size() - 1) {
            ftKey_cols_list +=
                " " + (String)ftKey_cols.get(i) + ",";
          } else {
            ftKey_cols_list +=
                " " + (String)ftKey_cols.get(i);
          }
        }
        try {
          // The table name is concatenated into the SQL text and cannot be bound, so it is checked
          // against the fully qualified name length limit first.
          tbl_name =
              Util.checkSQLName(tbl_name, CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
          cmd =
              " select " + ftKey_cols_list +
              " from " + tbl_name + " where rownum = 1";
          pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);

          logger.finest("DB Command : " + cmd);
          rset = (OracleResultSet)pstmt.executeQuery();
          ResultSetMetaData meta = rset.getMetaData();
          ArrayList ft_keys_jdbc_types = new ArrayList();
          for (int i = 0; i < ftKey_cols.size(); i++) {
            // Select-list column i + 1 is ftKey_cols.get(i), so the JDBC type list keeps key
            // column order.
            String columnTypeString = meta.getColumnTypeName(i + 1);
            ft_keys_jdbc_types.add(new Integer(WFSUtil.convertColumnTypeToJDBCOracleTypes(columnTypeString)));
          }
          ftPrimaryKeyType.put(ftName, ft_keys_jdbc_types);
        } finally {
          if (rset != null) {
            rset.close();
          }
          if (pstmt != null) {
            pstmt.close();
          }
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
        }
      }

      // Runs before the tag and attribute columns below are appended to featuretableColumnIndex.
      loadAllColNames(conn);

      //After loading all SDO table column, load the column from WFS metadata tables
      String dbFttName = null;
      String dbTagName = null;
      String dbTableName = null;
      int dbAttrSeq = -1;

      //First collect  Tag defs of all Features
      cmd =
          " select featureTypeId, tagName, tagSeqNo, tagType, columnName, isNullable, dataLength, isMandatory " +
          ", dbTypeName, tagTypeNSUrl" +
          " from  mdsys.WFS_FeatureTypeTags$ where " + dbFtWhere +
          " order by featureTypeId, tagSeqNo ";

      // user defined types still to be loaded, and the types already added
      Vector unresolvedTypes = null;
      Hashtable addedTypes = null;

      try {
        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command : " + cmd);
        // Binds the placeholders of dbFtWhere. The same call binds each query built on dbFtWhere.
        bindFidParams(pstmt, ft_ids);
        rset = (OracleResultSet)pstmt.executeQuery();

        unresolvedTypes = new Vector();
        addedTypes = new Hashtable();

          Hashtable ftTagAttrs=null;

        //First collect  Tag defs of all Features
        Hashtable markFT = new Hashtable();
        ArrayList dbTagList = null;

        // Rows come ordered by featureTypeId, tagSeqNo, so each feature type's tag list is in tag
        // sequence order.
        while (rset.next()) {
          ftTagAttrs = new Hashtable();
          int ftId = rset.getInt(1);
          dbFttName = (String)ftId_name.get(new Integer(ftId));
          String nsUrlSegment = getNsUrlSegment(dbFttName);
          Hashtable nsMap = (Hashtable)featureTypeAttrMap.get(dbFttName);
          if (nsMap == null){
              nsMap = new Hashtable();
              featureTypeAttrMap.put(dbFttName,nsMap);
          }
          dbTagName = rset.getString(2);
          // Maps tag name to column name per feature type. A repeated tag name keeps the column of
          // the last row.
          nsMap.put(dbTagName,rset.getString(5));

          // On the first row of a feature type in this load, its old tag list is dropped so the
          // reload replaces rather than appends. A feature type with no rows here keeps its
          // previous list.
          if (markFT.get(dbFttName) == null) {
            markFT.put(dbFttName, "1");
            // make sure the all previous map for the feature type are removed and the
            // map will recreated
            featureTypeTags.remove(dbFttName);
          }
          logger.finest("ftName:" + dbFttName);
          dbTagList = (ArrayList)featureTypeTags.get(dbFttName);
          if (dbTagList == null) {
            dbTagList = new ArrayList();
            featureTypeTags.put(dbFttName, dbTagList);
          }
          Hashtable tagEntry = new Hashtable();
          dbTagList.add(tagEntry);

          tagEntry.put(CacheConstants.FEATURETYPEID, new Integer(ftId));
          tagEntry.put(CacheConstants.ATTRNAME, rset.getString(2));
          tagEntry.put(CacheConstants.ATTRNAMENSURL, nsUrlSegment);

          tagEntry.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(3)));
          // Save both name-part and the nsUrl-part
          tagEntry.put(CacheConstants.ATTRTYPE, rset.getString(4));
          tagEntry.put(CacheConstants.ATTRTYPENSURL, rset.getString(10));

          tagEntry.put(CacheConstants.COLUMNNAME, rset.getString(5));
          tagEntry.put(CacheConstants.ISNULLABLE, rset.getString(6));
          // getInt returns 0 for SQL NULL, so a missing dataLength is cached as 0.
          tagEntry.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(7)));
          tagEntry.put(CacheConstants.ISMANDATORY, rset.getString(8));
          if (rset.getString(9) != null) {
            // there was an entry for this ftname, attrname combination
            // set the column data type
            tagEntry.put(CacheConstants.COLUMN_DATA_TYPE, rset.getString(9));
          }

          // check if the dbTypeName is user defined or not.
          if (isUserDefinedType(rset.getString(9))) {
            // this is a user defined type.
            logger.finest("User Defined Type: " + rset.getString(9) +
                          " xml_attr_type : " + rset.getString(4));
            // this string is somewhat specially created for usage in code below
            if (notInList(addedTypes,
                          rset.getString(10) +
                          CacheConstants.NS_SEP + rset.getString(4))){
                unresolvedTypes.add(rset.getString(10) +
                                      CacheConstants.NS_SEP + rset.getString(4));
            }
          }



          dbTableName = getFeatureTableName(dbFttName);
          ArrayList cols =
              (ArrayList)featuretableColumnIndex.get(dbTableName);
          if (cols == null) {
            cols = new ArrayList();
            featuretableColumnIndex.put(dbTableName, cols);
          }

          // always add the column name where the simple tags are stored
          // even when it is a geometry tag
          dbAttrSeq = rset.getInt(3);
          cols.add(rset.getString(5));
          ArrayList mandatoryTags =
              (ArrayList)featuretableMandatoryTags.get(dbTableName);
          if (mandatoryTags == null) {
            mandatoryTags = new ArrayList();
            featuretableMandatoryTags.put(dbTableName, mandatoryTags);
          }
          // isMandatory must be non-null here, and only the exact value "Y" marks the column
          // mandatory.
          if (rset.getString(8).equals("Y")) {
            mandatoryTags.add(rset.getString(5));
          }

        } // all the ftTags


      } finally {
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }
      // now for the simple Attributes of the featuretype
      try {
        // Now get all attributes
        dbTagName = "";

        cmd =
            " select featureTypeId, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " +
            ", dbTypeName, attrTypeNSUrl" +
            " from  mdsys.WFS_FeatureTypeAttrs$ where " + dbFtWhere +
            " order by featureTypeId, attrSeqNo ";

        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command : " + cmd);
        bindFidParams(pstmt, ft_ids);
        rset = (OracleResultSet)pstmt.executeQuery();
        ArrayList dbAttrList = null;

        Hashtable markFTA = new Hashtable();

        while (rset.next()) {
          // dbXXX refere to the column # of the WFS$ table
          Hashtable attrEntry = new Hashtable();
          int ftId = rset.getInt(1);
          dbFttName = (String)ftId_name.get(new Integer(ftId));

          // Same replace-on-first-row rule as for tags, applied to the simple attribute lists.
          if (markFTA.get(dbFttName) == null) {
            markFTA.put(dbFttName, "1");
            featureTypeAttrs.remove(dbFttName);
          }
          dbAttrList = (ArrayList)featureTypeAttrs.get(dbFttName);
          if (dbAttrList == null) {
            dbAttrList = new ArrayList();
            featureTypeAttrs.put(dbFttName, dbAttrList);
          }
          dbAttrList.add(attrEntry);

          attrEntry.put(CacheConstants.FEATURETYPEID,
                        new Integer(ftId));

          attrEntry.put(CacheConstants.ATTRNAME, rset.getString(2));
          attrEntry.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(3)));
          attrEntry.put(CacheConstants.ATTRTYPE, rset.getString(4));

          // Need this to check other types related to this type
          attrEntry.put(CacheConstants.ATTRTYPENSURL, rset.getString(10));
          attrEntry.put(CacheConstants.COLUMNNAME, rset.getString(5));

          attrEntry.put(CacheConstants.ISNULLABLE, rset.getString(6));
          attrEntry.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(7)));
          attrEntry.put(CacheConstants.ISMANDATORY, rset.getString(8));
          if (rset.getString(9) != null) {
            // there was an entry for this ftname, attrname combination
            // set the column data type
            attrEntry.put(CacheConstants.COLUMN_DATA_TYPE,rset.getString(9));
          }

          // check if the dbTypeName is user defined or not.
          if (isUserDefinedType(rset.getString(9))) {
            // this is a user defined type.
            logger.finest("User Defined Type: " +
                          rset.getString(9) + " xml_attr_type : " + rset.getString(4));
            unresolvedTypes.add(rset.getString(10) +
                                CacheConstants.NS_SEP + rset.getString(4));
          }



          dbTableName = getFeatureTableName(dbFttName);

          ArrayList attrCols =
              (ArrayList)featuretableColumnIndex.get(dbTableName);
          if (attrCols == null) {
            attrCols = new ArrayList();
            featuretableColumnIndex.put(dbTableName, attrCols);
          }

          // Columns of simple attributes go into the same per-table column list as the tag
          // columns.
          dbAttrSeq = rset.getInt(3);
          String dbColumnName = rset.getString(5);
          attrCols.add(dbColumnName);

          ArrayList mandatoryAttrs =
              (ArrayList)featuretableMandatoryAttrs.get(dbTableName);
          if (mandatoryAttrs == null) {
            mandatoryAttrs = new ArrayList();
            featuretableMandatoryAttrs.put(dbTableName, mandatoryAttrs);
          }
          if (rset.getString(8).equals("Y"))
            //this is a mandatory attribute
          {
            mandatoryAttrs.add(rset.getString(5));
          }

        } // all the simple attrs
      } finally {
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }
      // now simple attrs of simple tags
      try {
        // Next all Simple Tag's ATTRS
        dbTagName = "";
        cmd =
            " select featureTypeId, tagName, attrName, attrSeqNo, attrType, columnName, isNullable, dataLength, isMandatory " +
            ", dbTypeName, attrTypeNSUrl" +
            " from  mdsys.WFS_FeatureTypeSimpleTagAttrs$ where " + dbFtWhere +
            " order by featureTypeId, tagName, attrSeqNo ";

        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command :  " + cmd);
        bindFidParams(pstmt, ft_ids);
        rset = (OracleResultSet)pstmt.executeQuery();
        ArrayList dbTagAttrList = null;

        Hashtable markTA = new Hashtable();

        while (rset.next()) {
          Hashtable attrEntry = new Hashtable();
          int ftId = rset.getInt(1);
          dbFttName = (String)ftId_name.get(new Integer(ftId));
          String tagNsUrlSegment = getNsUrlSegment(dbFttName);
          // A tag key is the feature type's namespace segment, NS_SEP and the tag name. The
          // featureTypeTagAttrs key puts the feature type name and FIELD_SEP in front of it.
          dbTagName = tagNsUrlSegment +
              CacheConstants.NS_SEP + rset.getString(2);

          // The old attribute list is cleared once per feature type and tag pair, on that pair's
          // first row.
          if (markTA.get(dbFttName + CacheConstants.FIELD_SEP +
                         dbTagName) == null) {
            markTA.put(dbFttName + CacheConstants.FIELD_SEP + dbTagName, "1");
            featureTypeTagAttrs.remove(dbFttName + CacheConstants.FIELD_SEP + dbTagName);
          }
          dbTagAttrList = (ArrayList)featureTypeTagAttrs.get(dbFttName + CacheConstants.FIELD_SEP +
              dbTagName);
          if (dbTagAttrList == null) {
            dbTagAttrList = new ArrayList();
            featureTypeTagAttrs.put(dbFttName + CacheConstants.FIELD_SEP + dbTagName,
                                    dbTagAttrList);
          }
          dbTagAttrList.add(attrEntry);

          attrEntry.put(CacheConstants.FEATURETYPEID, new Integer(ftId));
          attrEntry.put(CacheConstants.TAGNAME, rset.getString(2));
          // Construct the Name Space
          attrEntry.put(CacheConstants.TAGNAMENSURL, tagNsUrlSegment);

          attrEntry.put(CacheConstants.ATTRNAME, rset.getString(3));
          attrEntry.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(4)));
          attrEntry.put(CacheConstants.ATTRTYPE, rset.getString(5));
          attrEntry.put(CacheConstants.ATTRTYPENSURL, rset.getString(11));

          attrEntry.put(CacheConstants.COLUMNNAME, rset.getString(6));
          attrEntry.put(CacheConstants.ISNULLABLE, rset.getString(7));
          attrEntry.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(8)));
          attrEntry.put(CacheConstants.ISMANDATORY, rset.getString(9));
          if (rset.getString(10) != null) {
            // there was an entry for this ftname, attrname combination
            // set the column data type
            attrEntry.put(CacheConstants.COLUMN_DATA_TYPE,rset.getString(10));
          }

          // check if the dbTypeName is user defined or not.
          if (isUserDefinedType(rset.getString(10))) {
            // this is a user defined type.
            logger.finest("User Defined Type: " +
                          rset.getString(10) +
                          " xml_attr_type : " + rset.getString(5));

            if (notInList(addedTypes,
                          rset.getString(11) +
                          CacheConstants.NS_SEP + rset.getString(5))) {
              unresolvedTypes.add(rset.getString(11) +
                                  CacheConstants.NS_SEP + rset.getString(5));
            }
          }

          dbTableName = getFeatureTableName(dbFttName);

          ArrayList tagAttrCols =
              (ArrayList)featuretableColumnIndex.get(dbTableName);
          if (tagAttrCols == null) {
            tagAttrCols = new ArrayList();
            featuretableColumnIndex.put(dbTableName, tagAttrCols);
          }
          dbAttrSeq = rset.getInt(4);
          String dbColumnName = rset.getString(6);
          tagAttrCols.add(dbColumnName);

          // Tag attributes and simple attributes share one mandatory list per table.
          ArrayList mandatoryTagAttrs =
              (ArrayList)featuretableMandatoryAttrs.get(dbTableName);
          if (mandatoryTagAttrs == null) {
            mandatoryTagAttrs = new ArrayList();
            featuretableMandatoryAttrs.put(dbTableName, mandatoryTagAttrs);
          }
          if (rset.getString(9).equals("Y")) {
            mandatoryTagAttrs.add(rset.getString(6));
          }
        } // all simple tags attributes
      } finally {
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }

      /* Load the complex tags and their attributes of every user defined type
       * found so far; user defined types referenced by them are queued
       * and loaded in turn until none remain.
       */
      while (unresolvedTypes.size() != 0) {
        String complex_type = (String)unresolvedTypes.get(0);
        ArrayList dbCTagList = null;

        // Now get all Complex Tags for all types found so far
        try {
          cmd =
              " select XML_TYPETAGNAME, XML_TYPETAGSEQNO, " +
              "   XML_TYPETAGTYPE, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH, " +
              "xml_typenameNsUrl, xml_typetagtypeNsUrl, db_ArrType, " +
              "isArrayType, arrLength "
              + " from mdsys.WFS_FeatureTypeComplexTags$" +
              " where xml_typenameNsUrl = ? and XML_TYPENAME = ?"
              + " order by XML_TYPETAGSEQNO ";

          pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
          // Need to derive the XML_TYPENAME and XML_TYPENAMENSURL from complexType
          ftNsUrlSegment = getNsUrlSegment(complex_type);
          String localName = getNameSegment(complex_type);
          pstmt.setString(1, ftNsUrlSegment);
          pstmt.setString(2, localName);
          logger.finest("DB Command : " + cmd);
          logger.finest("Parameter 1 : " + ftNsUrlSegment);
          logger.finest("Parameter 2 : " + localName);

          rset = (OracleResultSet)pstmt.executeQuery();

          Hashtable markCTAS = new Hashtable();
          while (rset.next()) {

            // The old complex tag list of this type is dropped on the first row only. A type with
            // no rows keeps whatever was cached before.
            if (markCTAS.get(complex_type) == null) {
              markCTAS.put(complex_type, "1");
              featureTypeComplexTags.remove(complex_type);
            }

            dbCTagList = (ArrayList)featureTypeComplexTags.get(complex_type);
            if (dbCTagList == null) {
              dbCTagList = new ArrayList();
              featureTypeComplexTags.put(complex_type, dbCTagList);
            }
            Hashtable complexAttrs= new Hashtable();
            dbCTagList.add(complexAttrs);


            complexAttrs.put(CacheConstants.XML_TYPEATTRNAME, rset.getString(1));
            complexAttrs.put(CacheConstants.XML_TYPEATTRNAMENSURL, rset.getString(8));

            complexAttrs.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(2)));

            // the xml type of the attr
            complexAttrs.put(CacheConstants.XML_TYPEATTRTYPE, rset.getString(3));
            complexAttrs.put(CacheConstants.XML_TYPEATTRTYPENSURL, rset.getString(9));

            // db params
            if (rset.getString(4) != null)
              complexAttrs.put(CacheConstants.DB_ATTRNAME, rset.getString(4));

            if (rset.getString(5) != null)
              complexAttrs.put(CacheConstants.DB_ATTRTYPE, rset.getString(5));

            if (rset.getString(6) != null)
              complexAttrs.put(CacheConstants.ISNULLABLE, rset.getString(6));


            // data length and db arr type
            complexAttrs.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(7)));

            if (rset.getString(10) != null) {
              // there was an entry of a "db array type" , hence this is a collection attr
              complexAttrs.put(CacheConstants.DBARRTYPE, rset.getString(10));
            }

            // is array type and the array length
            if (rset.getString(11) != null) {
              complexAttrs.put(CacheConstants.ISARRAYTYPE, rset.getString(11));
            }
            // Stored even when arrLength is SQL NULL, in which case getInt gives 0.
            complexAttrs.put(CacheConstants.ARRAYLENGTH, new Integer(rset.getInt(12)));

            // ONLY when there is a DB Type Name, then can we check sys or typedef
            if (isUserDefinedType(rset.getString(5))){
                if (notInList(addedTypes,
                                    rset.getString(9) + CacheConstants.NS_SEP + rset.getString(3))){
                    unresolvedTypes.add(rset.getString(9) + CacheConstants.NS_SEP + rset.getString(3));
                }
            }

          } // while for all Complex Tags

          // only after the done with all tags, remove the complex_type from
          // the Vector
          unresolvedTypes.removeElementAt(0);

        } finally {
          if (rset != null) {
            rset.close();
          }
          if (pstmt != null) {
            pstmt.close();
          }
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
        }

        // get all attributes of the complex tags for the newly added complex types
        try {
          cmd =
              " select XML_TYPETAGNAME, attrName, attrSEQNO, " +
              "   attrType, DB_ATTRNAME, DB_ATTRTYPE, ISNULLABLE, DATALENGTH " +
              ", attrTypeNSUrl from mdsys.WFS_FtTypeComplexTagAttrs$ where " +
              "xml_typenameNsUrl = ? and XML_TYPENAME = ?"
              + " order by XML_TYPETAGNAME, attrSeqno ";

          pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
          // Need to derive the XML_TYPENAME and XML_TYPENAMENSURL from complexType
          String nsUrlSegment = getNsUrlSegment(complex_type);
          String localName = getNameSegment(complex_type);
          pstmt.setString(1, nsUrlSegment);
          pstmt.setString(2, localName);
          logger.finest("DB Command : " + cmd);
          logger.finest("Parameter 1 : " + nsUrlSegment);
          logger.finest("Parameter 2 : " + localName);
          rset = (OracleResultSet)pstmt.executeQuery();

          ArrayList dbCTagAttrList = null;

          Hashtable markCADBAS = new Hashtable();
          while (rset.next()) {
                // The tag part of the key uses the namespace of the complex type, not of the tag.
                String tmp = nsUrlSegment + CacheConstants.NS_SEP +
                                        rset.getString(1);

            // Attributes with a tag name are keyed by complex_type + FIELD_SEP + tmp. Attributes
            // without one share the key complex_type + FIELD_SEP, with nothing after the
            // separator.
            if (rset.getString(1) != null){
                if (markCADBAS.get(complex_type + CacheConstants.FIELD_SEP
                               + tmp) == null) {
                    markCADBAS.put(complex_type + CacheConstants.FIELD_SEP
                               + tmp, "1");
                    featureTypeComplexTagAttrs.remove(complex_type + CacheConstants.FIELD_SEP
                               + tmp);
                }
            dbCTagAttrList = (ArrayList)featureTypeComplexTagAttrs.get(complex_type + CacheConstants.FIELD_SEP +
	                                     tmp);
            } else {
            // attributes without a tag name
                if (markCADBAS.get(complex_type + CacheConstants.FIELD_SEP ) == null) {
                    markCADBAS.put(complex_type + CacheConstants.FIELD_SEP , "1");
                    featureTypeComplexTagAttrs.remove(complex_type + CacheConstants.FIELD_SEP );
                }
            dbCTagAttrList = (ArrayList)featureTypeComplexTagAttrs.get(complex_type + CacheConstants.FIELD_SEP);
           }

          // The list is created under the same key that was looked up, chosen by whether the tag
          // name is null.
          if (dbCTagAttrList == null) {
            dbCTagAttrList = new ArrayList();
            if (rset.getString(1) != null)
            featureTypeComplexTagAttrs.put(complex_type + CacheConstants.FIELD_SEP +
                                           tmp,
                                           dbCTagAttrList);
            else featureTypeComplexTagAttrs.put(complex_type + CacheConstants.FIELD_SEP ,
                                           dbCTagAttrList);

          }

          Hashtable complexTagAttrs = new Hashtable();
          dbCTagAttrList.add(complexTagAttrs);

          complexTagAttrs.put(CacheConstants.XML_TYPEATTRNAME,
                       rset.getString(2));
          complexTagAttrs.put(CacheConstants.XML_TYPENAMENSURL, nsUrlSegment);

          complexTagAttrs.put(CacheConstants.ATTRSEQNO, new Integer(rset.getInt(3)));

          // the xml type of the attr
          complexTagAttrs.put(CacheConstants.XML_TYPEATTRTYPE, rset.getString(4));
          complexTagAttrs.put(CacheConstants.XML_TYPEATTRTYPENSURL, rset.getString(9));

          // db params
          complexTagAttrs.put(CacheConstants.DB_ATTRNAME, rset.getString(5));
          complexTagAttrs.put(CacheConstants.DB_ATTRTYPE, rset.getString(6));
          complexTagAttrs.put(CacheConstants.ISNULLABLE, rset.getString(7));

          // data length
          complexTagAttrs.put(CacheConstants.DATALENGTH, new Integer(rset.getInt(8)));


          // ONLY when there is a DB Type Name, then can we check sys or typedef
          if (isUserDefinedType(rset.getString(6))){
                if (notInList(addedTypes,
                                    rset.getString(9) + CacheConstants.NS_SEP + rset.getString(4))){
                    unresolvedTypes.add(rset.getString(9) + CacheConstants.NS_SEP + rset.getString(4));
                }
          }

        } // get a ComplexTagAttr


      } // end of try block

        finally {
          if (rset != null) {
            rset.close();
          }
          if (pstmt != null) {
            pstmt.close();
          }
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
       }
     } // complex tags of all types

      // ArrType-Oper Mapping
      try {
        // now build the package-map from WFS_PROC_MAP$
        // map each array type name to its package name
        cmd = " select ARRTYPENAME, PACKAGENAME from MDSYS.WFS_PROC_MAP$";
        pstmt = (OraclePreparedStatement)conn.prepareStatement(cmd);
        logger.finest("DB Command : " + cmd);
        rset = (OracleResultSet)pstmt.executeQuery();
        String arrTypeName;
        // The whole mapping table is read regardless of ft_ids. Entries are overwritten by array
        // type name and never removed.
        while (rset.next()) {
          arrTypeName = rset.getString(1);
          // Package names are validated against the object name limit before caching, so only
          // names that pass checkSQLName reach wfsCollectionTypePackageMap.
          String packageName = Util.checkSQLName(rset.getString(2),CacheConstants.ObjNameMaxLen);
          wfsCollectionTypePackageMap.put(arrTypeName, packageName);
        }


      } finally {
        // The writer lock is released before the statement is closed, and only when this call took
        // it.
        if (getWriterLock){
            writerMDUnLock();
        }
        if (rset != null) {
          rset.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(conn, cmd, true);
      }
    }

  }
}
