package oracle.spatial.ws.cache;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSRequest;
import oracle.spatial.wfs.WFSUtil;
import oracle.spatial.ws.WSProperties;
import oracle.sql.ARRAY;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.xdb.XMLType;

/**
 * Three of these tables are keyed by fid + NS_SEP + feature name. featuretableColumnIndex and
 * featuretableContent are keyed by the mapped "owner.table" name. Content maps row key to a
 * column-name-to-CacheItem table.
 */
public class CacheManager {
  static Logger logger = Logger.getLogger("oracle.spatial.ws.cache.CacheManager");
  Hashtable featureTypeTable = new Hashtable();
  Hashtable featureTypeTableMap = new Hashtable();
  Hashtable featuretableColumnIndex = new Hashtable();
  Hashtable featuretableContent = new Hashtable();



  /**
   * This returns null when there is no separator or it is the first character. Otherwise it
   * returns the text before the first separator.
   */
  public static String getNsUrlSegment(String fullName) {
    int i = fullName.indexOf(CacheConstants.NS_SEP);
    if (i == -1)
      return null;
    if (i == 0)
      return null;

    String ns = fullName.substring(0, i);
    if (ns.equals(WFSConstants.NULL))
      return WFSConstants.NULL;
    return ns;
  }

  /**
   * The namespace prefix up to the first separator and any "[...]" suffix are both dropped.
   */
  public String getNameSegment(String fullName) {
    int i = fullName.indexOf(CacheConstants.NS_SEP);
    int j = fullName.indexOf('[');
    if (j == -1) { // no bracket suffix
      if (i == -1)
        return fullName;
      return fullName.substring(i + CacheConstants.NS_SEP.length());
    } else {
      if (i == -1)
        return fullName.substring(0, j);
      return fullName.substring(i + CacheConstants.NS_SEP.length(), j);
    }
  }

  /**
   * A type name containing DOT, such as a schema-qualified name, counts as user defined.
   */
  boolean isUserDefinedType(String jdbcType) {
    if (jdbcType == null)
      return false;
    if (jdbcType.indexOf(CacheConstants.DOT) > -1)
      return true;
    return false;
  }

  @SuppressWarnings("deprecation")
public void bindInputParams(Connection conn, OraclePreparedStatement pstmt,
			ArrayList bindInputParams) throws SQLException {
		// nothing to bind when there are no parameters
		if (bindInputParams == null || bindInputParams.size() == 0)
			return;

		// JDBC parameters are 1-based, so list position i binds placeholder i + 1. The list order
		// must match the placeholder order in the criteria.
		for (int i = 0; i < bindInputParams.size(); i++) {
			CacheItem item = (CacheItem) (bindInputParams.get(i));

			if (item.getType() == Types.VARCHAR) {
				pstmt.setString(i + 1, item.strVal());
			} else if (item.getType() == Types.FLOAT) {
				pstmt.setFloat(i + 1, ((Float) item.getContent())
						.floatValue());

			} else if (item.getType() == Types.DOUBLE) {
				pstmt.setDouble(i + 1, ((Double) item.getContent())
						.doubleValue());

			} else if (item.getType() == Types.REAL) {
				// REAL content must be a BigDecimal, which matches what getCacheItem stores for
				// REAL.
				pstmt.setBigDecimal(i + 1, (BigDecimal) item.getContent());
			} else if (item.getType() == Types.INTEGER
					|| item.getType() == Types.NUMERIC) {

				// The content class is compared by exact name. An INTEGER or NUMERIC item holding
				// any class other than Integer, NUMBER or Double is not bound.
				if (item.getContent().getClass().getName().equals(
						"java.lang.Integer")) {
					pstmt.setInt(i + 1, ((Integer) item.getContent())
							.intValue());
				} else if (item.getContent().getClass().getName().equals(
						"oracle.sql.NUMBER")) {
					pstmt.setNUMBER(i + 1, (NUMBER) item.getContent());

				} else if (item.getContent().getClass().getName().equals(
						"java.lang.Double")) {
					pstmt.setDouble(i + 1, ((Double) item.getContent())
							.doubleValue());
				}

			} else if (item.getType() == CacheConstants.SPATIAL_TYPE) {
				// The geometry is converted to a database object through the descriptors of this
				// connection, fetched on each spatial parameter.
				Object[] oraData = JGeometry.getOracleDescriptors(conn);
				pstmt.setObject(i + 1, JGeometry.store((JGeometry) item
						.getContent(), conn, oraData));
			} else if (item.getType() == CacheConstants.XML_TYPE) {
				pstmt.setObject(i + 1, (XMLType) item.getContent());
			} else if (item.getType() == Types.TIMESTAMP
					|| item.getType() == Types.DATE
					|| item.getType() == OracleTypes.TIMESTAMPTZ
					|| item.getType() == OracleTypes.TIMESTAMPLTZ) {
				pstmt.setTimestamp(i + 1, (Timestamp) item.getContent());
			} else if (item.getType() == Types.ROWID) {
				pstmt.setROWID(i + 1, (ROWID) item.getContent());
			} else if (item.getType() == Types.ARRAY) {
				pstmt.setObject(i + 1, (ARRAY) item.getContent());
			}
		}
	}





  public void loadTable(String fid, String dsName, Connection conn)
      throws SQLException {
    loadTable(fid, dsName, conn, null, null);
  }

  @SuppressWarnings("unchecked")
public void loadTable(String fid, String dsName, Connection conn,
			String selectCriteria, ArrayList bindVarsCntrPar)
      throws SQLException {
    String origDsName = dsName;
    // The feature type key fid + NS_SEP + name maps to the "owner.table" name. The content and
    // column caches are keyed by that mapped name, while the feature type lookups keep using
    // origDsName.
    dsName = (String) (featureTypeTableMap.get(fid + CacheConstants.NS_SEP
        + dsName));

    String owner   = null;
    String table   = null;

    // The content table is created here, before the formatted branch below, because
    // loadTableFormatted only looks it up and needs it to exist already.
    Hashtable cacheTable = (Hashtable) (featuretableContent.get(dsName));
    if (cacheTable == null) {
      cacheTable = new Hashtable();
      featuretableContent.put(dsName, cacheTable);
    }

    // dsName must be "owner.table". Each pass consumes two tokens, so with more parts the last
    // pair wins.
    StringTokenizer st = new StringTokenizer(dsName, ".");
    String tmpStr = null;
    while (st.hasMoreTokens()) {
      // owner.table
      tmpStr = st.nextToken();
      owner = tmpStr;
      tmpStr = st.nextToken();
      table = tmpStr;
    }

    this.cacheTable(dsName);
    // The formatted path is taken only for a feature type that is not document based and has at
    // least one formatted key column.
    if (isDocBasedFeatureType(fid + CacheConstants.NS_SEP + origDsName) == false
        && getFeatureTypeFormattedKeyCols(fid + CacheConstants.NS_SEP
            + origDsName) != null
        && getFeatureTypeFormattedKeyCols(
            fid + CacheConstants.NS_SEP + origDsName).size() > 0) {
      loadTableFormatted(fid, origDsName, conn, selectCriteria,
          bindVarsCntrPar);
      return;
    }

    logger.finest(owner + " : " + table);
    logger.finest("select criteria: " + selectCriteria);
    if (bindVarsCntrPar != null)
      logger.finest("bindParams size: " + bindVarsCntrPar.size());

    OraclePreparedStatement pstmt = null;
    OracleResultSet rs = null;
    String orgCmd = null;
    try {
      // Owner and table are checked against ObjNameMaxLen before being concatenated, since
      // identifiers cannot be bound. selectCriteria goes in as text, and its values are bound
      // through bindVarsCntrPar.
      table = Util.checkSQLName(table, CacheConstants.ObjNameMaxLen);
      owner = Util.checkSQLName(owner, CacheConstants.ObjNameMaxLen);
      if (selectCriteria == null) {
        orgCmd = "select * from " + owner + "." + table;
        pstmt = (OraclePreparedStatement) (conn).prepareStatement(orgCmd);
        logger.finest("DB Command : " + orgCmd);
        logger.finest("before execute : " + orgCmd);
      } else {
        // The alias t is added only when there is a where clause, so the criteria can refer to t.
        orgCmd = "select * from " + owner + "." + table + " t"
            + " where " + selectCriteria;
        pstmt = (OraclePreparedStatement) (conn).prepareStatement(orgCmd);
        logger.finest("DB Command : " + orgCmd);
        WSProperties.logBindParams(logger, bindVarsCntrPar);
        this.bindInputParams(conn, pstmt, bindVarsCntrPar);
        logger.finest("before execute : " + orgCmd);
      }
      rs = (OracleResultSet) pstmt.executeQuery();
      logger.finest("after execute : select * from " + owner +
          "." + table);

      ResultSetMetaData rsmd = rs.getMetaData();
      ArrayList colTypes = new ArrayList();
      ArrayList colNames = new ArrayList();

      ArrayList pKeyCols = getPrimaryKeyCols(fid + CacheConstants.NS_SEP + origDsName);

      for (int k = 1; k <= rsmd.getColumnCount(); k++) {
        colTypes.add(new Integer(WFSUtil
            .convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(k))));
        colNames.add(rsmd.getColumnName(k));
      }

      // The column list is stored per mapped table name, and a later load of the same table
      // replaces it.
      featuretableColumnIndex.put(dsName, colNames);
      int i = 0;
      while (rs.next()) {
        Hashtable rowHash = new Hashtable();
        String keyValue = "";
        // for each column of the row
        for (int j = 0; j < colTypes.size(); j++) {
          CacheItem cell = null;
          int aType = ((Integer) colTypes.get(j)).intValue();
          String colName = (String) colNames.get(j);
          cell = getCacheItem(rs, j + 1, aType, findXMLTypeInfo(fid,
              origDsName, colName));
          // The row key joins the key column values in result-set column order, not in the
          // declared key order, with PK_SEPARATOR between them. For example, ID=7 and REGION=N
          // give "7", PK_SEPARATOR, "N". Matching is exact and case-sensitive against the metadata
          // column name.
          if (isPartOfPrimaryKey(colName, pKeyCols)) {
            // append to the key value
            if (keyValue.equals(""))
              keyValue = cell.strVal();
            else
              keyValue = keyValue + CacheConstants.PK_SEPARATOR + cell.strVal();
          }
          logger.finest(" colName : " + colName);
          if (cell != null && cell.getContent() != null)
            logger.finest(" cacheCellContent : "
                + cell.getContent().getClass().getName());
          rowHash.put(colName, cell);
        }
        logger.finest("P Key: " + keyValue);
        // A row whose key equals an earlier row's key replaces it. With no key columns every key
        // is "", so only the last row stays in the cache.
        cacheTable.put(keyValue, rowHash);
      }
    } finally {
      // The result set is closed before its statement. The statement is then cleared from the
      // server's statement cache using the same SQL text, which is still null if the failure came
      // before prepare.
      if (rs != null)
        rs.close();
      if (pstmt != null)
        pstmt.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, orgCmd, true);
    }
    logger.finest("----------------- load table successful-- ");
  }

  @SuppressWarnings("unchecked")
public void loadTableFormatted(String fid, String dsName, Connection conn,
			String selectCriteria, ArrayList bindVarsCntrPar)
      throws SQLException {
    String origDsName = dsName;
    dsName = (String) (featureTypeTableMap.get(fid + CacheConstants.NS_SEP
        + dsName));

    String owner   = null;
    String table   = null;

    // The table is not created here. loadTable must already have put an entry for dsName into
    // featuretableContent.
    Hashtable cacheTable = (Hashtable) (featuretableContent.get(dsName));

    StringTokenizer st = new StringTokenizer(dsName, ".");
    String tmpStr = null;
    while (st.hasMoreTokens()) {
      // owner.table
      tmpStr = st.nextToken();
      owner = tmpStr;
      tmpStr = st.nextToken();
      table = tmpStr;
    }

    logger.finest(owner + " : " + table);
    logger.finest("select criteria: " + selectCriteria);
    if (bindVarsCntrPar != null)
      logger.finest("bindParams size: " + bindVarsCntrPar.size());

    OraclePreparedStatement pstmt = null;
    OracleResultSet rs = null;
    String orgCmd = "";
    // The select list is the formatted key expression followed by every attribute column. Its
    // order fixes the column indexes used in the loop below.
    String otherKeys = getFormattedKeyCols(fid + CacheConstants.NS_SEP
        + origDsName);
    ArrayList cols = getAllColNames(fid + CacheConstants.NS_SEP + origDsName);
    for (int i = 0; i < cols.size(); i++)
      otherKeys = otherKeys + ", " + (String) cols.get(i);

    String orgCmd1 = null;
    try {
      table = Util.checkSQLName(table, CacheConstants.ObjNameMaxLen);
      owner = Util.checkSQLName(owner, CacheConstants.ObjNameMaxLen);
      if (selectCriteria == null) {
        orgCmd1 = "select " + otherKeys + "  from " + owner + "." + table;
        pstmt = (OraclePreparedStatement) (conn).prepareStatement(orgCmd1);
        logger.finest("DB Command : " + orgCmd1);
        logger.finest("before execute : " + orgCmd1);
      } else {
        orgCmd1 = "select " + otherKeys + " from " + owner + "." + table + " t"
            + " where " + selectCriteria;
        pstmt = (OraclePreparedStatement) (conn).prepareStatement(orgCmd1);
        logger.finest("DB Command : " + orgCmd1);
        WSProperties.logBindParams(logger, bindVarsCntrPar);
        this.bindInputParams(conn, pstmt, bindVarsCntrPar);
        logger.finest("before execute : " + orgCmd1);
      }
      rs = (OracleResultSet) pstmt.executeQuery();
      logger.finest("after execute : select " + otherKeys + "  from " + owner +
          "." + table);

      ResultSetMetaData rsmd = rs.getMetaData();
      ArrayList colTypes = new ArrayList();
      ArrayList colNames = new ArrayList();

      getPrimaryKeyCols(fid + CacheConstants.NS_SEP + origDsName);

      for (int k = 1; k <= rsmd.getColumnCount(); k++) {
        colTypes.add(new Integer(WFSUtil
            .convertColumnTypeToJDBCOracleTypes(rsmd.getColumnTypeName(k))));
        colNames.add(rsmd.getColumnName(k));
      }

      featuretableColumnIndex.put(dsName, colNames);
      int i = 0;
      while (rs.next()) {
        Hashtable rowHash = new Hashtable();
        String keyValue = "";
        // for each column of the row; the first one is the formatted key
        for (int j = 0; j < colTypes.size(); j++) {
          CacheItem cell = null;
          int aType = ((Integer) colTypes.get(j)).intValue();
          String colName = (String) colNames.get(j);
          // Column 1 is always the formatted key expression, because it leads the select list. It
          // becomes the row key and is kept out of rowHash.
          if (j == 0) {
            cell = getCacheItem(rs, j + 1, aType, null);
            keyValue = cell.strVal();
            // FID_STR is overwritten on every row, so after the loop it holds the key cell of the
            // last row read.
            cacheTable.put(CacheConstants.FID_STR, cell);
          } else {
            cell = getCacheItem(rs, j + 1, aType, findXMLTypeInfo(fid,
                origDsName, colName));
            rowHash.put(colName, cell);
          }
        }
        logger.finest("P Key: " + keyValue);
        cacheTable.put(keyValue, rowHash);
      }
    } finally {
      if (rs != null)
        rs.close();
      if (pstmt != null)
        pstmt.close();
      WFSUtil.clearPreparedCallableStatementsfromWLS(conn, orgCmd1, true);
    }
    logger.finest("----------------- load table successful-- ");
  }

  // find the attribute type and its namespace url for a column, if any
  public String[] findXMLTypeInfo(String fid, String dsName, String cName) {
    // first look in the tags
    String[] res = null;
    // There are three lookups, in order: tags, then attributes, then attributes of each tag, keyed
    // by the feature key, FIELD_SEP, the tag namespace, NS_SEP and the tag name. The first column
    // match wins, and matching ignores case. The result holds the type in [0] and its namespace
    // URL in [1], or null when nothing matches.
    ArrayList tagHolders = (ArrayList) (getFeatureTypeTags().get(fid
        + CacheConstants.NS_SEP + dsName));
    if (tagHolders != null) {

      for (int i = 0; i < tagHolders.size(); i++)
      {
        Hashtable atagHolder = (Hashtable) (tagHolders.get(i));
        String cname = (String) (atagHolder.get(CacheConstants.COLUMNNAME));
        if (cname.toUpperCase().equals(cName.toUpperCase())) {
          res = new String[2];
          res[0] = (String) (atagHolder.get(CacheConstants.ATTRTYPE));
          res[1] = (String) (atagHolder.get(CacheConstants.ATTRTYPENSURL));
          logger.finest("res[0]: " + res[0]);
          logger.finest("res[1]: " + res[1]);
          return res;
        }
      }
    }
    tagHolders = (ArrayList) (getFeatureTypeAttrs().get(fid
        + CacheConstants.NS_SEP + dsName));
    if (tagHolders != null) {
      for (int i = 0; i < tagHolders.size(); i++)
      {
        Hashtable atagHolder = (Hashtable) (tagHolders.get(i));
        String cname = (String) (atagHolder.get(CacheConstants.COLUMNNAME));
        if (cname.toUpperCase().equals(cName.toUpperCase())) {
          res = new String[2];
          res[0] = (String) (atagHolder.get(CacheConstants.ATTRTYPE));
          res[1] = (String) (atagHolder.get(CacheConstants.ATTRTYPENSURL));
          return res;
        }
      }
    }

    // now look for the tag attrs
    ArrayList tagAttrHolders = (ArrayList) (getFeatureTypeTags().get(fid
        + CacheConstants.NS_SEP + dsName));
    if (tagAttrHolders != null) {
      for (int i = 0; i < tagAttrHolders.size(); i++) {
        Hashtable atagHolder = (Hashtable) (tagAttrHolders.get(i));
        String plainName = (String) (atagHolder.get(CacheConstants.ATTRNAME));
        String ns = (String) (atagHolder.get(CacheConstants.ATTRNAMENSURL));
        tagHolders = (ArrayList) (getFeatureTypeTagAttrs().get(fid
            + CacheConstants.NS_SEP + dsName + CacheConstants.FIELD_SEP + ns +
            CacheConstants.NS_SEP + plainName));
        if (tagHolders != null) {
          for (int k = 0; k < tagHolders.size(); k++) {
            Hashtable atagHolder1 = (Hashtable) (tagHolders.get(k));
            String cname = (String) (atagHolder1
                .get(CacheConstants.COLUMNNAME));
            if (cname.toUpperCase().equals(cName.toUpperCase())) {
              res = new String[2];
              res[0] = (String) (atagHolder1.get(CacheConstants.ATTRTYPE));
              res[1] = (String) (atagHolder1.get(CacheConstants.ATTRTYPENSURL));
              return res;
            }
          }
        }
      }
    }
    return res;

  }

  /**
   * dsName here is the full feature type key (fid + NS_SEP + name), not the table name, and it
   * must have an entry in featureTypeTable. Tokens are trimmed, and each character of PK_SEPARATOR
   * acts as a delimiter, so empty tokens are dropped.
   */
  public ArrayList getPrimaryKeyCols(String dsName) {
    String table = (String) (featureTypeTableMap.get(dsName));

    String keyCols = (String) ((Hashtable) (featureTypeTable.get(dsName)))
        .get(CacheConstants.PRIMARY_KEY);
    StringTokenizer st = new StringTokenizer(keyCols, CacheConstants.PK_SEPARATOR);
    ArrayList res = new ArrayList();
    while (st.hasMoreTokens()) {
      String token = st.nextToken().trim();
      res.add(token);
    }
    return res;
  }

  public boolean isPartOfPrimaryKey(String colName, ArrayList pKeyCols) {
    for (int k = 0; k < pKeyCols.size(); k++)
      if (colName.equals((String) (pKeyCols.get(k))))
        return true;

    return false;
  }

  boolean isInArrayList(String UStr, ArrayList ulList) {

    for (int i = 0; i < ulList.size(); i++) {
      String aStr = (String) (ulList.get(i));
      if (UStr.equals(aStr))
        return true;
    }
    return false;
  }

  public CacheItem getCacheItem(OracleResultSet rs1, int colLoc, int aType,
                                String[] typeInfo) throws SQLException {
    return getCacheItem(rs1, colLoc, aType, typeInfo, null);
  }

  public CacheItem getCacheItem(OracleResultSet rs1, int colLoc, int aType,
                                String[] typeInfo, WFSRequest request) throws SQLException {
    // The type is set before reading, so a cell whose read fails or is skipped still carries its
    // column type, with content left unset.
    CacheItem cacheCell = new CacheItem(request);
    cacheCell.setType(aType);
    if (aType == CacheConstants.SPATIAL_TYPE) {
      try {
        // Read errors for geometry, STRUCT, ARRAY, BLOB and CLOB are logged and swallowed, and the
        // cell is still returned.
        cacheCell.setContent(JDBCUtil.getOracleSTRUCT(rs1, colLoc));
      } catch (Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();
      }

    } else if (aType == OracleTypes.INTEGER)
    {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Integer(rs1.getNUMBER(colLoc).intValue()));
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.BIGINT) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(rs1.getNUMBER(colLoc).bigIntegerValue());
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.FLOAT) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Float(rs1.getNUMBER(colLoc).floatValue()));
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.REAL) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(rs1.getNUMBER(colLoc).bigDecimalValue());
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.DOUBLE) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Double(rs1.getNUMBER(colLoc).doubleValue()));
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.NUMERIC      || aType == OracleTypes.NUMBER) {
      // the attribute type, if known, refines the numeric type
      if (typeInfo == null) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(new Integer(rs1.getNUMBER(colLoc).intValue()));
        else
          cacheCell.setContent(null);

      } else if (typeInfo[0].equals("integer")
          || typeInfo[0].equals("positiveInteger")
          || typeInfo[0].equals("negativeInteger")
          || typeInfo[0].equals("nonNegativeInteger")
          || typeInfo[0].equals("nonPositiveInteger")
          || typeInfo[0].equals("int")
          || typeInfo[0].equals("unsignedInt") ||
          // short, unsignedShort, byte and unsignedByte
          // are read as integers as well
          typeInfo[0].equals("short")
          || typeInfo[0].equals("unsignedShort")
          || typeInfo[0].equals("byte")
          || typeInfo[0].equals("unsignedByte")
          // boolean may be stored in database as an integer
          || typeInfo[0].equals("boolean")) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(new Integer(rs1.getNUMBER(colLoc).intValue()));
        else
          cacheCell.setContent(null);

      } else if (typeInfo[0].equals("decimal")) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(rs1.getNUMBER(colLoc).bigDecimalValue());
        else
          cacheCell.setContent(null);

      }

      else if (typeInfo[0].equals("float")) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(new Float(rs1.getNUMBER(colLoc).floatValue()));
        else
          cacheCell.setContent(null);

      }

      else if (typeInfo[0].equals("double")) {
        if (rs1.getNUMBER(colLoc) != null)
          cacheCell.setContent(new Double(rs1.getNUMBER(colLoc)
              .doubleValue()));
        else
          cacheCell.setContent(null);

      }

    } else if (aType == OracleTypes.DECIMAL) {
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(rs1.getNUMBER(colLoc).bigDecimalValue());
      else
        cacheCell.setContent(null);
    }

    else if (aType == OracleTypes.VARCHAR || aType == OracleTypes.CHAR) {
      if (rs1.getCHAR(colLoc) != null)
        cacheCell.setContent(rs1.getCHAR(colLoc).stringValue());
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.LONGVARCHAR) {
      if (rs1.getCHAR(colLoc) != null)
        cacheCell.setContent(rs1.getCHAR(colLoc).stringValue());
      else
        cacheCell.setContent(null);
    } else if (aType == OracleTypes.DATE) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    } else if (aType == OracleTypes.TIME) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    } else if (aType == OracleTypes.TIMESTAMP) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    } else if (aType == OracleTypes.TIMESTAMPLTZ) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    } else if (aType == OracleTypes.TIMESTAMPTZ) {
      cacheCell.setContent(rs1.getTimestamp(colLoc));

    }

    else if (aType == OracleTypes.LONGVARBINARY) {
      cacheCell.setContent(rs1.getBytes(colLoc));

    } else if (aType == OracleTypes.BINARY) {
      cacheCell.setContent(rs1.getBytes(colLoc));

    } else if (aType == OracleTypes.VARBINARY) {
      cacheCell.setContent(rs1.getBytes(colLoc));

    } else if (aType == OracleTypes.ROWID) {
      cacheCell.setContent(rs1.getROWID(colLoc));

    } else if (aType == OracleTypes.BLOB) {

      try {
        logger.finest("CacheManager.getCacheItem setContent(Blob)");
        cacheCell.setContent(rs1.getBlob(colLoc));
      } catch (java.lang.Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();
      }

    } else if (aType == OracleTypes.CLOB) {

      try {
        logger.finest("CacheManager.getCacheItem setContent(Clob)");
        cacheCell.setContent(rs1.getClob(colLoc));
      } catch (java.lang.Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();
      }

    }

    else if (aType == OracleTypes.BFILE) {
      cacheCell.setContent(rs1.getBFILE(colLoc));

    } else if (aType == OracleTypes.STRUCT) {
      try {
        cacheCell.setContent(JDBCUtil.getOracleSTRUCT(rs1, colLoc));
      } catch (Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();

      }
    } else if (aType == OracleTypes.ARRAY) {

      try {
        ARRAY array = null;
        array = JDBCUtil.safeCastARRAY(rs1, colLoc);
        cacheCell.setContent(array);
      } catch (Exception e) {
        logger.error("Exception: " + e.getMessage());
        e.printStackTrace();
      }

    } else if (aType == OracleTypes.OPAQUE || aType == CacheConstants.XML_TYPE) {
      // it may be XMLType
      cacheCell.setType(CacheConstants.XML_TYPE );
      if (rs1.getOPAQUE(colLoc) != null
          && rs1.getOPAQUE(colLoc).getDescriptor().descType().indexOf("XMLTYPE") > -1) {
        XMLType xml = null;
        xml = XMLType.createXML(rs1.getOPAQUE(colLoc));
        cacheCell.setContent(xml);
      }

    } else if (aType == OracleTypes.RAW) {

      cacheCell.setContent(rs1.getRAW(colLoc));
    } else if (aType == OracleTypes.REF) {

      cacheCell.setContent(rs1.getREF(colLoc));
    } else if (aType == OracleTypes.BINARY_FLOAT) {

      // Unlike the other numeric branches, a null value here does not call setContent.
      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Float(rs1.getNUMBER(colLoc).floatValue()));
    } else if (aType == OracleTypes.BINARY_DOUBLE) {

      if (rs1.getNUMBER(colLoc) != null)
        cacheCell.setContent(new Double(rs1.getNUMBER(colLoc).doubleValue()));
    }

    return cacheCell;

  }

}
