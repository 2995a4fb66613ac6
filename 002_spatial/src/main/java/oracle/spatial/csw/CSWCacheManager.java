/*
 * Caches catalog metadata from the MDSYS CSW dictionary tables, and the records of each record
 * type's data table, in nested Hashtables keyed by the record type namespace joined to its name
 * with CacheConstants.NS_SEP. The load methods fill typeInfo, rtIdrtNameMap, rtXSDHt, domainInfo,
 * the view-map tables and the capabilities template. loadCSWTypeInfo must run first: it ends by
 * calling loadSDOMetadata, which attaches SRIDs to per-type tables that already exist, and
 * loadTable, loadCSWDomainInfo and getRType all read what it stored. Counting reader/writer locks
 * guard the metadata globally and each record type's data separately. computeCSWCapabilities fills
 * a stored capabilities template with the cached type names and service URLs.
 */
package oracle.spatial.csw;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.sql.CHAR;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.ROWID;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for maintaining metadata information regarding
 * record types and associated data from $ tables. This class also provides
 * locks to read and write threads when dealing with metadata and data
 * associated with each record type. Cache manager is also responsible for
 * filling the data cache (records cache). This class is not intended for
 * initialization of CSW and only stores metadata storage tables information in
 * hashtables.
 */
public class CSWCacheManager {

  /**
   * Set through setCacheLoaded, which replaces the Boolean object rather than changing it;
   * IsCacheLoaded unwraps it.
   */
  Boolean isCacheLoaded = new Boolean(false);

  /**
   * When false, print does nothing, so the many print calls in the load methods produce no output
   * on standard out.
   */
  Boolean debug = new Boolean( false );//default is false

  /**
   * Shared by all instances; the load methods log each SQL statement, and some bind values, at the
   * finest level.
   */
  static Logger logger =
    Logger.getLogger("oracle.spatial.csw.CSWCacheManager");

  // Two locks used for system level locking ie. writing to $ tables
  RecordTypeLock readMDLock = new RecordTypeLock();

  /**
   * readMDLock only protects readerMDCount. writeMDLock is held by a writer for a whole metadata
   * load, and by the group of active readers from the first reader's entry until the last reader
   * leaves, so readers and writers exclude each other.
   */
  RecordTypeLock writeMDLock = new RecordTypeLock();

  // keep track of number of readers
  int readerMDCount = 0;

  // record type key -> lock, used in data reading and writing.
  Hashtable readLocks = new Hashtable();

  /**
   * Key to an Integer count of readers inside that record type's data; initDataLocks starts it at
   * 0, and readerDataLock unboxes it, so the key must have been registered first.
   */
  Hashtable readLocksCount = new Hashtable();

  /**
   * Per record type lock taken by writers, and by the first of a group of data readers until the
   * last one leaves.
   */
  Hashtable writeLocks = new Hashtable();

  /*********
   * This hashtable is used to store all metadata information regarding record
   * types described in $ tables. It has two levels. In the first level the
   * record type namespace and name is the key and in the 2nd level there are
   * Hashtables which contain information on each record type, e.g.:
   * 
   * a) RECORDTYPEID b) RECORDTYPENAME c) RECORDTYPENSURL d) DESCRIBERECORDTYPE
   * e) DATAPOINTER f) IDPATHS g) SPATIALCOLS h) LASTRECORDTYPEUPDATETS i)
   * TSPATHS j) BRIEFXSLPATTERN k) SUMMARYXSLPATTERN l) DCMIXSLPATTERN m)
   * IDEXTRACTORTYPE n) SRSPATHS o) SRSNS p) SRSNSALIAS q) RTXSDREF
   * **************************
   */

  Hashtable typeInfo = new Hashtable();

  // DATA POINTER -> (RECORD ID -> RECORD DOCUMENT)
  Hashtable recordInfo = new Hashtable();

  // DATA POINTER -> (RECORD ID -> RECORD TYPE)
  Hashtable recordTypeInfo = new Hashtable();

  // KEY 1 : RECORD TYPE NAMESPACE AND NAME
  // KEY 2 : PARAMETER
  // VALUE : pValue list
  Hashtable domainInfo = new Hashtable();

  // RECORD TYPE NS.NAME -> MAP INFO DOCUMENT
  Hashtable recordTypeMap = new Hashtable();

  // RECORD TYPE NS.NAME -> TARGET RECORD TYPE NAME
  Hashtable recordTypeNameMap = new Hashtable();

  // RECORD TYPE NS.NAME -> MAP TYPE
  Hashtable mapTypeNameMap = new Hashtable();

  // only one capability template information will be loaded from $ tables
  XMLDocument capabilitiesInfo = null;

  /**
   * Timestamp read with the template; computeCSWCapabilities compares it with the stored timestamp
   * to decide whether the cached template is out of date.
   */
  Timestamp capabilitiesUpdateTS = null;

  // map between rtid and record type namespace and name
  Hashtable rtIdrtNameMap = new Hashtable();

  Hashtable lastRecTypeUpdateTS = new Hashtable();

  Hashtable lastRecInstUpdateTS = new Hashtable();

  /**
   * Returns the live table, not a copy, so changes made by the caller are seen by this manager.
   */
  public Hashtable getLastRecTypeUpdateTS() {
    return this.lastRecTypeUpdateTS;
  }

  public Hashtable getLastRecInstUpdateTS() {
    return this.lastRecInstUpdateTS;
  }

  Hashtable lastDomainUpdateTS = new Hashtable();

  public Hashtable getLastDomainUpdateTS() {
    return this.lastDomainUpdateTS;
  }

  // rtXSDRefId -> rtXSD document
  Hashtable rtXSDHt = new Hashtable();

  /**
   * Replaces the whole table reference; the load methods read it back through getTypeInfo and add
   * to whatever table is set at that moment.
   */
  public void setTypeInfo(Hashtable paraHt) {
    this.typeInfo = paraHt;
  }

  /**
   * Returns the live table that the load methods add to; callers that iterate it while a load runs
   * see the Hashtable's fail-fast enumeration rules.
   */
  public Hashtable getTypeInfo() {
    return this.typeInfo;
  }

  public void setRecordInfo(Hashtable recordInfo) {
    this.recordInfo = recordInfo;
  }

  public Hashtable getRecordInfo() {
    return this.recordInfo;
  }

  public void setRecordTypeInfo(Hashtable recordTypeInfo) {
    this.recordTypeInfo = recordTypeInfo;
  }

  public Hashtable getRecordTypeInfo() {
    return this.recordTypeInfo;
  }

  public void setDomainInfo(Hashtable paraHt) {
    this.domainInfo = paraHt;
  }

  public Hashtable getDomainInfo() {
    return this.domainInfo;
  }

  public void setRecordTypeMap(Hashtable paraHt) {
    this.recordTypeMap = paraHt;
  }

  public Hashtable getRecordTypeMap() {
    return recordTypeMap;
  }

  public void setRecordTypeNameMap(Hashtable paraHt) {
    this.recordTypeNameMap = paraHt;
  }

  public Hashtable getRecordTypeNameMap() {
    return this.recordTypeNameMap;
  }

  public void setMapTypeNameMap(Hashtable paraHt) {
    this.mapTypeNameMap = paraHt;
  }

  public Hashtable getMapTypeNameMap() {
    return this.mapTypeNameMap;
  }

  public void setCapabilitiesInfo(XMLDocument paraXMLDoc) {
    this.capabilitiesInfo = paraXMLDoc;
  }

  public XMLDocument getCapabilitiesInfo() {
    return this.capabilitiesInfo;
  }

  public void setRtIdRtNameMap(Hashtable paraHt) {
    this.rtIdrtNameMap = paraHt;
  }

  public Hashtable getRtIdRtNameMap() {
    return this.rtIdrtNameMap;
  }

  public void setCapabilitiesUpdateTS(Timestamp tsVal) {
    this.capabilitiesUpdateTS = tsVal;
  }

  public Timestamp getCapabilitiesUpdateTS() {
    return this.capabilitiesUpdateTS;
  }

  /**
   * Like the other per-type getters below, this looks up the type's table first, so an rtName that
   * loadCSWTypeInfo has not stored makes the second get throw NullPointerException.
   */
  public String getrtXSDRef(String rtName) {
    return (String) (((Hashtable) typeInfo.get(rtName)).get(CSWConstants.RTXSDREF));
  }

  public String getRecordTableName(String rtName) {
    return (String) (((Hashtable) typeInfo.get(rtName)).get(CSWConstants.DATAPOINTER));
  }

  /**
   * rtXSDHt is keyed by the rtXSDRefId read from CSW_rtXSDInfo$, so the argument must be such an
   * id, for example the value returned by getrtXSDRef for a type.
   */
  public Document getrtRefXSD(String rtName) {
    return (Document) (this.rtXSDHt.get(rtName));
  }

  /**
   * Builds the timestamp column list from a copy of the cached TSCOLS list plus the names from
   * colInfo whose type passes CSWProcessor.isTypeTs. colInfo holds two parallel lists: index 0 the
   * column names, index 1 String arrays whose first element is the type name. Names [A, B] with
   * types {T1} and {T2} append only the names whose type the check accepts.
   */
  public ArrayList getRecordTypeTsInfo(String rtName, ArrayList colInfo) {
    ArrayList tsCols =
      CSWProcessor.copyList((ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.TSCOLS));
    ArrayList colNames = (ArrayList) (colInfo).get(0);

    ArrayList colTypes = (ArrayList) colInfo.get(1);

    // With no names, only the cached list is returned; getTSColType relies on this by passing two
    // null entries.
    if (colNames == null)
      return tsCols;
    for (int i = 0; i < colNames.size(); i++) {
      if (CSWProcessor.isTypeTs(((String[]) (String[]) colTypes.get(i))[0])) {
        // The copied list can be null, so it is created only when the first matching column is
        // found.
        if (tsCols == null)
          tsCols = new ArrayList();
        tsCols.add((String) colNames.get(i));
      }
    }
    return tsCols;
  }

  public String getRecordTypeSRSNS(String rtName) {
    return (String) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.SRSNS);
  }

  /**
   * Each entry is the token list of one spatial path split on CSWConstants.SPATIALCOLSEP, at the
   * same index as the raw string in the ORIGSPATIALCOLS list.
   */
  public ArrayList getRecordTypeSpatialColInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.SPATIALCOLS);
  }

  /**
   * Index n holds the SRID of column SPATIALCOL<n> as filled by loadSDOMetadata; indexes with no
   * metadata row hold null.
   */
  public ArrayList getRecordTypeSpatialColSRIDList(String rtName) {
    return (ArrayList) (((Hashtable) typeInfo.get(rtName)).get(CacheConstants.SPATIALCOLSRIDLIST));
  }

  /**
   * Index k holds the SRID for the collection table whose name ends in _CL<k+1>$, as parsed by
   * isArrEntry.
   */
  public ArrayList getRecordTypeSpatialArrColSRIDList(String rtName) {
    return (ArrayList) (((Hashtable) typeInfo.get(rtName)).get(CacheConstants.SPATIALARRCOLSRIDLIST));
  }

  public ArrayList getRecordTypeOrigSpatialColList(String rtName) {
    return (ArrayList) (((Hashtable) typeInfo.get(rtName)).get(CacheConstants.ORIGSPATIALCOLS));
  }

  /**
   * One inner list per spatial path of SRS namespace prefixes, or null where the stored nested
   * array was null, so the indexes line up with the spatial paths.
   */
  public ArrayList getRecordTypeSpatialSrsInfo(String rtName) {
    return (ArrayList) (((Hashtable) typeInfo.get(rtName)).get(CacheConstants.SPATIALSRSINFO));
  }

  public ArrayList getRecordTypeSpatialArrSrsInfo(String rtName) {
    return (ArrayList) (((Hashtable) typeInfo.get(rtName)).get(CacheConstants.SPATIALARRSRSINFO));
  }

  /**
   * Paths built by expandPath from prefix and namespace pairs, or the single stored string kept as
   * it is for one-element arrays.
   */
  public ArrayList getRecordTypeIdPathList(String rtName) {
    return (ArrayList) (((Hashtable) typeInfo.get(rtName)).get(CSWConstants.IDPATHS));
  }

  /**
   * Will return same values as from $ tables, without expanding it
   */
  public String getRecordTypeIdExtractorType(String rtName) {
    return (String) (((Hashtable) typeInfo.get(rtName)).get(CSWConstants.IDEXTRACTORTYPE));
  }

  /**
   * The time and g* lists below are always put together by putTsCols whenever the type has
   * tsPaths, so each is a list, possibly empty, in that case and null otherwise.
   */
  public ArrayList getRecordTypeTimeInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.TIMECOLS);
  }

  public ArrayList getRecordTypeDurationInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.DURATIONCOLS);
  }

  public ArrayList getRecordTypeGYearMonthInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.GYMCOLS);
  }

  public ArrayList getRecordTypeGMonthDayInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.GMDCOLS);
  }

  public ArrayList getRecordTypeGYearInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.GYCOLS);
  }

  public ArrayList getRecordTypeGMonthInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.GMCOLS);
  }

  public ArrayList getRecordTypeGDayInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.GDCOLS);
  }

  /**
   * The stored flag is compared after upper-casing, so "y" and "Y" give true, while "N", any other
   * text or a missing value give false.
   */
  public boolean getRecordTypeIsIndexCreated(String rtName) {
    Hashtable rtHt = (Hashtable) (this.typeInfo.get(rtName));

    if (rtHt.get(CacheConstants.IDXCREATED) != null) {
      if (((String) rtHt.get(CacheConstants.IDXCREATED)).toUpperCase().equals("Y")) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Unlike the other getters, an unknown type or a missing id returns -1 instead of throwing.
   */
  public int getRecordTypeId(String rtName) {
    if (typeInfo.get(rtName) == null) {
      return -1;
    } else {
      if (((Hashtable) typeInfo.get(rtName)).get(CSWConstants.RECORDTYPEID) == null) {
        return -1;
      } else {
        return ((Integer) ((Hashtable) typeInfo.get(rtName)).get(CSWConstants.RECORDTYPEID)).intValue();
      }
    }
  }

  /**
   * Same merge as getRecordTypeTsInfo: a copy of the cached NUMCOLS list plus every colInfo name
   * whose type passes CSWProcessor.isTypeNumber.
   */
  public ArrayList getRecordTypeNumInfo(String rtName, ArrayList colInfo) {
    ArrayList numCols =
      CSWProcessor.copyList((ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.NUMCOLS));
    ArrayList colNames = (ArrayList) colInfo.get(0);

    ArrayList colTypes = (ArrayList) colInfo.get(1);

    if (colNames == null)
      return numCols;

    for (int i = 0; i < colNames.size(); i++) {
      if (CSWProcessor.isTypeNumber(((String[]) (String[]) colTypes.get(i))[0])) {
        if (numCols == null)
          numCols = new ArrayList();
        numCols.add((String) colNames.get(i));
      }
    }
    return numCols;
  }

  /**
   * Merges a copy of the cached TSTZCOLS list, which holds the dateTime paths from putTsCols, with
   * the colInfo names whose type passes isTypeTsTz.
   */
  public ArrayList getRecordTypeTsTzInfo(String rtName, ArrayList colInfo) {
    ArrayList tsTzCols =
      CSWProcessor.copyList((ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.TSTZCOLS));
    ArrayList colNames = (ArrayList) colInfo.get(0);

    ArrayList colTypes = (ArrayList) colInfo.get(1);

    if (colNames == null)
      return tsTzCols;

    for (int i = 0; i < colNames.size(); i++) {
      if (CSWProcessor.isTypeTsTz(((String[]) (String[]) colTypes.get(i))[0])) {
        if (tsTzCols == null)
          tsTzCols = new ArrayList();
        tsTzCols.add((String) colNames.get(i));
      }
    }
    return tsTzCols;
  }

  /**
   * Merges a copy of the cached DATECOLS list, the "date" paths from putTsCols, with the colInfo
   * names whose type passes isTypeDate.
   */
  public ArrayList getRecordTypeDateInfo(String rtName, ArrayList colInfo) {
    ArrayList dateCols =
      CSWProcessor.copyList((ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.DATECOLS));
    ArrayList colNames = (ArrayList) colInfo.get(0);

    ArrayList colTypes = (ArrayList) colInfo.get(1);

    if (colNames == null)
      return dateCols;

    for (int i = 0; i < colNames.size(); i++) {
      if (CSWProcessor.isTypeDate(((String[]) (String[]) colTypes.get(i))[0])) {
        if (dateCols == null)
          dateCols = new ArrayList();
        dateCols.add((String) colNames.get(i));
      }
    }
    return dateCols;
  }

  /**
   * Plain index path strings from the IDXPATHS array.
   */
  public ArrayList getRecordTypeIndexInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.INDEXCOLS);
  }

  /**
   * Each entry is a String[3] of column name, type and option, where type and option may be null.
   */
  public ArrayList getRecordTypeIndexTypeInfo(String rtName) {
    return (ArrayList) ((Hashtable) typeInfo.get(rtName)).get(CacheConstants.INDEXCOLTYPES);
  }

  /**
   * Classifies a property path by expanding it with CSWProcessor.expandNSPath and testing it
   * against the type's cached temporal lists in a fixed order: timestamp, time, duration,
   * gYearMonth, gMonthDay, gYear, gMonth, gDay. The first list that contains it decides the
   * CacheConstants code returned, and -1 means it is in none. rtNS is used as the full typeInfo
   * key.
   */
  public int getTSColType(
    String colPath,
    String writersWSName,
    String rtNS,
    String reqWSName,
    ArrayList alSchemaInfo_out,
    Node gfNode,
    Hashtable xpfInfo) {
    // Two null entries make getRecordTypeTsInfo skip its column loop, so only the cached timestamp
    // columns are tested.
    ArrayList colInfo = new ArrayList();
    colInfo.add(null);
    colInfo.add(null);
    ArrayList tsCols = getRecordTypeTsInfo(rtNS, colInfo);
    String nsPath = colPath;
    if (isIn(
      tsCols,
      CSWProcessor.expandNSPath(nsPath, "", alSchemaInfo_out, xpfInfo, gfNode))) {
      return CacheConstants.TIMESTAMP;
    } else if (
      isIn(
        getRecordTypeTimeInfo(rtNS),
        CSWProcessor.expandNSPath(nsPath, "", alSchemaInfo_out, xpfInfo, gfNode))) {
      return CacheConstants.TIME;
    } else if (
      isIn(
        getRecordTypeDurationInfo(rtNS),
        CSWProcessor.expandNSPath(nsPath, "", alSchemaInfo_out, xpfInfo, gfNode))) {
      return CacheConstants.DURATION;
    } else if (
      isIn(
        getRecordTypeGYearMonthInfo(rtNS),
        CSWProcessor.expandNSPath(nsPath, "", alSchemaInfo_out, xpfInfo, gfNode))) {
      return CacheConstants.GYEARMONTH;
    } else if (
      isIn(
        getRecordTypeGMonthDayInfo(rtNS),
        CSWProcessor.expandNSPath(nsPath, "", alSchemaInfo_out, xpfInfo, gfNode))) {
      return CacheConstants.GMONTHDAY;
    } else if (
      isIn(
        getRecordTypeGYearInfo(rtNS),
        CSWProcessor.expandNSPath(nsPath, "", alSchemaInfo_out, xpfInfo, gfNode))) {
      return CacheConstants.GYEAR;
    } else if (
      isIn(
        getRecordTypeGMonthInfo(rtNS),
        CSWProcessor.expandNSPath(nsPath, "", alSchemaInfo_out, xpfInfo, gfNode))) {
      return CacheConstants.GMONTH;
    } else if (
      isIn(
        getRecordTypeGDayInfo(rtNS),
        CSWProcessor.expandNSPath(nsPath, "", alSchemaInfo_out, xpfInfo, gfNode))) {
      return CacheConstants.GDAY;
    }
    return -1;
  }

  /**
   * Linear equals test; a null list gives false, and every element must be a non-null String.
   */
  boolean isIn(ArrayList tsCols, String colPath) {
    if (tsCols != null)
      for (int i = 0; i < tsCols.size(); i++) {
        if (((String) tsCols.get(i)).equals(colPath)) {
          return true;
        }
      }
    return false;
  }

  /**
   * Loads every row of the type's data table, since a null where clause selects the whole table.
   */
  public void loadTable(String rtNS, String rtName, Connection conn) throws SQLException {
    loadTable(rtNS, rtName, conn, null, null);
   
  }

  /**
   * Finds the type's DATAPOINTER, queries its table and stores each record's XML document by
   * recordId in recordInfo, and its type string in recordTypeInfo, both keyed by that data
   * pointer. Rows are merged into existing maps: earlier entries are not cleared and a repeated
   * recordId replaces the older document. The where clause is appended as given, and its
   * placeholders are filled from binds by position.
   */
  public void loadTable(
    String rtNS,
    String rtName,
    Connection conn,
    String strWhereClause,
    ArrayList binds) throws SQLException {
    print("rtNamespaceUrl : " + rtNS);
    print("rtName: " + rtName);
    // The typeInfo key is rtNS + NS_SEP + rtName; a type not loaded by loadCSWTypeInfo makes this
    // throw NullPointerException.
    String dp =
      (String) ((Hashtable) typeInfo.get(rtNS + CacheConstants.NS_SEP + rtName)).get(
        CSWConstants.DATAPOINTER);

    String owner = null;

    String table_name = null;
    String sql = null;
    Hashtable recordsHt = (Hashtable) this.recordInfo.get(dp);
    Hashtable recordTypeHt = (Hashtable) this.recordTypeInfo.get(dp);

    // The two maps are created and registered together, so an existing records map is assumed to
    // have its type map as well.
    if (recordsHt == null) {
      recordsHt = new Hashtable();

      recordTypeHt = new Hashtable();

      this.recordInfo.put(dp, recordsHt);
      this.recordTypeInfo.put(dp, recordTypeHt);
    }

    // Tokens are read two per pass, so "OWNER.TABLE" gives owner OWNER and table TABLE. Four parts
    // "A.B.C.D" keep the last pair C and D, while an odd count, including a name with no dot,
    // makes the second nextToken throw NoSuchElementException.
    StringTokenizer st = new StringTokenizer(dp, ".");
    while (st.hasMoreTokens()) {
      owner = st.nextToken();
      table_name = st.nextToken();
    }

    OraclePreparedStatement ps = null;
    OracleResultSet rs = null;
    
    try {
      // Identifiers cannot be bind variables and are concatenated into the statement, so both pass
      // through Util.checkSQLName with the object-name length limit first.
      String escTableName = Util.checkSQLName(table_name, CacheConstants.ObjNameMaxLen);
      String escOwner = Util.checkSQLName(owner, CacheConstants.ObjNameMaxLen);
      // A null or blank clause reads the whole table, and binds are not applied in that case.
      if (strWhereClause == null || strWhereClause.trim().equals(""))
      {//load all
      sql =
        "select dataCol, type, recordId from "
          + escOwner
          + "."
          + escTableName
          + "";
      ps = (OraclePreparedStatement)conn.prepareStatement(sql);
      logger.finest("DB Command: " + sql);
      }
      else{
        //load some
        sql =
          "select t.dataCol, t.type,  t.recordId from "
          + escOwner+ "."+ escTableName+ " t where "+strWhereClause;
        // The caller's clause must use the alias t, and its ? markers are filled in order from
        // binds.
        ps = (OraclePreparedStatement)conn.prepareStatement(sql);
        logger.finest("DB Command: " + sql);
        // populate place holders in the query
        bindInputParams(conn, ps, binds);
       
      }
      WSProperties.logBindParams(logger, binds);
      rs = (OracleResultSet)ps.executeQuery(); 
      
      // Column 1 is an XMLType turned into a DOM document; a null type column leaves that record
      // out of recordTypeHt but still stores its document.
      while (rs.next()) {
        XMLType xmlType = XMLType.createXML(rs.getOPAQUE(1));
        String rType = rs.getString(2);
        String recId = rs.getString(3);
        recordsHt.put(recId, (XMLDocument) xmlType.getDocument());
        if (rType != null)
          recordTypeHt.put(recId, rType);
      } // while
    } // try
    finally {
      // Closes the result set, then the statement, then clears the statement by its SQL text; sql
      // is still null if checkSQLName threw.
      if(rs!=null)
        rs.close();
        if(ps!=null)
          ps.close();
       oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }
  }

  /**
   * Binds params[i] to placeholder i + 1 according to the CacheItem's JDBC type code or
   * CacheConstants code. A null or empty list binds nothing. Within INTEGER or NUMERIC the content
   * class is matched by exact name: Integer, oracle.sql.NUMBER or Double, and any other class is
   * not bound. Type codes that match no branch are also not bound.
   */
  public static void bindInputParams(Connection connection, OraclePreparedStatement ps, ArrayList params) throws SQLException{
    if (params == null || params.size()==0)
      return;

    for (int i = 0; i < params.size(); i++) {
      CacheItem item = (CacheItem) params.get(i);
      if (item.getType() == Types.VARCHAR) { //char

        ps.setString(i + 1, item.strVal());
      } else if (item.getType() == Types.FLOAT) {
        ps.setFloat(i + 1, ((Float) (item.getContent())).floatValue());
      } else if (item.getType() == Types.DOUBLE) {
        ps.setDouble(i + 1, ((Double) (item.getContent())).doubleValue()); //
      } else if (item.getType() == Types.REAL) {
        // REAL items must carry a BigDecimal; any other content class throws ClassCastException
        // here.
        ps.setBigDecimal(i + 1, (BigDecimal) (item.getContent())); //

      } else if (
        item.getType() == Types.INTEGER || item.getType() == Types.NUMERIC) { //Numbers
        if (item.getContent().getClass().getName().equals("java.lang.Integer")) {
          ps.setInt(i + 1, ((Integer) (item.getContent())).intValue());
        } else if (
          item.getContent().getClass().getName().equals("oracle.sql.NUMBER")) {
          ps.setNUMBER(i + 1, ((NUMBER) (item.getContent())));
        } else if (
          item.getContent().getClass().getName().equals("java.lang.Double")) {
          ps.setDouble(i + 1, ((Double) (item.getContent())).doubleValue());
        }
      } else if (item.getType() == CacheConstants.SPATIAL_TYPE) {
        // The JGeometry is converted to a database geometry object through the connection before
        // binding.
        ps.setObject(i + 1, JGeometry.store((JGeometry) item.getContent(), connection));
      } else if (item.getType() == CacheConstants.XML_TYPE) {
        // XML items are bound with setObject as they are, so the content must already be an object
        // the driver accepts.
        ps.setObject(i + 1, item.getContent());
      }else if (item.getType() ==  Types.ROWID) {
        ps.setROWID(i + 1, (ROWID) (item.getContent()));
      }
    }
  }

  /**
   * readMDLock makes the count change and the first-reader check one step. Only the reader that
   * moves the count from 0 to 1 takes writeMDLock, so later readers enter without waiting while a
   * writer blocks until the count returns to 0 in readerMDUnLock.
   */
  public void readerMDLock() {
    // multiple readers
    readMDLock.lock();
    readerMDCount++;
    if (readerMDCount == 1)
      writeMDLock.lock();
    readMDLock.releaseLock();
  }

  /**
   * Must pair with readerMDLock; the reader that brings the count to 0 releases writeMDLock and
   * lets a waiting writer in.
   */
  public void readerMDUnLock() {
    readMDLock.lock();
    readerMDCount--;
    if (readerMDCount == 0) {
      writeMDLock.releaseLock();
    }
    readMDLock.releaseLock();
  }

  /**
   * A single exclusive lock shared with the reader group, so a writer waits for all metadata
   * readers and for any other writer.
   */
  public void writerMDLock() {
    writeMDLock.lock();
  }

  public void writerMDUnLock() {
    writeMDLock.releaseLock();
  }

  /**
   * Same counting scheme as readerMDLock, applied per record type key. A key never passed to
   * initDataLocks has no read lock, so the call does nothing and no data locking takes place.
   */
  public void readerDataLock(String rdId) {
    RecordTypeLock rtLock = (RecordTypeLock) readLocks.get(rdId);
    if (rtLock != null) {
      rtLock.lock();
      int nr = ((Integer) readLocksCount.get(rdId)).intValue();
      nr++;
      readLocksCount.put(rdId, new Integer(nr));
      if (nr == 1) {
        ((RecordTypeLock) writeLocks.get(rdId)).lock();
      }
      rtLock.releaseLock();
    }
  }

  public void readerDataUnLock(String rdId) {
    RecordTypeLock rtLock = (RecordTypeLock) readLocks.get(rdId);
    if (rtLock != null) {
      rtLock.lock();
      int nr = ((Integer) readLocksCount.get(rdId)).intValue();
      nr--;
      readLocksCount.put(rdId, new Integer(nr));
      if (nr == 0) {
        ((RecordTypeLock) writeLocks.get(rdId)).releaseLock();
      }
      rtLock.releaseLock();
    }
  }

  /**
   * Like the reader methods, an unregistered key is ignored.
   */
  public void writerDataLock(String rdId) {
    RecordTypeLock rtLock = (RecordTypeLock) writeLocks.get(rdId);
    if (rtLock != null) {
      rtLock.lock();
    }
  }

  public void writerDataUnLock(String rdId) {
    RecordTypeLock rtLock = (RecordTypeLock) writeLocks.get(rdId);
    if (rtLock != null) {
      rtLock.releaseLock();
    }
  }

  /**
   * Registers the read lock, write lock and zero reader count for one fixed key, a built-in
   * namespace joined with "ROADS"; synchronized so the three puts are not interleaved with another
   * registration.
   */
  public synchronized void initDataLocks() {
    readLocks.put(
      "http://www.myserver.com/myns" + CacheConstants.NS_SEP + "ROADS",
      new RecordTypeLock());
    writeLocks.put(
      "http://www.myserver.com/myns" + CacheConstants.NS_SEP + "ROADS",
      new RecordTypeLock());
    readLocksCount.put(
      "http://www.myserver.com/myns" + CacheConstants.NS_SEP + "ROADS",
      new Integer(0));
  }

  /**
   * Replaces any existing triple for rdId and resets its count to 0, so it should run before any
   * reader or writer uses the key; re-registering while locks are held discards the lock objects
   * those threads hold.
   */
  public synchronized void initDataLocks(String rdId) {
    readLocks.put(rdId, new RecordTypeLock());
    writeLocks.put(rdId, new RecordTypeLock());
    readLocksCount.put(rdId, new Integer(0));
  }

  public void setCacheLoaded(boolean paraCacheLoaded) {
    this.isCacheLoaded = new Boolean(paraCacheLoaded);
  }

  public boolean IsCacheLoaded() {
    return this.isCacheLoaded.booleanValue();
  }

  /**
   * Turns a prefixed path into the cache's namespace-qualified form using the namespace
   * declarations in nsString. With nsString xmlns:a="urn:x" and inPath a:R/a:Id the result is
   * urn:x NS_SEP R, then SPATIALPATHELEMSEP, then urn:x NS_SEP Id. A path segment without ':'
   * makes substring throw StringIndexOutOfBoundsException.
   */
  public String expandPath(String inPath, String nsString) {

    // Declarations are split on single spaces, so a quoted namespace value containing a space is
    // broken into separate tokens.
    StringTokenizer st = new StringTokenizer(nsString, " ");
    Hashtable nsHt = new Hashtable();
    while (st.hasMoreTokens()) {
      String tempNS = st.nextToken();
      // The key drops the first six characters before '=' (the "xmlns:" part) and the value skips
      // '=' and the opening quote and drops the closing quote; xmlns:a="urn:x" gives a -> urn:x.
      nsHt.put(
        tempNS.substring(0, tempNS.indexOf("=")).substring(6),
        tempNS.substring(tempNS.indexOf("=") + 2, tempNS.length() - 1));
    }

    StringTokenizer stpath = new StringTokenizer(inPath, "/");

    String orgPath = "";
    String nsToken = "";
    String elemToken = "";
    boolean firstTime = true;
    while (stpath.hasMoreTokens()) {
      String tempNSNamePair = stpath.nextToken();
      nsToken = tempNSNamePair.substring(0, tempNSNamePair.indexOf(":"));
      elemToken = tempNSNamePair.substring(tempNSNamePair.indexOf(":") + 1);
      String tempNS = (String) (nsHt.get(nsToken));
      // A prefix missing from nsString yields a null namespace, which string concatenation writes
      // as the text "null".
      String elemName = tempNS + CacheConstants.NS_SEP + elemToken;
      if (firstTime) {
        orgPath += (elemName);
        firstTime = false;
      } else {
        orgPath += (CacheConstants.SPATIALPATHELEMSEP + elemName);
      }
    }
    return orgPath;
  }

  /**
   * Loads all record types while holding the metadata write lock.
   */
  public void loadCSWTypeInfo(Connection conn) throws SQLException, Exception {
    loadCSWTypeInfo(conn, true);
  }

  /**
   * Runs in two phases under one write lock: first every record type schema into rtXSDHt by
   * rtXSDRefId, then every CSW_Record_Types$ row into a fresh per-type table stored in typeInfo
   * under namespace + NS_SEP + name, with rtIdrtNameMap mapping the id text to that key. Types
   * already cached under other keys stay, and a repeated key is replaced. It ends with
   * loadSDOMetadata for all types. With enableLocking false the caller must handle exclusion.
   */
  public void loadCSWTypeInfo(Connection conn, boolean enableLocking)
    throws SQLException, Exception {

    if (enableLocking) {
      // Lock writeLock
      writerMDLock();
    }

    OraclePreparedStatement ps = null;
    String sql = null;
    OracleResultSet rs = null;
    try {
      
      // Rows whose rtDef is null are skipped, so no document is cached for that id.
      sql = " select rtXSDRefId, rtDef from mdsys.CSW_rtXSDInfo$";
      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      logger.finest("DB Command: " + sql);
      rs = (OracleResultSet)ps.executeQuery();

      String rtXSDRefId = null;

      XMLType xmlType = null;
      Document doc = null;
      while (rs.next()) {
        
       rtXSDRefId = rs.getString(1);

       if(rs.getOPAQUE(2)!=null){
        xmlType = XMLType.createXML(rs.getOPAQUE(2));
        doc = xmlType.getDocument();
        this.rtXSDHt.put(rtXSDRefId, doc);
       }
      }
    } catch (Exception e) {
      // A failure in the first phase releases the lock here and rethrows, so the second phase is
      // never reached.
      if (enableLocking) {
        // Unlock writelock
        writerMDUnLock();
      }
      throw e;
    } finally {
      if(rs!=null)
        rs.close();
        if(ps!=null)
          ps.close();
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }

    XMLType xmlType = null;
    Document tableXMLDoc = null;
    Object tableObjectType = null;
    String localNSUrl = null;
    String localRTName = null;
    try {
      sql =
        " select RECORDTYPEID, TYPENAME, TYPENAMENS, DESCRIBERECORD, DATAPOINTER, "
          + "IDPATHS, SPATIALPATHS, LASTUPDATETS , tsPaths, briefXslPattern, summaryXslPattern, dcmiXslPattern, "
          + "idExtractorType, srsPaths, srsNs, srsNsAlias, rtXSDRefId, "
          + " NUMCOLS, IDXPATHS, IDXPATHTYPES, XTIDXCREATED, isGML3, "
          + "spatialArrList, SPATIALPATHSSRSNSLIST, SPATIALARRPATHSSRSNSLIST "
          + " from MDSYS.CSW_Record_Types$ ";

      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      logger.finest("DB Command:" + sql);
      rs = (OracleResultSet)ps.executeQuery();

      // Each row gets its own table; optional columns that are null simply leave their key out of
      // it.
      while (rs.next()) {
        Hashtable tableHt = new Hashtable();

        int recordId = rs.getInt(1);
        tableHt.put(CSWConstants.RECORDTYPEID, new Integer(recordId));

        // localRTName and localNSUrl are declared outside the loop, so a row with a null name or
        // namespace reuses the previous row's value in its key.
        if (rs.getString(2) != null) {
          localRTName = rs.getString(2);
          tableHt.put(CSWConstants.RECORDTYPENAME, localRTName);
        }
        if (rs.getString(3) != null) {
          localNSUrl = rs.getString(3);
          tableHt.put(CSWConstants.RECORDTYPENSURL, localNSUrl);
        }
        // For namespace U, name R and id 7, the key is U NS_SEP R and rtIdrtNameMap maps "7" to
        // it; later lookups by id go through getRType.
        String oldNSRTName = (localNSUrl + CacheConstants.NS_SEP + localRTName);
        rtIdrtNameMap.put("" + recordId, oldNSRTName);

       if(rs.getOPAQUE(4)!=null){
        xmlType = XMLType.createXML(rs.getOPAQUE(4));
        tableXMLDoc = xmlType.getDocument();
        tableHt.put(CSWConstants.DESCRIBERECORDTYPE, tableXMLDoc);
       }else{
         tableObjectType = null;
       }
        if (rs.getString(5) != null)
          tableHt.put(CSWConstants.DATAPOINTER, rs.getString(5));

        // IDPATHS holds (path, namespace declarations) pairs that expandPath resolves, so four
        // elements give two paths. A single element is stored as an already qualified path. An odd
        // length above 1 reads past the end on its last pair and throws.
        if (rs.getObject(6) != null) {
          print("Spatial col not null");
          ARRAY idPathArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,6);
          Datum[] recVals = idPathArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList idCols = new ArrayList();
          if (recVals.length > 1) {
            for (int l = 0; l < recVals.length; l += 2) {
              idCols.add(
                expandPath(
                  ((CHAR) recVals[l]).getString(),
                  ((CHAR) recVals[l + 1]).getString()));
              print("------ID PATHS : " + ((CHAR) (recVals[l])).getString());
            }
          } else {
            // for backward compatibility
            idCols.add(((CHAR) recVals[0]).getString());
          }
          tableHt.put(CSWConstants.IDPATHS, idCols);
        }
        // Each raw spatial path goes into ORIGSPATIALCOLS and its tokens, split on SPATIALCOLSEP,
        // go into SPATIALCOLS at the same index.
        if (rs.getObject(7) != null) {
          
          ARRAY spatialColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,7);
          Datum[] recVals = spatialColArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList spatialCols = new ArrayList();

          ArrayList orgSpatialCols = new ArrayList();
          WSStringTokenizer wst = null;

          for (int l = 0; l < recVals.length; l++) {
            String origStr = ((CHAR) recVals[l]).getString();
            orgSpatialCols.add(origStr);

            wst =
              new WSStringTokenizer(
                origStr,
                CSWConstants.SPATIALCOLSEP);
            ArrayList al = new ArrayList();

            while (wst.hasMoreTokens()) {
              al.add(wst.nextToken());
            }
            spatialCols.add(al);
            print("------Spatial Cols: " + ((CHAR) (recVals[l])).getString());
          }
          tableHt.put(CacheConstants.SPATIALCOLS, spatialCols);
          tableHt.put(CacheConstants.ORIGSPATIALCOLS, orgSpatialCols);
        }
        if (rs.getTimestamp(8) != null)
          tableHt.put(CSWConstants.LASTRECORDTYPEUPDATETS, rs.getTimestamp(8));

        // tsPaths holds (path, schema type name) pairs that putTsCols spreads over the nine
        // temporal lists.
        if (rs.getObject(9) != null) {
          print("TS col not null");
          ARRAY tsColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,9);
          Datum[] recVals = tsColArr.getOracleArray();
          print("array size: " + recVals.length);

          putTsCols(tableHt, recVals);
        }

        // The brief, summary and DCMI transforms are cached as parsed documents; a null column
        // leaves that key out.
        if(rs.getOPAQUE(10)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(10));
          tableXMLDoc = xmlType.getDocument();
          tableHt.put(CSWConstants.BRIEFXSLPATTERN, tableXMLDoc);
        }
 
        if(rs.getOPAQUE(11)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(11));
          tableXMLDoc = xmlType.getDocument();
          tableHt.put(CSWConstants.SUMMARYXSLPATTERN, tableXMLDoc);
        }

        if(rs.getOPAQUE(12)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(12));
          tableXMLDoc = xmlType.getDocument();
          tableHt.put(CSWConstants.DCMIXSLPATTERN, tableXMLDoc);
        }

        if (rs.getString(13) != null)
          tableHt.put(
            CSWConstants.IDEXTRACTORTYPE,
            rs.getString(13));

        // SRS paths are kept as raw strings in stored order.
        if (rs.getObject(14) != null) {
          ARRAY srsPathsArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,14);
          Datum[] recVals = srsPathsArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList srsPaths = new ArrayList();

          for (int l = 0; l < recVals.length; l++) {
            srsPaths.add(((CHAR) recVals[l]).getString());
            print("------SRS PATH : " + ((CHAR) (recVals[l])).getString());
          }
          tableHt.put(CSWConstants.SRSPATHS, srsPaths);
        }

        if (rs.getString(15) != null)
          tableHt.put(CSWConstants.SRSNS, rs.getString(15));

        if (rs.getString(16) != null)
          tableHt.put(CSWConstants.SRSNSALIAS, rs.getString(16));

        if (rs.getString(17) != null)
          tableHt.put(CSWConstants.RTXSDREF, rs.getString(17));


        // number columns
        if (rs.getObject(18) != null) {
          // Numeric column paths feed getRecordTypeNumInfo, which merges them with columns found
          // at query time.
          print("Num col not null");
          ARRAY numColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,18);
          Datum[] recVals = numColArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList numCols = new ArrayList();
          for (int l = 0; l < recVals.length; l++) {
            numCols.add(((CHAR) recVals[l]).getString());
          }
          tableHt.put(CacheConstants.NUMCOLS, numCols);
        }

        // index columns
        if (rs.getObject(19) != null) {
          // Indexed path strings kept in stored order for getRecordTypeIndexInfo.
          print("Index col not null");
          ARRAY indexColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,19);
          Datum[] recVals = indexColArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList indexCols = new ArrayList();

          for (int l = 0; l < recVals.length; l++) {
            indexCols.add(((CHAR) recVals[l]).getString());
          }
          tableHt.put(CacheConstants.INDEXCOLS, indexCols);
        }

        // IDXPATHTYPES is flat in groups of three: name, type, option. Six elements give two
        // String[3] entries, and a length that is not a multiple of three throws on the last
        // group. Null type or option elements stay null in the array.
        if (rs.getObject(20) != null) {
          print("Index col types not null");

          ARRAY indexColInfoArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,20);
          Datum[] recVals = indexColInfoArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList indexColInfos = new ArrayList();

          String colName = null;
          String colType = null;
          String colOption = null;
          for (int l = 0; l < recVals.length; l += 3) {
            colName = ((CHAR) (recVals[l])).getString();
            if (recVals[l + 1] != null)
              colType = ((CHAR) (recVals[l + 1])).getString();
            else
              colType = null;
            if (recVals[l + 2] != null)
              colOption = ((CHAR) (recVals[l + 2])).getString();
            else
              colOption = null;

            String[] infoSet = new String[3];
            infoSet[0] = colName;
            infoSet[1] = colType;
            infoSet[2] = colOption;
            indexColInfos.add(infoSet);
          }
          tableHt.put(CacheConstants.INDEXCOLTYPES, indexColInfos);
        }

        // index created info
        if (rs.getString(21) != null)
          tableHt.put(CacheConstants.IDXCREATED, rs.getString(21));

        // isGML3
        if (rs.getString(22) != null)
          tableHt.put(CacheConstants.ISGML3, rs.getString(22));

        // Spatial Array location col paths
        if (rs.getObject(23) != null) {
          // spatialArrList is an array of arrays of path strings. The raw lists go to
          // GENERICSPATIALCOLLPATH and lists normalized by CSWProcessor.getNormalizedPath go to
          // NORMALSPATIALCOLLPATH, index for index. An empty outer array puts null under both keys
          // because the lists are only created inside the loop.
          ARRAY spatialArrColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,23);
          Datum[] recVals = spatialArrColArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList spatialArrNormalizedCols = null;

          ARRAY colsArr_wrapper = null;

          Datum[] colsArr = null;

          ArrayList spatialArrOrgColListList = null;

          for (int l = 0; l < recVals.length; l++) {
            // A null inner element would fail at getOracleArray, so each element is expected to be
            // a non-null nested array.
            colsArr_wrapper = (ARRAY)JDBCUtil.safeCastARRAY(recVals[l]);
            colsArr = colsArr_wrapper.getOracleArray();
            colsArr_wrapper = null;

            // extract col list
            ArrayList colList = new ArrayList();

            String origStr = null;

            ArrayList origColList = new ArrayList();

            for (int m = 0; m < colsArr.length; m++) {
              origStr = ((CHAR) colsArr[m]).getString();
              origColList.add(origStr);
              colList.add(CSWProcessor.getNormalizedPath(origStr));
            }
            if (spatialArrNormalizedCols == null)
              spatialArrNormalizedCols = new ArrayList();
            spatialArrNormalizedCols.add(colList);

            if (spatialArrOrgColListList == null)
              spatialArrOrgColListList = new ArrayList();
            spatialArrOrgColListList.add(origColList);
          }

          tableHt.put(
            CacheConstants.GENERICSPATIALCOLLPATH,
            spatialArrOrgColListList);

          tableHt.put(
            CacheConstants.NORMALSPATIALCOLLPATH,
            spatialArrNormalizedCols);
        }

        // One entry per spatial path: a list of SRS namespace prefix strings, or null where the
        // inner array is null, so indexes stay aligned with the spatial paths. Null prefix
        // elements are kept as null, and an empty outer array stores null.
        if (rs.getObject(24) != null) { // SPATIALSRSINFO
          ARRAY srsInfoArr1 = (ARRAY)JDBCUtil.safeCastARRAY(rs,24);

          ArrayList spatialSRSInfo = null;
          Datum[] rsInfo1 = srsInfoArr1.getOracleArray();
          if (rsInfo1 != null) {

            print("array size: " + rsInfo1.length);
            ARRAY srsInfoArr2 = null;
            for (int l = 0; l < rsInfo1.length; l++) {
              srsInfoArr2 = (ARRAY)JDBCUtil.safeCastARRAY(rsInfo1[l]);

              Datum[] rsInfo2 = null;
              ArrayList spatialColSRSInfo = null;
              if (srsInfoArr2 != null) {

                rsInfo2 = srsInfoArr2.getOracleArray();

                spatialColSRSInfo = null;
                String srsNSPrefix = null;
                if (rsInfo2 != null) {
                  for (int ll = 0; ll < rsInfo2.length; ll++) {
                    if (rsInfo2[ll] != null)
                      srsNSPrefix =
                        ((CHAR) rsInfo2[ll]).getString();
                    else
                      srsNSPrefix = null;
                    if (spatialColSRSInfo == null)
                      spatialColSRSInfo = new ArrayList();
                    spatialColSRSInfo.add(srsNSPrefix);
                  }
                }
              }

              if (spatialSRSInfo == null)
                spatialSRSInfo = new ArrayList();
              spatialSRSInfo.add(spatialColSRSInfo);
            }
          }

          tableHt.put(CacheConstants.SPATIALSRSINFO, spatialSRSInfo);
        }

        // Same nested layout as SPATIALSRSINFO, but for the spatial array paths.
        if (rs.getObject(25) != null) { //SPATIALARRSRSINFO
          ARRAY srsInfoArr1 = (ARRAY)JDBCUtil.safeCastARRAY(rs,25);

          Datum[] rsInfo1 = null;

          ARRAY srsInfoArr2 = null;

          ArrayList spatialColSRSInfo = null;

          ArrayList spatialSRSInfo = null;

          rsInfo1 = srsInfoArr1.getOracleArray();
          if (rsInfo1 != null) {
            print("array size: " + rsInfo1.length);

            for (int l = 0; l < rsInfo1.length; l++) {
              srsInfoArr2 = (ARRAY)JDBCUtil.safeCastARRAY(rsInfo1[l]);

              Datum[] rsInfo2 = null;

              spatialColSRSInfo = null;

              String srsNSPrefix = null;
              if (srsInfoArr2 != null) {
                rsInfo2 = srsInfoArr2.getOracleArray();

                if (rsInfo2 != null) {
                  for (int ll = 0; ll < rsInfo2.length; ll++) {
                    if (rsInfo2[ll] != null)
                      srsNSPrefix =
                        ((CHAR) rsInfo2[ll]).getString();
                    else
                      srsNSPrefix = null;
                    if (spatialColSRSInfo == null)
                      spatialColSRSInfo = new ArrayList();
                    spatialColSRSInfo.add(srsNSPrefix);
                  }
                }
              }
              if (spatialSRSInfo == null)
                spatialSRSInfo = new ArrayList();
              spatialSRSInfo.add(spatialColSRSInfo);
            }
          }
          tableHt.put(CacheConstants.SPATIALARRSRSINFO, spatialSRSInfo);
        }

        tableObjectType = null;
        // typeInfo is only null here if a caller passed null to setTypeInfo; a new table is then
        // created and set before the put.
        Hashtable rtNameHt = getTypeInfo();
        if (rtNameHt == null) {
          rtNameHt = new Hashtable();
        }
        // rtNamespaceUrl
        this.setTypeInfo(rtNameHt);
        rtNameHt.put(localNSUrl + CacheConstants.NS_SEP + localRTName, tableHt);
      }

      // Runs after all rows are stored because it looks up each type's table to attach SRIDs; null
      // selects every type.
      loadSDOMetadata(conn, null);
    } finally {
      // The write lock is released before the statement cleanup, and on a second-phase failure it
      // is released here while the exception propagates.
      if (enableLocking) {
        // Unlock writelock
        writerMDUnLock();
      }
        if(rs!=null)
          rs.close();
        if(ps!=null)
        ps.close();
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }

  }

  /**
   * Sorts (path, XML Schema type) pairs into nine lists by exact, case-sensitive type name;
   * unknown type names are ignored. Pairs [c1, "date", c2, "gYear", c3, "dateTime"] give DATECOLS
   * [c1], GYCOLS [c2] and TSTZCOLS [c3]. All nine lists are put even when empty, and an odd array
   * length throws on its last pair.
   */
  private void putTsCols(Hashtable tableHt, Datum[] recVals) throws SQLException {
    ArrayList tstzCols = new ArrayList();
    ArrayList timeCols = new ArrayList();
    ArrayList durationCols = new ArrayList();
    ArrayList gYMCols = new ArrayList();
    ArrayList gMDCols = new ArrayList();
    ArrayList gDCols = new ArrayList();
    ArrayList gMCols = new ArrayList();
    ArrayList gYCols = new ArrayList();
    ArrayList dateCols = new ArrayList();

    for (int l = 0; l < recVals.length; l += 2) {
      String colName = ((CHAR) (recVals[l])).getString();
      String dateTy = ((CHAR) (recVals[l + 1])).getString();

      if (dateTy.equals("dateTime"))
        tstzCols.add(colName);
      if (dateTy.equals("date"))
        dateCols.add(colName);
      if (dateTy.equals("time"))
        timeCols.add(colName);
      if (dateTy.equals("duration"))
        durationCols.add(colName);
      if (dateTy.equals("gYearMonth"))
        gYMCols.add(colName);
      if (dateTy.equals("gMonthDay"))
        gMDCols.add(colName);
      if (dateTy.equals("gYear"))
        gYCols.add(colName);
      if (dateTy.equals("gMonth"))
        gMCols.add(colName);
      if (dateTy.equals("gDay"))
        gDCols.add(colName);
      print("------TS COL : " + ((CHAR) (recVals[l])).getString());
    }
    tableHt.put(CacheConstants.TSTZCOLS, tstzCols);
    tableHt.put(CacheConstants.DATECOLS, dateCols);
    tableHt.put(CacheConstants.TIMECOLS, timeCols);
    tableHt.put(CacheConstants.DURATIONCOLS, durationCols);
    tableHt.put(CacheConstants.GYMCOLS, gYMCols);
    tableHt.put(CacheConstants.GMDCOLS, gMDCols);
    tableHt.put(CacheConstants.GYCOLS, gYCols);
    tableHt.put(CacheConstants.GMCOLS, gMCols);
    tableHt.put(CacheConstants.GDCOLS, gDCols);
  }

  /**
   * Reloads one record type with the same two phases as the full load, restricted by bound name
   * and namespace. The schema query binds name then namespace, while the type query binds
   * namespace then name. If no row matches, typeInfo is unchanged, though loadSDOMetadata still
   * runs for the requested key.
   */
  public void loadCSWTypeInfo(
    Connection conn,
    String rtNamespaceUrl,
    String rtName,
    boolean enableLocking)
    throws SQLException, Exception {

    if (enableLocking) {
      // Lock writeLock
      writerMDLock();
    }

    OraclePreparedStatement ps = null;
    String sql = null;
    OracleResultSet rs = null;
    
    try {
      sql =
        " select rtXSDRefId, rtDef from mdsys.CSW_rtXSDInfo$ "
        + "where rtXSDRefId in (select t.rtXSDRefId from mdsys.CSW_Record_Types$ t "
        + "where t.TypeName = ? and t.TypeNameNS= ?)";

      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      // The subquery compares TypeName with the first marker and TypeNameNS with the second, so
      // the order of these two binds matters.
      ps.setString(1, rtName);
      ps.setString(2, rtNamespaceUrl);
      logger.finest("DB Command: " + sql);
      logger.finest("Parameter 1 : " + rtName);
      logger.finest("Parameter 2 : " + rtNamespaceUrl);

      rs = (OracleResultSet)ps.executeQuery();

      String rtXSDRefId = null;

      XMLType xmlType = null;
      Document doc = null;
      while (rs.next()) {
        rtXSDRefId = rs.getString(1);
        if(rs.getOPAQUE(2)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(2));
          doc = xmlType.getDocument();
          this.rtXSDHt.put(rtXSDRefId, doc);
        }
      }
    } catch (Exception e) {
      if (enableLocking) {
        // Unlock writelock
        writerMDUnLock();
      }
      throw e;
    } finally {
    
        if(rs!=null)
          rs.close();
        if(ps!=null)
          ps.close();
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }

    XMLType xmlType = null;
    Document tableXMLDoc = null;
    Object tableObjectType = null;
    
    try {

      sql =
        " select RECORDTYPEID, TYPENAME, TYPENAMENS, DESCRIBERECORD, DATAPOINTER, "
          + "IDPATHS, SPATIALPATHS, LASTUPDATETS , tsPaths, briefXslPattern, summaryXslPattern, dcmiXslPattern, "
          + "idExtractorType, srsPaths  , srsNs, srsNsAlias, rtXSDRefId, "
          + "NUMCOLS, IDXPATHS, IDXPATHTYPES, XTIDXCREATED, isGML3, "
          + "spatialArrList, SPATIALPATHSSRSNSLIST, SPATIALARRPATHSSRSNSLIST "
          + " from MDSYS.CSW_Record_Types$ where TypeNameNS = ? and TypeName = ?";

      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      ps.setString(1, rtNamespaceUrl);
      ps.setString(2, rtName);
      logger.finest("DB Command: " + sql);
      logger.finest("Parameter 1 : " + rtNamespaceUrl);
      logger.finest("Parameter 2 : " + rtName);
      rs = (OracleResultSet)ps.executeQuery();

      while (rs.next()) {
        Hashtable tableHt = new Hashtable();

        int recordId = rs.getInt(1);
        tableHt.put(CSWConstants.RECORDTYPEID, new Integer(recordId));
        if (rs.getString(2) != null) {
          // The parameters are overwritten with the row's values, so the cache key and the SRID
          // refresh list below use the stored name and namespace.
          rtName = rs.getString(2);
          tableHt.put(CSWConstants.RECORDTYPENAME, rtName);
        }
        if (rs.getString(3) != null) {
          rtNamespaceUrl = rs.getString(3);
          tableHt.put(CSWConstants.RECORDTYPENSURL, rtNamespaceUrl);
        }
        String oldNSRTName = (rtNamespaceUrl + CacheConstants.NS_SEP + rtName);
        rtIdrtNameMap.put("" + recordId, oldNSRTName);

        if(rs.getOPAQUE(4)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(4));
          tableXMLDoc = xmlType.getDocument();
          tableHt.put(CSWConstants.DESCRIBERECORDTYPE, tableXMLDoc);
        }else{
          tableObjectType = null;
        }
        if (rs.getString(5) != null)
          tableHt.put(CSWConstants.DATAPOINTER, rs.getString(5));

        if (rs.getObject(6) != null) {
          print("Spatial col not null");
          ARRAY idPathArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,6);
          Datum[] recVals = idPathArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList idCols = new ArrayList();
          // Same pair layout as in the full load: (path, declarations) pairs, or one already
          // expanded path.
          if (recVals.length > 1) { //new style
            for (int l = 0; l < recVals.length; l += 2) {
              idCols.add(
                expandPath(
                  ((CHAR) recVals[l]).getString(),
                  ((CHAR) recVals[l + 1]).getString()));
              print("------ID PATHS : " + ((CHAR) (recVals[l])).getString());
            }
          } else { // backward compatibility with older style meta
            idCols.add(((CHAR) recVals[0]).getString());
          }
          tableHt.put(CSWConstants.IDPATHS, idCols);
        }
        if (rs.getObject(7) != null) {
          ARRAY spatialColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,7);
          Datum[] recVals = spatialColArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList spatialCols = new ArrayList();
          ArrayList orgSpatialCols = new ArrayList();
          WSStringTokenizer wst = null;

          for (int l = 0; l < recVals.length; l++) {
            String origStr = ((CHAR) recVals[l]).getString();
            orgSpatialCols.add(origStr);
            wst =
              new WSStringTokenizer(origStr, CSWConstants.SPATIALCOLSEP);
            ArrayList al = new ArrayList();

            while (wst.hasMoreTokens()) {
              al.add(wst.nextToken());
            }
            spatialCols.add(al);
            print("------Spatial Cols: " + ((CHAR) (recVals[l])).getString());
          }
          tableHt.put(CacheConstants.SPATIALCOLS, spatialCols);
          tableHt.put(CacheConstants.ORIGSPATIALCOLS, orgSpatialCols);
        }
        if (rs.getTimestamp(8) != null)
          tableHt.put(CSWConstants.LASTRECORDTYPEUPDATETS, rs.getTimestamp(8));

        if (rs.getObject(9) != null) {
          print("TS Path not null");
          ARRAY tsPathArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,9);
          Datum[] recVals = tsPathArr.getOracleArray();
          print("array size: " + recVals.length);
          putTsCols(tableHt, recVals);
        }
        if(rs.getOPAQUE(10)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(10));
          tableXMLDoc = xmlType.getDocument();
          tableHt.put(CSWConstants.BRIEFXSLPATTERN, tableXMLDoc);
        }

        if(rs.getOPAQUE(11)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(11));
          tableXMLDoc = xmlType.getDocument();
          tableHt.put(CSWConstants.SUMMARYXSLPATTERN, tableXMLDoc);
        }
        
        if(rs.getOPAQUE(12)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(12));
          tableXMLDoc = xmlType.getDocument();
          tableHt.put(CSWConstants.DCMIXSLPATTERN, tableXMLDoc);
        }

        if (rs.getString(13) != null)
          tableHt.put(
            CSWConstants.IDEXTRACTORTYPE,
            rs.getString(13));

        if (rs.getObject(14) != null) {
          ARRAY srsPathsArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,14) ;
          Datum[] recVals = srsPathsArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList srsPaths = new ArrayList();

          for (int l = 0; l < recVals.length; l++) {
            srsPaths.add(((CHAR) recVals[l]).getString());
            print("------SRS PATH : " + ((CHAR) (recVals[l])).getString());
          }
          tableHt.put(CSWConstants.SRSPATHS, srsPaths);
        }

        if (rs.getString(15) != null)
          tableHt.put(CSWConstants.SRSNS, rs.getString(15));

        if (rs.getString(16) != null)
          tableHt.put(CSWConstants.SRSNSALIAS, rs.getString(16));

        if (rs.getString(17) != null)
          tableHt.put(CSWConstants.RTXSDREF, rs.getString(17));

        // number columns
        if (rs.getObject(18) != null) {
          print("Num col not null");
          ARRAY numColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,18);
          Datum[] recVals = numColArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList numCols = new ArrayList();
          for (int l = 0; l < recVals.length; l++) {
            numCols.add(((CHAR) recVals[l]).getString());
          }
          tableHt.put(CacheConstants.NUMCOLS, numCols);
        }

        // index columns
        if (rs.getObject(19) != null) {
          print("Index col not null");
          ARRAY indexColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,19);
          Datum[] recVals = indexColArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList indexCols = new ArrayList();

          for (int l = 0; l < recVals.length; l++) {
            indexCols.add(((CHAR) recVals[l]).getString());
          }
          tableHt.put(CacheConstants.INDEXCOLS, indexCols);
        }

        if (rs.getObject(20) != null) {
          print("Index col types not null");

          ARRAY indexColInfoArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,20);
          Datum[] recVals = indexColInfoArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList indexColInfos = new ArrayList();

          String colName = null;
          String colType = null;
          String colOption = null;
          for (int l = 0; l < recVals.length; l += 3) {
            colName = ((CHAR) (recVals[l])).getString();
            if (recVals[l + 1] != null)
              colType = ((CHAR) (recVals[l + 1])).getString();
            else
              colType = null;
            if (recVals[l + 2] != null)
              colOption = ((CHAR) (recVals[l + 2])).getString();
            else
              colOption = null;

            String[] infoSet = new String[3];
            infoSet[0] = colName;
            infoSet[1] = colType;
            infoSet[2] = colOption;
            indexColInfos.add(infoSet);
          }
          tableHt.put(CacheConstants.INDEXCOLTYPES, indexColInfos);
        }

        // index created info
        if (rs.getString(21) != null)
          tableHt.put(CacheConstants.IDXCREATED, rs.getString(21));

        // isGML3
        if (rs.getString(22) != null)
          tableHt.put(CacheConstants.ISGML3, rs.getString(22));

        // Spatial Array location col paths
        if (rs.getObject(23) != null) {
          ARRAY spatialArrColArr = (ARRAY)JDBCUtil.safeCastARRAY(rs,23);
          Datum[] recVals = spatialArrColArr.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList spatialArrNormalizedCols = null;

          ARRAY colsArr_wrapper = null;

          Datum[] colsArr = null;

          ArrayList spatialArrOrgColListList = null;

          for (int l = 0; l < recVals.length; l++) {
            colsArr_wrapper = (ARRAY)JDBCUtil.safeCastARRAY(recVals[l]);
            colsArr = colsArr_wrapper.getOracleArray();
            colsArr_wrapper = null;

            // extract col list
            ArrayList origColList = null;

            ArrayList colList = new ArrayList();

            String origStr = null;

            origColList = new ArrayList();

            for (int m = 0; m < colsArr.length; m++) {
              origStr = ((CHAR) colsArr[m]).getString();
              origColList.add(origStr);
              colList.add(CSWProcessor.getNormalizedPath(origStr));
            }
            if (spatialArrNormalizedCols == null)
              spatialArrNormalizedCols = new ArrayList();
            spatialArrNormalizedCols.add(colList);

            if (spatialArrOrgColListList == null)
              spatialArrOrgColListList = new ArrayList();
            spatialArrOrgColListList.add(origColList);
          }

          tableHt.put(
            CacheConstants.GENERICSPATIALCOLLPATH,
            spatialArrOrgColListList);

          tableHt.put(
            CacheConstants.NORMALSPATIALCOLLPATH,
            spatialArrNormalizedCols);
        }

        if (rs.getObject(24) != null) { // SPATIALSRSINFO
          ARRAY srsInfoArr1 = (ARRAY)JDBCUtil.safeCastARRAY(rs,24);
          ArrayList spatialSRSInfo = null;
          Datum[] rsInfo1 = srsInfoArr1.getOracleArray();
          if (rsInfo1 != null) {

            print("array size: " + rsInfo1.length);
            ARRAY srsInfoArr2 = null;
            for (int l = 0; l < rsInfo1.length; l++) {
              srsInfoArr2 = (ARRAY)JDBCUtil.safeCastARRAY(rsInfo1[l]);

              Datum[] rsInfo2 = null;

              ArrayList spatialColSRSInfo = null;

              if (srsInfoArr2 != null) {
                rsInfo2 = srsInfoArr2.getOracleArray();

                spatialColSRSInfo = null;
                String srsNSPrefix = null;
                if (rsInfo2 != null) {
                  for (int ll = 0; ll < rsInfo2.length; ll++) {

                    if (rsInfo2[ll] != null)
                      srsNSPrefix =
                        ((CHAR) rsInfo2[ll]).getString();
                    else
                      srsNSPrefix = null;
                    if (spatialColSRSInfo == null)
                      spatialColSRSInfo = new ArrayList();
                    spatialColSRSInfo.add(srsNSPrefix);
                  }
                }
              }
              if (spatialSRSInfo == null)
                spatialSRSInfo = new ArrayList();
              spatialSRSInfo.add(spatialColSRSInfo);
            }
          }
          tableHt.put(CacheConstants.SPATIALSRSINFO, spatialSRSInfo);
        }

        if (rs.getObject(25) != null) { //SPATIALARRSRSINFO
          ARRAY srsInfoArr1 = (ARRAY)JDBCUtil.safeCastARRAY(rs,25);

          Datum[] rsInfo1 = null;

          ARRAY srsInfoArr2 = null;

          ArrayList spatialColSRSInfo = null;

          ArrayList spatialSRSInfo = null;

          rsInfo1 = srsInfoArr1.getOracleArray();
          if (rsInfo1 != null) {

            print("array size: " + rsInfo1.length);

            for (int l = 0; l < rsInfo1.length; l++) {
              srsInfoArr2 = (ARRAY)JDBCUtil.safeCastARRAY(rsInfo1[l]);

              Datum[] rsInfo2 = null;

              spatialColSRSInfo = null;

              String srsNSPrefix = null;
              if (srsInfoArr2 != null) {
                rsInfo2 = srsInfoArr2.getOracleArray();

                if (rsInfo2 != null) {
                  for (int ll = 0; ll < rsInfo2.length; ll++) {
                    if (rsInfo2[ll] != null)
                      srsNSPrefix =
                        ((CHAR) rsInfo2[ll]).getString();
                    else
                      srsNSPrefix = null;
                    if (spatialColSRSInfo == null)
                      spatialColSRSInfo = new ArrayList();
                    spatialColSRSInfo.add(srsNSPrefix);
                  }
                }
              }
              if (spatialSRSInfo == null)
                spatialSRSInfo = new ArrayList();
              spatialSRSInfo.add(spatialColSRSInfo);
            }
          }
          tableHt.put(CacheConstants.SPATIALARRSRSINFO, spatialSRSInfo);
        }

        tableObjectType = null;
        Hashtable rtNameHt = getTypeInfo();
        if (rtNameHt == null) {
          rtNameHt = new Hashtable();
        }
        this.setTypeInfo(rtNameHt);
        rtNameHt.put(
          rtNamespaceUrl + CacheConstants.NS_SEP + rtName,
          tableHt);
      }

      // Limits the SRID refresh to this record type's key, leaving other types' SRID lists
      // untouched.
      ArrayList tempRTList = new ArrayList();
      tempRTList.add(rtNamespaceUrl + CacheConstants.NS_SEP + rtName);
      loadSDOMetadata(conn, tempRTList);
    } finally {
      if (enableLocking) {
        // Unlock writelock
        writerMDUnLock();
      }
      if(rs!=null)
      rs.close();
      if(ps!=null)
      ps.close();
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }

  }

  // load XML Capabilities Template
  public void loadCSWCapabilitiesInfo(Connection conn) throws SQLException {
    // Every row overwrites the cached template and timestamp, so with several rows the last one
    // wins; a null template or timestamp leaves the earlier value in place.
    OraclePreparedStatement ps = null;
    String sql = null;

    OracleResultSet rs = null;
  
    try {
      
      sql =
        " select LASTCAPABILITYINFOUPDTS, CAPABILITIESINFOTMPL from MDSYS.CSW_CapabilitiesInfo$";

      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      logger.finest("DB Command: " + sql);
      rs = (OracleResultSet)ps.executeQuery();

      XMLType xmlType = null;
      XMLDocument tableXMLDoc = null;
      Object tableObjectType = null;

      while (rs.next()) {
        Hashtable thisCapabilitiesHt = new Hashtable();

        if(rs.getOPAQUE(2)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(2));
          tableXMLDoc = (XMLDocument) xmlType.getDocument();
          this.setCapabilitiesInfo(tableXMLDoc);
        }else{
          tableObjectType = null;
        }
        if (rs.getTimestamp(1) != null) {
          this.setCapabilitiesUpdateTS(rs.getTimestamp(1));
        }
      }
    } finally {
      if(rs!=null)
      rs.close();
      if(ps!=null)
        ps.close();
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }

  }

  // get Record Type Namespace and record type name from record type ID
  public String getRType(int rrid) {
    // Returns null for an id that loadCSWTypeInfo has not stored.
    String nsrType = (String) this.getRtIdRtNameMap().get("" + rrid);
    return nsrType;
  }

  // load record view map info
  public void loadCSWRecordMapInfo(Connection conn) throws SQLException {
    // For each view-map row, the key is RECORDTYPENS + NS_SEP + viewSrcName, mapped to the target
    // type name, the parsed mapInfo document when present and the map type. Hashtable rejects null
    // values, so a null targetTypeName or maptype makes put throw NullPointerException. Rows add
    // to or replace entries in the existing tables.
    OraclePreparedStatement ps = null;
    String sql = null;
    OracleResultSet rs = null;
  
    try {
      sql =
        " select RECORDTYPENS, viewSrcName, targetTypeName, mapInfo, maptype from MDSYS.CSW_RECORDVIEWMAP$ ";
      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      Hashtable typeMapHt = this.getRecordTypeMap();
      Hashtable typeNameMapHt = this.getRecordTypeNameMap();
      Hashtable typeNameMapTypeHt = this.getMapTypeNameMap();
      logger.finest("DB Command: " + sql);
      rs = (OracleResultSet)ps.executeQuery();
     
      String tempRTnameSpace = null;
      String tempRecordType = null;
      String rTypePair = null;

      String targetRecordType = null;

      XMLType xmlType = null;
      Document tableXMLDoc = null;

      String mapTy = null;
      while (rs.next()) {

        tempRTnameSpace = rs.getString(1);
        tempRecordType = rs.getString(2);
        targetRecordType = rs.getString(3);
        rTypePair =
          tempRTnameSpace + CacheConstants.NS_SEP + tempRecordType;
        typeNameMapHt.put(rTypePair, targetRecordType);

        if(rs.getOPAQUE(4)!=null){
          xmlType = XMLType.createXML(rs.getOPAQUE(4));
          tableXMLDoc = xmlType.getDocument();
          typeMapHt.put(rTypePair, tableXMLDoc);
        }
        mapTy = rs.getString(5);
        typeNameMapTypeHt.put(rTypePair, mapTy);
      }
    } finally {
      if(rs!=null)
        rs.close();
        if(ps!=null)
          ps.close();
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }
  }

  /**
   * Groups every CSW_DomainInfo$ row under its record type key from getRType, storing the pValue
   * strings under the parameter name. The id must already be in rtIdrtNameMap: a null key makes
   * the Hashtable get throw NullPointerException. parameter is declared outside the loop, so a row
   * with a null parameter name reuses the previous row's name, and a repeated parameter replaces
   * the earlier list.
   */
  public void loadCSWDomainInfo(Connection conn)
    throws SQLException,
      Exception {
    OraclePreparedStatement ps = null;
    String sql = null;
    OracleResultSet rs = null;
  
    try {
    
      sql =
        " select RECORDTYPEID, PropertyName, ParameterName, pValue "
          + "from MDSYS.CSW_DomainInfo$ ";

      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      logger.finest("DB Command: " + sql);
      rs = (OracleResultSet)ps.executeQuery();
      int rtid;
      

      String property = null;

      String parameter = null;

      Hashtable rtDomainInfo = getDomainInfo();
      if (rtDomainInfo == null) {
        rtDomainInfo = new Hashtable();
      }
      setDomainInfo(rtDomainInfo);

      while (rs.next()) {
        Hashtable tableHt = null;
        String rType = null;
        rtid = rs.getInt(1);
        rType = getRType(rtid);

        tableHt = (Hashtable) rtDomainInfo.get(rType);
        if (tableHt == null) {
          tableHt = new Hashtable();
          rtDomainInfo.put(rType, tableHt);
        }

        if (rs.getString(2) != null)
          property = rs.getString(2);

        if (rs.getString(3) != null)
          parameter = rs.getString(3);

        // Rows with a null pValue still create the type's entry but add no parameter.
        if (rs.getObject(4) != null) {
          ARRAY pValues = (ARRAY)JDBCUtil.safeCastARRAY(rs,4);
          Datum[] recVals = pValues.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList pValuesList = new ArrayList();
          for (int l = 0; l < recVals.length; l++) {
            pValuesList.add(((CHAR) recVals[l]).getString());
            print("------values : " + ((CHAR) (recVals[l])).getString());
          }
          if (parameter != null) {
            tableHt.put(parameter, pValuesList);
          }
        }
      }
    } finally {
     
      if(rs!=null)
        rs.close();
        if(ps!=null)
          ps.close();
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }

  }

  /**
   * Same grouping as the full load, restricted by the bound id; rows are merged into the existing
   * domainInfo, replacing lists for parameters already present.
   */
  public void loadCSWDomainInfo(Connection conn, int param_rtid)
    throws SQLException,
      Exception {
    OraclePreparedStatement ps = null;
    String sql = null;
    OracleResultSet rs = null;
    try {
      sql =
        " select RECORDTYPEID, PropertyName, ParameterName, pValue "
          + "from MDSYS.CSW_DomainInfo$ "
          + "where recordTypeId = ?";

      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      ps.setInt(1, param_rtid);
      logger.finest("DB Command: " + sql);
      logger.finest("Parameter 1 : " + param_rtid);
      rs = (OracleResultSet)ps.executeQuery();
      int rtid;
      
      String rType = null;
      String property = null;
      String parameter = null;

      Hashtable rtDomainInfo = getDomainInfo();
      if (rtDomainInfo == null) {
        rtDomainInfo = new Hashtable();
      }
      setDomainInfo(rtDomainInfo);

      while (rs.next()) {
        Hashtable tableHt = null;

        rtid = rs.getInt(1);
        rType = getRType(rtid);

        tableHt = (Hashtable) rtDomainInfo.get(rType);
        if (tableHt == null) {
          tableHt = new Hashtable();
          rtDomainInfo.put(rType, tableHt);
        }

        if (rs.getString(2) != null)
          property = rs.getString(2);
        if (rs.getString(3) != null)
          parameter = rs.getString(3);
        if (rs.getObject(4) != null) {

          ARRAY pValues = (ARRAY)JDBCUtil.safeCastARRAY(rs,4);

          Datum[] recVals = pValues.getOracleArray();
          print("array size: " + recVals.length);

          ArrayList pValuesList = new ArrayList();
          for (int l = 0; l < recVals.length; l++) {
            pValuesList.add(((CHAR) recVals[l]).getString());
            print("------values : " + ((CHAR) (recVals[l])).getString());
          }
          if (parameter != null) {
            tableHt.put(parameter, pValuesList);
          }
        }
      }
    } finally {
      if(rs!=null)
        rs.close();
        if(ps!=null)
          ps.close();
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }

  }

  /**
   * Keeps the template's Get and Post hrefs, since null URLs skip both overrides.
   */
  public XMLDocument computeCSWCapabilities(Connection conn)
    throws SQLException,
      XSLException,
      IOException {
    return computeCSWCapabilities(conn, null, null);
  }

  // load XML Capabilities Template
  public XMLDocument computeCSWCapabilities(
    Connection conn,
    String getUrl,
    String postUrl)
    throws SQLException,
      XSLException,
      IOException {
    // Only the first template row is read; no row returns null. When both timestamps exist, a
    // newer stored timestamp or an empty cache makes it parse the stored template, and otherwise
    // the cached document is cloned. When either timestamp is missing, the stored template is
    // preferred, then the cache. The cached fields are not updated here. For example, cached time
    // t1 and stored time t2 after t1 cause a fresh parse.
    Timestamp lastCapabilitiesInfoUpdateTS = null;
    OraclePreparedStatement ps = null;
    String sql = null;
    
    OracleResultSet rs = null;
    XMLDocument rsDoc = null;
    try {

      sql =
        " select LASTCAPABILITYINFOUPDTS, CAPABILITIESINFOTMPL from MDSYS.CSW_CapabilitiesInfo$";
      ps = (OraclePreparedStatement) conn.prepareStatement(sql);
      logger.finest("DB Command: " + sql);
      rs = (OracleResultSet)ps.executeQuery();

      XMLType xmlType = null;

      if (rs.next()) {
        if (rs.getTimestamp(1) != null) {
          //last CapabilitiesUpdateTS
          lastCapabilitiesInfoUpdateTS = rs.getTimestamp(1);
        }
        
        if(lastCapabilitiesInfoUpdateTS!=null&&this.capabilitiesUpdateTS!=null){
          if (lastCapabilitiesInfoUpdateTS.after(capabilitiesUpdateTS)
            || capabilitiesInfo == null) {
            // if loaded cache capabilities data is old, compute
            // afresh capabilities from source
            if (rs.getOPAQUE(2)!=null){
              xmlType = XMLType.createXML(rs.getOPAQUE(2));
              rsDoc = (XMLDocument) xmlType.getDocument();
            }else{
              // The cached template is cloned deeply so the edits below never change
              // capabilitiesInfo itself.
              rsDoc = (XMLDocument)capabilitiesInfo.cloneNode(true);
              
            }
          } else {
            if (capabilitiesInfo != null)
             rsDoc = (XMLDocument) capabilitiesInfo.cloneNode(true);
              else
              rsDoc = null;
          }
        }  else{
        
      
          // cache info clean, load info from source
          if (rs.getOPAQUE(2)!=null){
            
            xmlType = XMLType.createXML(rs.getOPAQUE(2));
            rsDoc = (XMLDocument) xmlType.getDocument();
          }else if (capabilitiesInfo != null){
            rsDoc = (XMLDocument) capabilitiesInfo.cloneNode(true);
          }else
            rsDoc = null;
        }
      }
    } finally {
      if(rs!=null)
        rs.close();
        if(ps!=null)
          ps.close(); 
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }
    // The type list is taken in the Hashtable's enumeration order, and index i names the prefix
    // ns<i>. Because both loops use the same i, the DescribeRecord and GetRecords values for a
    // type share a prefix. A key at index 2 with namespace U and name R adds xmlns:ns2="U" on the
    // root and the value "ns2:R".
    if (rsDoc != null) {
      // add all rType available

      Enumeration en = getTypeInfo().keys();

      ArrayList rTypeList = new ArrayList();
      String temp = null;
      while (en.hasMoreElements()) {
        temp = (String) en.nextElement();
        rTypeList.add(temp);
      }

      XMLElement topLevelNode = (XMLElement) rsDoc.getDocumentElement();
      // A detached element carrying the csw and ows declarations serves as the namespace resolver
      // for the XPath prefixes in selectNodes.
      XMLElement domainsNode_dummy = (XMLElement)new XMLDocument ()
          .createElement ("cswNSResolve");      
      domainsNode_dummy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:csw", CSWConstants.CSW_URL);
      domainsNode_dummy.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows", CSWConstants.OWS_URL);

      // item(0) is null if the template lacks this parameter, and removeChildren would then throw
      // NullPointerException, so the template must contain it.
      Node typeNameAttrNode =
        ((org.w3c.dom.NodeList) (((XMLNode) (topLevelNode)).selectNodes(
          "/csw:Capabilities/ows:OperationsMetadata/ows:Operation[@name='DescribeRecord']/ows:Parameter[@name='typeName']",
          domainsNode_dummy))).item(0);


      // Existing ows:Value children are removed so the template's values are replaced by the
      // cached types instead of being added to.
      removeChildren(typeNameAttrNode);
      String nsPrefix;
      Node tempNode;
      for (int i = 0; i < rTypeList.size(); i++) {

        nsPrefix = CSWProcessor.getNsUrlSegment((String) rTypeList.get(i));
        // Keys whose namespace segment is missing or equals CSWConstants.NULL are written as a
        // bare name with no prefix.
        if (nsPrefix == null || nsPrefix.equals(CSWConstants.NULL)) {
          tempNode =
            rsDoc.createElementNS(CSWConstants.OWS_URL, "ows:Value");
          typeNameAttrNode.appendChild(tempNode);
          tempNode.appendChild(rsDoc.createTextNode(
            CSWProcessor.getNameSegment((String) rTypeList
                  .get(i))));
        } else {
          // A non-empty ns<i> declaration already on the root is kept as it is, and the value
          // still uses ns<i>.
          if (topLevelNode.getAttribute("xmlns:ns" + i) == null
            || topLevelNode.getAttribute("xmlns:ns" + i).equals("")) {

            ((XMLElement) (topLevelNode)).setAttributeNS(
              "http://www.w3.org/2000/xmlns/",
              "xmlns:ns" + i,
              CSWProcessor.getNsUrlSegment((String) rTypeList.get(i)));
          }
          tempNode =
            rsDoc.createElementNS(CSWConstants.OWS_URL, "ows:Value");
          typeNameAttrNode.appendChild(tempNode);
          tempNode.appendChild(rsDoc.createTextNode("ns" + i + ":"
              + CSWProcessor.getNameSegment((String) rTypeList.get(i))));
        }
      }

      // Same rebuild for the GetRecords TypeName parameter, reusing the prefixes the first loop
      // declared.
      typeNameAttrNode =
        ((org.w3c.dom.NodeList)
        (((XMLNode) (topLevelNode)).selectNodes(
          "/csw:Capabilities/ows:OperationsMetadata/ows:Operation[@name='GetRecords']/ows:Parameter[@name='TypeName']",
          domainsNode_dummy))).item(0);
      removeChildren(typeNameAttrNode);
      for (int i = 0; i < rTypeList.size(); i++) {
        nsPrefix = CSWProcessor.getNsUrlSegment((String) rTypeList.get(i));

        if (nsPrefix == null || nsPrefix.equals(CSWConstants.NULL )) {

          tempNode =
            rsDoc.createElementNS(CSWConstants.OWS_URL, "ows:Value");
          typeNameAttrNode.appendChild(tempNode);
          tempNode.appendChild(rsDoc.createTextNode(
            CSWProcessor.getNameSegment((String) rTypeList
                  .get(i))));
        } else {
          if (topLevelNode.getAttribute("xmlns:ns" + i) == null
            || topLevelNode.getAttribute("xmlns:ns" + i).equals("")) {

            ((XMLElement) (topLevelNode)).setAttributeNS(
              "http://www.w3.org/2000/xmlns/",
              "xmlns:ns" + i,
              CSWProcessor.getNsUrlSegment((String) rTypeList.get(i)));
          }
          tempNode =
            rsDoc.createElementNS(CSWConstants.OWS_URL, "ows:Value");
          typeNameAttrNode.appendChild(tempNode);
          tempNode.appendChild(rsDoc.createTextNode("ns" + i + ":"
              + CSWProcessor.getNameSegment((String) rTypeList.get(i))));
        }
      }

      // Only the first Get element receives getUrl, while the loop below sets postUrl on every
      // Post element; a non-null getUrl with no Get element in the template throws
      // NullPointerException.
      tempNode =
        (Node) ((org.w3c.dom.NodeList)
        (((XMLNode) (topLevelNode)).selectNodes(
          "//ows:OperationsMetadata/ows:Operation/ows:DCP/ows:HTTP/ows:Get",
          domainsNode_dummy))).item(0);
      // override the href of the template with the given url
      if (getUrl != null)
        ((oracle.xml.parser.v2.XMLElement) (tempNode)).setAttributeNS(
          "http://www.w3.org/1999/xlink",
          "xlink:href",
          getUrl);

      Node postUrlNode = null;
      org.w3c.dom.NodeList postUrlNodes =
        ((org.w3c.dom.NodeList)
        (((XMLNode) (topLevelNode)).selectNodes(
          "//ows:OperationsMetadata/ows:Operation/ows:DCP/ows:HTTP/ows:Post",
          domainsNode_dummy)));
      for (int j = 0; j < postUrlNodes.getLength(); j++) {
        postUrlNode = postUrlNodes.item(j);
        if (postUrl != null)
          ((XMLElement) (postUrlNode)).setAttributeNS(
            "http://www.w3.org/1999/xlink",
            "xlink:href",
            postUrl);
      }
    }
    return rsDoc;
  }

  // removes the ows:Value children of the given node
  void removeChildren(Node paranode) {
    // Matches are collected first because the child NodeList is live: removing during the scan
    // would shift the indexes and skip siblings. Whitespace text and comments are passed over, and
    // every other child must have a namespace URI, since it is compared with equals.
    NodeList nodeList = paranode.getChildNodes();
    ArrayList toBeRemovedNodeList = new ArrayList();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node n = nodeList.item(i);
      if (isNotWSNode(n)) {
        if (n.getNamespaceURI().equals (CSWConstants.OWS_URL))
        {
          if (n.getLocalName().equals("Value")) {
            toBeRemovedNodeList.add(n);
          }
        }
      }
    }

    for (int i = 0; i < toBeRemovedNodeList.size(); i++) {
      paranode.removeChild((Node) toBeRemovedNodeList.get(i));
    }
  }

  /**
   * Returns the first child that is neither blank text nor a comment, or null when there is none.
   */
  Node getFirstNonWSChildNode(Node n) {
    NodeList nodeList = n.getChildNodes();
    Node node;
    for (int i = 0; i < nodeList.getLength(); i++) {
      node = nodeList.item(i);
      if (isNotWSNode(node))
        return node;
    }
    return null;
  }

  /**
   * False for comments and for text nodes whose value is null or blank; elements, non-blank text
   * and every other node type give true.
   */
  boolean isNotWSNode(Node n) {
    if ((n.getNodeName().equals("#text") && (n.getNodeValue() == null || n.getNodeValue().trim()
        .equals("")))
      || (n.getNodeType() == Node.COMMENT_NODE)) {
      return false;
    } else
      return true;
  }

  public void setResultSetCache(CSWResultSetCache resultSetCache) {
    this.resultSetCache = resultSetCache;
  }

  public CSWResultSetCache getCSWResultSetCache() {
    return this.resultSetCache;
  }

  /**
   * Writes to standard out only while debug is true.
   */
  void print(String paraDebug) {
    if (debug.booleanValue() == true) {
      System.out.println(paraDebug);
    }
  }

  /**
   * Set and read only through the accessors above; this class never creates one.
   */
  CSWResultSetCache resultSetCache;

  /**
   * Raw path lists for the spatial array columns, index-aligned with
   * getNormalizedSpatialCollPathList.
   */
  public ArrayList getGenericSpatialCollPathList(String rdId) {
    return (ArrayList) (((Hashtable) typeInfo.get(rdId)).get(CacheConstants.GENERICSPATIALCOLLPATH));
  }

  public ArrayList getNormalizedSpatialCollPathList(String rdId) {
    return (ArrayList) (((Hashtable) typeInfo.get(rdId)).get(CacheConstants.NORMALSPATIALCOLLPATH));
  }

  /**
   * Only an exact "Y" counts, unlike getRecordTypeIsIndexCreated, which upper-cases first; "y"
   * gives false here.
   */
  public boolean isGML3(String rdId) {
    String isGmlStr =
      (String) (((Hashtable) typeInfo.get(rdId)).get(CacheConstants.ISGML3));
    if (isGmlStr != null && isGmlStr.equals("Y")) {
      return true;
    }
    return false;
  }

  // loads the srids of the spatial columns and spatial array columns
  public void loadSDOMetadata(Connection conn, ArrayList typeNameList) throws SQLException {
    
    // Scans all of all_sdo_geom_metadata and copies SRIDs into the cached type tables. A table
    // matching a type's DATAPOINTER sets SPATIALCOLSRIDLIST at the number after SPATIALCOL in the
    // column name. A collection table recognised by isArrEntry sets SPATIALARRCOLSRIDLIST at its
    // parsed index. typeNameList limits which type keys are updated.
    OraclePreparedStatement ps = null;
    OracleResultSet rs = null;
    String sql = null;

    String owner = null;

    String tableName = null;

    String colName = null;

    int srId;

    String rTypeName = null;
    ArrayList rTypeNSNameList;

    boolean isAllRT = false;
    // An empty list is treated like null and updates every type.
    if (typeNameList == null || typeNameList.size() == 0) {
      isAllRT = true;
    }

    try {
      sql =
        " select owner, table_name, column_name, srid from all_sdo_geom_metadata ";
      ps = (OraclePreparedStatement) conn.prepareStatement(sql);

      rs = (OracleResultSet)ps.executeQuery();

      Hashtable rtHt = null;

      ArrayList sdoCols = null;

      while (rs.next()) {
        owner = rs.getString(1);
        tableName = rs.getString(2);
        colName = rs.getString(3);
        srId = rs.getInt(4);
        // Several types may share one data table, and all of them get the SRID; a table that is no
        // type's data pointer gives an empty list.
        rTypeNSNameList = getRecordTypes(owner + "." + tableName);

        for (int m = 0; m < rTypeNSNameList.size(); m++) {
          rTypeName = (String) rTypeNSNameList.get(m);
          if (!isAllRT && !isInArrayList(rTypeName, typeNameList))
            continue;
          rtHt = (Hashtable) this.typeInfo.get(rTypeName);
          sdoCols = (ArrayList) rtHt.get(CacheConstants.SPATIALCOLSRIDLIST);
          if (sdoCols == null) {
            sdoCols = new ArrayList();
            rtHt.put(CacheConstants.SPATIALCOLSRIDLIST, sdoCols);
          }
          // SPATIALCOL3 gives 3; a column on a matched table that does not follow this pattern
          // throws from substring or the Integer parse.
          int indx = getColumnIndex(colName);
          // The list is padded with nulls to reach the index. A list [s0] with SPATIALCOL3 and
          // SRID 100 becomes [s0, null, null, 100], and a later row for SPATIALCOL1 replaces the
          // null at 1.
          if (indx < sdoCols.size()) {
            // col is already added
            sdoCols.set(indx, new Integer(srId));
          } else {
            for (int index = sdoCols.size(); index < indx; index++) {
              sdoCols.add(null);
            }
            // load srid for this col
            sdoCols.add(new Integer(srId));
          }
        }
        
        // One-element arrays act as output parameters that isArrEntry fills.
        int rtId [] = new int [1];
        int colIndex [] = new int [1];
        print("isArrEntry("+owner+","+tableName+","+colName+","+rtId[0]+","+colIndex[0]+")");
        if (isArrEntry(owner, tableName, colName, rtId, colIndex)) {
          print("isArrEntry");

          // The id comes from the collection table's name and must be in rtIdrtNameMap; otherwise
          // the typeInfo lookup below gets a null key and throws NullPointerException.
          rTypeName = (String) this.rtIdrtNameMap.get("" + rtId[0]);
          print ("rtId[0]"+rtId[0]);
          print ("rTypeName "+rTypeName);
          // Moves on to the next metadata row when this type is not in the requested list.
          if (!isAllRT && !isInArrayList(rTypeName, typeNameList))
            continue;
          
          print ("srId "+srId);
          print ("colIndex "+colIndex[0]);
          rtHt = (Hashtable) this.typeInfo.get(rTypeName);
          // srIds Spatial Array

          sdoCols = (ArrayList) rtHt.get(CacheConstants.SPATIALARRCOLSRIDLIST);

          if (sdoCols == null) {
            sdoCols = new ArrayList();
            rtHt.put(CacheConstants.SPATIALARRCOLSRIDLIST, sdoCols);
          }
          
          // Same null padding as the column SRID list, indexed by the collection number minus one.
          if (colIndex[0] < sdoCols.size()) {
            // col is already added
            sdoCols.set(colIndex[0], new Integer(srId));
          } else {
            for (int index = sdoCols.size(); index < colIndex[0]; index++) {
              sdoCols.add(null);
            }
            // load srid for this col
            sdoCols.add(new Integer(srId));
          }
        } else {
        print("isArrEntry is FALSE");
        }
        
      }//while
    } finally {
      if(rs!=null)
        rs.close();
      if(ps!=null)
        ps.close();
      
      oracle.spatial.ws.Util.WLSClearStatement(conn, sql, true);
    }
  }

  /**
   * Recognises collection tables named CSW_RT_<id>_CL<k>$ whose column is COLLECTION_ITEM, writing
   * id to rtId[0] and k - 1 to colIndex[0]. CSW_RT_12_CL3$ gives 12 and 2. A parse failure returns
   * false, though rtId[0] may already have been written.
   */
  public boolean isArrEntry(String owner, String tableName, String colName, int [] rtId, int [] colIndex) {
    if (!colName.equals("COLLECTION_ITEM"))
      return false;
    try {
      int pos;
      if (tableName.indexOf("CSW_RT_") != 0) {
        return false;
      }
      pos = tableName.indexOf("$");
      // The first '$' must be the last character, so the name has exactly one '$' and it ends the
      // name.
      if (pos != tableName.length() - 1) {
        return false;
      }

      tableName = tableName.substring("CSW_RT_".length());

      pos = tableName.indexOf("_CL");
      if (pos == -1) {
        return false;
      }

      pos = tableName.indexOf("_CL");
      print (tableName.substring(0,pos));
      // The text before the first _CL must be a whole integer; otherwise parseInt throws and the
      // catch returns false.
      rtId[0] = Integer.parseInt(tableName.substring(0,pos));

      pos = tableName.indexOf("_CL") + 3;
      print (tableName);
      print (tableName.substring(0,tableName.length()));
      print (tableName.substring(pos,tableName.length()-1));
      //cuts off $ also
      
      colIndex[0] = Integer.parseInt(tableName.substring(pos,tableName.length()-1)) - 1;

    } catch (NumberFormatException nfe) {
      return false;
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Compares each type's DATAPOINTER with dpName ignoring case and returns every matching key; a
   * type with no DATAPOINTER makes toUpperCase throw NullPointerException.
   */
  public ArrayList getRecordTypes(String dpName) {
    ArrayList al = new ArrayList();
    Hashtable rTypeHt;
    String rTypeName;
    Enumeration en = this.typeInfo.keys();
    while (en.hasMoreElements()) {
      rTypeName = (String) en.nextElement();
      rTypeHt = (Hashtable) this.typeInfo.get(rTypeName);
      if (((String) rTypeHt.get(CSWConstants.DATAPOINTER)).toUpperCase().equals(
        dpName.toUpperCase())) {
        al.add(rTypeName);
      }
    }
    return al;
  }

  /**
   * Reads the digits after the SPATIALCOL prefix, so SPATIALCOL12 gives 12.
   */
  public int getColumnIndex(String colName) {
    return (new Integer(colName.substring("SPATIALCOL".length()))).intValue();

  }

  /**
   * str must be non-null since equals is called on it; list elements may be null.
   */
  static boolean isInArrayList(String str, ArrayList al) {
    String tempStr;
    for (int i = 0; i < al.size(); i++) {
      tempStr = (String) al.get(i);
      if (str.equals(tempStr)) {
        return true;
      }
    }
    return false;
  }
}//Class
