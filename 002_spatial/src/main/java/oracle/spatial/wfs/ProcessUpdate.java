/*
 * Applies the Update action of a WFS transaction to database feature tables. Each updated property
 * becomes SQL whose values are bound through CacheItem lists and run on the caller's connection.
 * The seven-argument processUpdate routes the request: non-document types touching collections or
 * object columns go to processUpdateComplexObject, uncached tables get a direct UPDATE, and
 * document types get an updateXML statement followed by a database procedure call for each
 * selected row. Cached paths first capture the keys or rowids of matching rows and append them, as
 * a DBOperationMetaData, to the shared dbOperationMetaDataList. Every caught exception is rethrown
 * through WFSProcessor.throwWFSException.
 */
package oracle.spatial.wfs;

import static oracle.spatial.ws.cache.CacheConstants.FIELD_SEP;
import static oracle.spatial.ws.cache.CacheConstants.NS_SEP;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheException;
import oracle.spatial.ws.cache.CacheItem;
import oracle.spatial.ws.cache.CacheManager;
import oracle.spatial.ws.cache.DateException;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProcessUpdate {

  /**
   * Per-operation state captured by the constructor: the connection, lock id, parsed Update
   * element, enclosing WFS request, response to fill, the operation's position in the transaction,
   * and the list shared by all operations that collects update metadata. The static entry points
   * below receive the same values as parameters.
   */
  protected Connection conn;
  protected String lockId;
  protected UpdateRequest updateRequest;
  protected WFSRequest wfsRequest;
  protected TransactionResponse transactionResponse;
  protected int operationsIndex;
  protected ArrayList dbOperationMetaDataList;
  /**
   * Shared class logger. Nearly all tracing here is at finest level and includes the generated SQL
   * text and, through WSProperties.logBindParams, the bound values.
   */
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.ProcessUpdate");

  /**
   * Stores the arguments as given, without checking them, so null arguments are accepted here.
   */
  public ProcessUpdate(Connection conn, String lockId, UpdateRequest updateRequest,
                        WFSRequest wfsRequest, TransactionResponse transactionResponse,
                        int operationsIndex, ArrayList dbOperationMetaDataList)
          throws WFSException {
    this.conn = conn;
    this.lockId = lockId;
    this.updateRequest = updateRequest;
    this.wfsRequest = wfsRequest;
    this.transactionResponse = transactionResponse;
    this.operationsIndex = operationsIndex;
    this.dbOperationMetaDataList = dbOperationMetaDataList;
  }

  static void processUpdateMT(Connection conn, String lockId, UpdateRequest updateRequest,
                        WFSRequest wfsRequest, TransactionResponse transactionResponse,
                        int operationsIndex, ArrayList dbOperationMetaDataList)
          throws WFSException {
  }

  /**
   * Process Update element of Transaction request
   */
  static void processUpdate(Connection conn, String lockId, UpdateRequest updateRequest,
                            WFSRequest wfsRequest, TransactionResponse transactionResponse,
                            int operationsIndex, ArrayList dbOperationMetaDataList)
          throws WFSException {

    // The enclosing request must be a TransactionRequest, or the cast throws ClassCastException.
    // Its root namespace attributes are prefix and URI pairs, and they drive prefix resolution in
    // where-clause and SET generation below.
    TransactionRequest transactionRequest = (TransactionRequest) wfsRequest.getRequest();

    // Three bind lists keep placeholder order straight. bindParams serves only the key-selection
    // query. keyParams collects the key values of every matched row. updateParams collects the SET
    // values, and keyParams is appended to it for the final UPDATE because the WHERE placeholders
    // come after the SET placeholders in the statement text.
    ArrayList bindParams = new ArrayList();
    ArrayList keyParams = new ArrayList();
    ArrayList updateParams = new ArrayList();
    String updateStr = "";
    String selectCriteria = "";
    OraclePreparedStatement ops = null;
    ArrayList rootAttrs = transactionRequest.getRootAttrs();

    try {
      // The string ftNS + NS_SEP + ftName is the cache key for this feature type in every
      // CacheManager lookup below. isGML3 is read only when relational values are converted by
      // populateCacheItem.
      String ftNS = updateRequest.getTypeNameNSURL();
      String ftName = updateRequest.getTypeName();
      boolean isGML3=false;
      if(wfsRequest.getCacheManager().isGML3(ftNS+NS_SEP+ftName))
          isGML3=true;
    // Complex-object handling is considered only for types that are not document based. A single
    // property mapping to a collection or object column sends the whole Update to
    // processUpdateComplexObject, which makes its own cached or uncached split, and this method
    // returns right after it.
    if(!wfsRequest.getCacheManager().isDocBasedFeatureType(ftNS+NS_SEP+ftName) && hasComplexObjectUpdatePattern(updateRequest,wfsRequest)){
        processUpdateComplexObject(conn,lockId,updateRequest,wfsRequest,transactionResponse,
                              operationsIndex,dbOperationMetaDataList);
        return;
    }
    else {
    logger.finest(" Begin processUpdate ");
    logger.finest(" ftNSUrl: " + ftNS + " ftName: " + ftName);

    // checkSQLName tests the table name against the fully qualified length limit before it is
    // spliced into SQL text. A SQLException raised there is reported as WFS-1013 by the handler at
    // the end of this method.
    String tableName = wfsRequest.getCacheManager().getFeatureTableName(ftNS + NS_SEP + ftName);
    tableName=Util.checkSQLName(tableName,CacheConstants.fullyQualifiedSchemaNameTableNameObjNameMaxLen);
    boolean isTableCached = wfsRequest.getCacheManager().isTableCached(tableName);
    logger.finest(" tableName : " + tableName);
    // Uncached tables are updated directly by the filter, without capturing keys first, so no
    // DBOperationMetaData entry is added for them. Document-based and relational types each take
    // their own overload.
    if(!isTableCached){
      if(wfsRequest.getCacheManager().isDocBasedFeatureType(ftNS+NS_SEP+ftName)){
        processUpdateDocBased(conn,lockId,updateRequest,wfsRequest,transactionResponse,
                              operationsIndex,ftNS,ftName,tableName);
      }else{
        processUpdate(conn,lockId,updateRequest,wfsRequest,transactionResponse,
                              operationsIndex,ftNS,ftName,tableName);
      }
      return;
    }
    // Cached document-based types use a variant that also records which rows changed; that variant
    // adds the metadata entry itself, so nothing more is done here.
    if(wfsRequest.getCacheManager().isDocBasedFeatureType(ftNS+NS_SEP+ftName)){
      processUpdateDocBasedCached(conn,lockId,updateRequest,wfsRequest,transactionResponse,
                              operationsIndex,ftNS,ftName,tableName,dbOperationMetaDataList);
      return;
    }
    // Key columns identify rows independently of the filter. generateWhereClause aliases the table
    // as t and fills bindParams with the values for the placeholders it writes, so that list is
    // bound only to the key query below.
    ArrayList keyColNamesList = WFSProcessor.getFtKeyColName(ftNS+NS_SEP+ftName,wfsRequest);
    String whereClause = wfsRequest.getCacheManager().
        generateWhereClause(conn, updateRequest.getFilter(),ftNS+NS_SEP+ftName,"t", rootAttrs,
        bindParams,wfsRequest.getScopedNSList());

    // Builds the key select list in key order. For key columns ID and VER the result is ' t.ID,
    // t.VER', and the same order later fixes the column positions read from the result set.
    String selectColsClause="";
      for(int i=0;i<keyColNamesList.size();i++){
        if(i<keyColNamesList.size()-1)
          selectColsClause=selectColsClause+" "+"t."+(String)keyColNamesList.get(i)+",";
        else
          selectColsClause=selectColsClause+" "+"t."+(String)keyColNamesList.get(i);
      }
    String selectMatchingKeys="SELECT  "+selectColsClause+" FROM "+tableName+" t where "+whereClause;

    OracleResultSet matchingIdsRS = null;

      // Matching keys are read before any property changes. The UPDATE and the recorded metadata
      // then address the rows the filter matched at this moment, rather than evaluating the filter
      // again after values change.
      try{
        ops = (OraclePreparedStatement)conn.prepareStatement(selectMatchingKeys);
      wfsRequest.getCacheManager().bindInputParams(conn,ops,bindParams);
      logger.finest("DB Command :" + selectMatchingKeys);
        WSProperties.logBindParams( logger,bindParams);
      matchingIdsRS = (OracleResultSet)ops.executeQuery();
        // prepare the objects for generating the column Objects
        ResultSetMetaData meta = matchingIdsRS.getMetaData();
        // Column type codes come from the query's metadata at 1-based positions i+1, which line up
        // with keyColNamesList because the select list was built in that order. xmlAtr holds, per
        // key column, the XML type information that getCacheItem needs to rebuild typed key
        // values.
        int[] typeCodes = new int[keyColNamesList.size()];
        for(int i=0;i<keyColNamesList.size();i++){
          typeCodes[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes(meta.getColumnTypeName(i+1));
        }
        Object	[]	xmlAtr = new Object[keyColNamesList.size()];
        for(int i=0;i<keyColNamesList.size();i++){
          xmlAtr[i] = wfsRequest.getCacheManager().findXMLTypeInfo(ftNS,ftName,((String)keyColNamesList.get(i)).toUpperCase());
        }// end preparing objects for generation of column Objects
        // Each row adds one parenthesized AND group, and groups are joined by OR. Two rows with
        // keys ID and VER give '( t.ID = ? and t.VER = ? )  OR ( t.ID = ? and t.VER = ? ) ', and
        // keyParams then holds four items in exactly that placeholder order.
        boolean firstRow =true;
      while(matchingIdsRS.next()){
        if(firstRow==false)
          selectCriteria=selectCriteria+" OR ";
        else
          firstRow=false;
        String keysClause="";

        for(int i=0;i<keyColNamesList.size();i++){
        String colName = (String)keyColNamesList.get(i);
        // The key value is read from result column i+1 with the precomputed type code and XML
        // info, so it binds back with the same type it had in the table.
        CacheItem ci =
          wfsRequest.getCacheManager().getCacheItem(matchingIdsRS,(i+1),typeCodes[i],(String[])xmlAtr[i],wfsRequest);
        keyParams.add(ci);
        if(keysClause.equals(""))
          keysClause=keysClause+"( t."+colName +" = ?";
        else
          keysClause=keysClause+" and t."+colName+" = ?";
        if(i==keyColNamesList.size()-1)// last key col
          keysClause=keysClause+" ) ";
        }// end for for each key
        selectCriteria=selectCriteria+keysClause;
      } // end as long as you find further rows to process
      }finally{
        // Cleanup runs even when the query fails: result set first, then statement, then
        // WFSUtil.clearPreparedCallableStatementsfromWLS keyed by the same SQL text. The exception
        // still propagates to the handlers at the end of the method.
        if (matchingIdsRS != null)
          matchingIdsRS.close();
        if (ops != null)
          ops.close();
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn,selectMatchingKeys,true);
      }
      // Properties are parallel to updateRequest.getPropertyNodes(). item[0] is the property path,
      // item[1] its value node or null, and the node at the same index pi supplies the in-scope
      // namespace declarations for resolving that path.
      ArrayList prop = updateRequest.getProperties();

        for (int pi = 0; pi < prop.size(); pi++) {
          Object[] item = (Object[]) prop.get(pi);
          logger.finest("item[0] : "+ (String) item[0]);
          if(item[1]!=null)
            logger.finest("item[1] : " +  WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
          else
            logger.finest("item[1] is nULL");
          String itemName=(String)item[0];
          // XML-typed columns get their SET fragment from generateUpdateStr, which may add its own
          // binds to updateParams and leaves a companion item in xmlValContent.
          // setUpdateValContent then appends the converted value and that companion item, so they
          // follow the fragment's binds. With a null value node nothing more is appended.
          if(wfsRequest.getCacheManager().isXmlColType(rootAttrs,ftNS+NS_SEP+ftName,itemName,wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(pi))){
          ArrayList xmlValContent = new ArrayList();
          // construct nodeValue
          Node propVal = (Node) item[1];
          Node nodeVal=null;
          if(propVal!=null)
            nodeVal = WFSProcessor.getFirstNonWSChildNode(propVal);
          updateStr +=
              wfsRequest.getCacheManager().
              generateUpdateStr(rootAttrs,ftNS + NS_SEP + ftName, itemName, updateParams,xmlValContent,wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(pi),nodeVal)+
              ",";

          if(nodeVal!=null)
            setUpdateValContent(conn,nodeVal,updateParams, xmlValContent,wfsRequest);
          }else{

          // For relational columns, generateColumnType returns a descriptor array. Element 0 is
          // the column type given to populateCacheItem, element 1 is passed through to it as well,
          // and element 3 is the 'Y' flag tested below.
          String colAlias=WFSProcessor.generateColumnAlias(wfsRequest,ftNS+NS_SEP+ftName,itemName,(Node)updateRequest.getPropertyNodes().get(pi));
          logger.finest("in processUpdate colName  : " + colAlias);
          String[] generatedColType=WFSProcessor.generateColumnType(wfsRequest,ftNS+NS_SEP+ftName,itemName,(Node)updateRequest.getPropertyNodes().get(pi));
          String colType=generatedColType[0];//columnType
          Node propVal = (Node) item[1];
          CacheItem ci=new CacheItem();
          if(propVal!=null){
            // When element 3 is 'Y', the value's text is written into the statement as a scalar
            // subquery '(select <text> from dual)' instead of being bound, so no item is added to
            // updateParams for this column and placeholder order is unaffected.
            if(generatedColType[3]!=null && generatedColType[3].equals("Y")){
              Node node = WFSProcessor.getFirstNonWSChildNode(propVal);
              updateStr +=colAlias + " =  (select "+node.getNodeValue()+" from dual),";
            }
          else{
              // Ordinary values are bound. The SET fragment gets one '?', and populateCacheItem
              // converts the value node into a typed CacheItem using the request's namespace lists
              // and the GML version flag.
              updateStr +=colAlias + " =  ?,";
              WFSProcessor.populateCacheItem(conn,wfsRequest,colType,generatedColType[1],ci,propVal,wfsRequest.getNSList(),wfsRequest.getScopedNSList(),isGML3);
              updateParams.add(ci);
            }
          }
          else
            updateStr +=colAlias + " = null,";
        } // else
          }// end for updateProperties
        // Drops the trailing comma left by the last fragment. The Update must carry at least one
        // property: with none, updateStr is empty and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String dbUpdateStr =
            updateStr.substring(0,
                                updateStr.length() - 1);

        // When no row matched, selectCriteria is empty and '1=0' keeps the statement valid while
        // it updates nothing. Success status and a metadata entry are still recorded in that case.
        String dbUpdateCommand =
            "UPDATE " + tableName + " t SET " + dbUpdateStr + " where " +
            (selectCriteria.equals("") ? "1=0" : selectCriteria);
        logger.finest(" dbUpdateCommand : " + dbUpdateCommand);

        try {
          ops = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
          // Key values go after the SET values because their placeholders come later in the
          // statement text. Reversing the order would bind key values into SET columns.
          for(int i=0;i<keyParams.size();i++)
            updateParams.add((CacheItem)keyParams.get(i));

          wfsRequest.getCacheManager().bindInputParams(conn, ops, updateParams);

          logger.finest("DB Command :" + dbUpdateCommand);
            WSProperties.logBindParams( logger,updateParams);
          ops.executeUpdate();

        } finally {
          if (ops != null)
            ops.close();
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn,dbUpdateCommand,true);
        }
        // Success is recorded only after executeUpdate returns. The metadata entry, with op type
        // 2, stores the key criteria and the same keyParams list, so a later reader can address
        // exactly the rows touched here.
        transactionResponse.setStatusSuccess(true);
        transactionResponse.setHandle(transactionRequest.getHandle());
        DBOperationMetaData dbMetaData = new DBOperationMetaData();
        dbMetaData.setOpType(2);
        dbMetaData.setFeatureTypeNameNS(ftNS);
        dbMetaData.setFeatureTypeName(ftName);
        dbMetaData.setSelectCriteria(selectCriteria);
        dbMetaData.setBindParams(keyParams);
        dbOperationMetaDataList.add(dbMetaData);

    }

    } catch (java.sql.SQLException sqlex) {
      // Each handler marks the response failed, points its error locator at this Update's handle,
      // copies the exception message and rethrows through WFSProcessor.throwWFSException with a
      // code per exception type: WFS-1013 for SQL, WFS-1014 for geometry, WFS-1018 for cache and
      // WFS-1022 for I/O errors.
      transactionResponse.setStatusSuccess(false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(sqlex.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.error(sqlex);
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", sqlex);
    } catch (oracle.spatial.geometry.DataException geomex) {
      transactionResponse.setStatusSuccess(false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(geomex.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.error(geomex);
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1014", geomex);
    } catch (CacheException cacheex) {
      transactionResponse.setStatusSuccess(false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(cacheex.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1018", cacheex);
    } catch (java.io.IOException ioex) {
      transactionResponse.setStatusSuccess(false);
      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(ioex.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", ioex);
    } catch (DateException e) {
        // A DateException is rethrown as WFS-1024 without setting the response's status, locator
        // or message.
        WFSProcessor.throwWFSException(wfsRequest, "WFS-1024", e);
    }
  }

  /**
   * Converts the value node of an XML-typed column into a bind item and appends it, followed by
   * the first entry of xmlValContent, to updateParams. xmlValContent must hold at least one item,
   * as filled by generateUpdateStr, or get(0) throws IndexOutOfBoundsException.
   */
  static void setUpdateValContent(Connection conn,Node propVal,ArrayList updateParams,
                                  ArrayList xmlValContent,WFSRequest wfsRequest)throws IOException,SQLException{

    CacheItem ci = new CacheItem();
    // Text values are trimmed and typed by the cache manager's numeric tests in a fixed order,
    // float, double, long, then int, and the first test that passes decides the type. Long values
    // are carried as BigDecimal tagged Types.REAL. Non-numeric and empty text are bound as
    // VARCHAR.
    if(propVal.getNodeType()==Node.TEXT_NODE){
    String str_val=propVal.getNodeValue().trim();
    if(str_val!=null && !str_val.equals("") ){
        if(wfsRequest.getCacheManager().isNumeric(str_val)){
        if(wfsRequest.getCacheManager().isFloat(str_val)){
          ci.setContent(new Float(str_val));
          ci.setType(Types.FLOAT);
        }else if(wfsRequest.getCacheManager().isDouble(str_val)){
          ci.setContent(new Double(str_val));
          ci.setType(Types.DOUBLE);
        }else if(wfsRequest.getCacheManager().isLong(str_val)){
          ci.setContent(new BigDecimal(str_val));
          ci.setType(Types.REAL);
        }
        else if(wfsRequest.getCacheManager().isInt(str_val)){
          ci.setContent(new Integer(str_val));
          ci.setType(Types.INTEGER);
        }
      }else{
        ci.setContent(str_val);
        ci.setType(Types.VARCHAR);
      }
    }
    else{
        ci.setContent(str_val);
        ci.setType(Types.VARCHAR);
    }
    updateParams.add(ci);
    updateParams.add((CacheItem)xmlValContent.get(0));
    }
    else{
      // Element values are deep-imported into a fresh XMLDocument, printed to a string and wrapped
      // in an XMLType created on conn. That is why this method needs the connection and can throw
      // IOException or SQLException.
      XMLDocument doc = new XMLDocument();
      Node impNode = doc.importNode(propVal, true);
      doc.appendChild(impNode);
      StringWriter strWriter = new StringWriter();
      doc.print(new PrintWriter(strWriter));
      String blobStr = strWriter.toString();
      XMLType xmlNodeVal = new XMLType(conn,blobStr);
      ci.setType(CacheConstants.XML_TYPE);
      ci.setContent(xmlNodeVal);
      updateParams.add(ci);
      updateParams.add((CacheItem)xmlValContent.get(0));
    }
  }

  /**
   * Removes ns.length() leading characters from every slash-separated step: 'gml:a/gml:b' with ns
   * 'gml:' becomes 'a/b'. StringTokenizer drops empty steps, so a leading slash also disappears,
   * and a step shorter than ns throws StringIndexOutOfBoundsException.
   */
  static String trimNSSpatialPath(String spatialPath, String ns){
  if (spatialPath.indexOf("/") < 0) { //no child
      spatialPath = spatialPath.substring(ns.length());
    }
    else { //has child element
      StringTokenizer tokens = new StringTokenizer(spatialPath, "/");
      String temp = "";
      boolean first = true;
      while (tokens.hasMoreTokens()) {

        String value = tokens.nextToken();
        if (first) {
          temp = temp +  value.substring(ns.length());
          first = false;
        }
        else {
          temp = temp + "/" + value.substring(ns.length());
        }
      }
      spatialPath = temp;
    }
    return spatialPath;

  }

  // true if any updated property maps to a collection or a complex object
  static boolean hasComplexObjectUpdatePattern(UpdateRequest updateRequest,WFSRequest wfsRequest)throws WFSException{

    // analysePath writes the path kind into pathType[0] from the type key, the property path and
    // the property's source node; pathInfo is filled but not read here. The loop stops at the
    // first property of kind 1 or 2, and an empty property list gives false.
    String typeNameNS = updateRequest.getTypeNameNSURL();
    String typeName = updateRequest.getTypeName();
    ArrayList prop = updateRequest.getProperties();
    for (int pi = 0; pi < prop.size(); pi++) {
      Object[] item = (Object[]) prop.get(pi);
      logger.finest("item[0] : "+(String) item[0]);
      if(item[1]!=null)
        logger.finest("item[1] : "+WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
      else
        logger.finest("item[1] is NULL");
      String itemName=(String)item[0];
      String[] pathType = new String[1];
      String[] pathInfo = new String[4];
      wfsRequest.analysePath(typeNameNS + NS_SEP + typeName, itemName, pathType, pathInfo,(Node)updateRequest.getPropertyNodes().get(pi));
      if (pathType[0].equals("1") || pathType[0].equals("2")){ // collection || complex object
        logger.finest("Returning true");
        return true;
      }
    }
    logger.finest("Returning false");
    return false;
  }

  static boolean hasSpatialArrPathSepInfo(String spatialPath, String tableType,
                                           WFSRequest wfsRequest) {
    // True only when the cache holds a separator table for this type and spatialPath is one of its
    // keys. A missing table gives false rather than an exception.
    boolean hasSpatialArrPathSepInfo = false;
    Hashtable spatialArrSeparator = wfsRequest.getCacheManager().getFeatureTypeSpatialArrColInfo(tableType);
    if(spatialArrSeparator==null)
      return hasSpatialArrPathSepInfo;
    if (spatialArrSeparator.get(spatialPath) != null)
        hasSpatialArrPathSepInfo = true;
    return hasSpatialArrPathSepInfo;
  }
  /**
   * Counts how often spatialPath occurs across all inner lists of the type's spatial column list.
   * The first match sets 1 and each later one adds 1, so [[a, b], [a]] with 'a' gives 2; a missing
   * list or no match gives 0.
   */
  static int getSpatialArrPathCnt(String spatialPath, String tableType, WFSRequest wfsRequest) {
    ArrayList srids = wfsRequest.getCacheManager().getFeatureTypeSpatialColList(tableType);

    int spatialArrPathCnt = 0;

    if (srids != null) {
      boolean first = true;
      for (int i = 0; i < srids.size(); i++) {
        ArrayList indvSrids = (ArrayList) srids.get(i);
        for (int j = 0; j < indvSrids.size(); j++) {
          String path = (String) indvSrids.get(j);
          if (path.equals(spatialPath) && first) {
            spatialArrPathCnt = 1;
            first = false;
          }else if(path.equals(spatialPath))
            spatialArrPathCnt++;
        }

      }
    }
    return spatialArrPathCnt;
  }

  static boolean isSpatialCol(String propertyName, String ftTypeName,
                              ArrayList spColMap,String typeNameNS,ArrayList rootAttrs,
                              WFSRequest wfsRequest,Node sourceNode) {
    CacheManager cm = wfsRequest.getCacheManager();
    String res = null;
    // A trailing position predicate is removed before matching, so 'p:geom[2]' becomes 'p:geom'.
    // The test uses the first ']', so 'a[1]/b[2]' keeps its predicates. The namespace-expanded
    // path must equal one spatial path exactly.
    String propertyNamePath = propertyName;
    if(propertyName.indexOf("]")==propertyName.length()-1)
      propertyNamePath = propertyName.substring(0,propertyName.lastIndexOf("["));

    logger.finest("Innnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn isSpatialCol  : " + propertyNamePath);

      res = WFSProcessor.expandNSPath(propertyNamePath,typeNameNS,rootAttrs,cm,wfsRequest.getScopedNSList(),sourceNode);
      logger.finest("Innnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn res : " + res);
    for (int i = 0; i < spColMap.size(); i++) {
      ArrayList indArrList = (ArrayList) spColMap.get(i);
      for (int j = 0; j < indArrList.size(); j++) {
        String spatialPath = (String) indArrList.get(j);
        if (res != null && res.equals(spatialPath))
          return true;
        }
    }

    return false;
  }

  /**
   * Returns the outer-list position of the first spatial group containing the expanded path,
   * shifted by the trailing predicate number minus one. A match in group 2 for 'p:geom[3]' gives 2
   * + 3 - 1 = 4; without a predicate index stays 1 and there is no shift. No match gives -1, and a
   * non-numeric predicate throws NumberFormatException.
   */
  static int getSpatialColIndex(ArrayList spColMap, String propertyName,
                                String ftTypeName,String typeNameNS,ArrayList rootAttrs,
                                WFSRequest wfsRequest,Node sourceNode,String actualType) {
    CacheManager cm = wfsRequest.getCacheManager();
    String res = null;
    String propertyNamePath = propertyName;
    int index = 1;
    if(propertyName.indexOf("]")==propertyName.length()-1){
      String intStr = propertyName.substring(propertyName.lastIndexOf("[")+1,propertyName.lastIndexOf("]"));
      index = new Integer(intStr).intValue();
      propertyNamePath = propertyName.substring(0,propertyName.lastIndexOf("["));
    }

      res = WFSProcessor.expandNSPath(propertyNamePath,typeNameNS,rootAttrs,cm,wfsRequest.getScopedNSList(),sourceNode);

    for (int i = 0; i < spColMap.size(); i++) {
      ArrayList indArrList = (ArrayList) spColMap.get(i);
      for (int j = 0; j < indArrList.size(); j++) {
        String spatialPath = (String) indArrList.get(j);
        if (res != null && res.equals(spatialPath))
          return i+index-1;
        }
    }
    return -1;
  }

  static boolean isSpatialColSubset(String propertyName,
                                    ArrayList spACollOrdMap,
                                    ArrayList spACollMap) {
    logger.finest("in isSpatialColSubset : " + propertyName);
    // Plain substring test: true when any spatial path occurs anywhere in propertyName, so a
    // longer path below a spatial path also counts. A null map gives false.
    if (spACollOrdMap != null) {
      for (int i = 0; i < spACollOrdMap.size(); i++) {
        ArrayList indArrList = (ArrayList) spACollOrdMap.get(i);
        for (int j = 0; j < indArrList.size(); j++) {
          String spatialPath = (String) indArrList.get(j);
          logger.finest("in isSpatialColSubset item: " + spatialPath);
          if (propertyName.indexOf(spatialPath) > -1) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Three tests per spatial path: the property path contains it, it contains the property path at
   * a position after 0, or the two are equal. With spatial path '/a/b', the properties '/a/b/c'
   * and 'b' match, but '/a' does not, because '/a/b'.indexOf('/a') is 0.
   */
  static boolean isSpatialPathUpdateProperty(String propertyNamePath,
                                             ArrayList spACollOrdMap,
                                             ArrayList spACollMap) {
    logger.finest("in isSpatialPathUpdateProperty: " + propertyNamePath);
    if (spACollOrdMap != null) {
      for (int i = 0; i < spACollOrdMap.size(); i++) {
        ArrayList indArrList = (ArrayList) spACollOrdMap.get(i);
        for (int j = 0; j < indArrList.size(); j++) {
          String spatialPath = (String) indArrList.get(j);
          logger.finest("in isSpatialPathUpdatePropertyitem: " + spatialPath);
          if (propertyNamePath.indexOf(spatialPath) > -1 ||
              spatialPath.indexOf(propertyNamePath) > 0 ||
              propertyNamePath.equals(spatialPath)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Id-path counterpart of isSpatialColSubset over a flat list: true when any id path is a
   * substring of propertyName; a null list gives false.
   */
  static boolean isIdColSubset(String propertyName,
                               ArrayList spACollOrdId,
                               ArrayList spACollId) {
    logger.finest("in isIdColSubset: " + propertyName);
    if (spACollOrdId != null) {
      for (int i = 0; i < spACollOrdId.size(); i++) {
        String idPath = (String) spACollOrdId.get(i);
        logger.finest("in isIdColSubset item: " + idPath);
        if (propertyName.indexOf(idPath) > -1) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Id-path counterpart of isSpatialPathUpdateProperty with the same three tests, including the
   * rule that a property path found at position 0 of an id path matches only when the two are
   * equal.
   */
  static boolean isIdPathUpdateProperty(String propertyNamePath,
                                        ArrayList spACollOrdId,
                                        ArrayList spACollId) {
    logger.finest("in isIdPathUpdateProperty: " + propertyNamePath);
    if (spACollOrdId != null) {
      for (int i = 0; i < spACollOrdId.size(); i++) {
        String idPath = (String) spACollOrdId.get(i);
        logger.finest("in isIdPathUpdatePropertyitem: " + idPath);
        if (propertyNamePath.indexOf(idPath) > -1 || idPath.indexOf(propertyNamePath) > 0 ||
            propertyNamePath.equals(idPath)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Updates a document-based feature type whose table is not cached. All property changes become
   * one updateXML call on t.dataCol, limited by selection text that
   * WFSProcessor.processWhereClause derives from a distinct pkcol query. Afterwards every selected
   * row's document goes to processUpdateForRow and mdsys.wfs_trg_table_temp$ is emptied. No
   * DBOperationMetaData is recorded on this path.
   */
  static void processUpdateDocBased(Connection conn, String lockId, UpdateRequest updateRequest,
                            WFSRequest wfsRequest, TransactionResponse transactionResponse,
                            int operationsIndex,String ftNS,String ftName,String tableName)
          throws WFSException {

    TransactionRequest transactionRequest = (TransactionRequest) wfsRequest.getRequest();

    // bindParams receives the filter's binds from generateWhereClause. bindParamsList receives the
    // binds that processWhereClause returns for the selection text, used again when the affected
    // rows are read back.
    ArrayList bindParamsList = new ArrayList();
    OraclePreparedStatement ops = null;
    OracleResultSet rs = null;
    int updCount = 0;
    ArrayList bindParams = new ArrayList();
    ArrayList rootAttrs = transactionRequest.getRootAttrs();
    ArrayList nsList = transactionRequest.getNSList();

    //set Spatial Properties list for the selected feature type
    ArrayList spColMap = wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNS+NS_SEP+ftName);
    // spColMap groups spatial paths per spatial column and idColMap lists id paths; both come from
    // the cache and may be null, which the path tests below treat as no match. spatialColMap
    // becomes a bit string with one character per spatial group.
    String spatialColMap=null;
    //set Id Properties list for the selected feature type
    ArrayList idColMap = wfsRequest.getCacheManager().getFeatureTypeIdPathList(ftNS+NS_SEP+ftName);

    try {
    // updateXML arguments accumulate as (path, value) pairs after t.dataCol and are closed later
    // by one namespace placeholder. Two non-null properties give ' t.dataCol = updateXML(t.dataCol
    // , ?, ?, ?, ?, ?) '.
    String updateStr=" t.dataCol = updateXML(t.dataCol ";
    // The namespace string passed to updateXML starts with every root prefix bound to the feature
    // type namespace; aliasInfo[0] is the prefix and aliasInfo[1] the URI. Keying by prefix
    // collapses duplicate declarations.
    Hashtable modNSAliasList=new Hashtable();
    for(int k1=0;k1<rootAttrs.size();k1++){
      String[] aliasInfo = (String[])rootAttrs.get(k1);
      if(aliasInfo[1].equals(ftNS))
        modNSAliasList.put(aliasInfo[0],aliasInfo[1]);
    }
    ArrayList updateParams = new ArrayList();
    logger.finest(" Begin processUpdate ");
    logger.finest(" ftNSUrl: " + ftNS + " ftName: " + ftName);

    logger.finest(" tableName : " + tableName);

    // These three flags summarize the whole property list. spatialCollChanged selects a subquery
    // branch below, and hasSpatialPath and hasIdPath are passed to processUpdateForRow for every
    // row.
    int spatialCollChanged = 0;
    boolean hasSpatialPath=false;
    boolean hasIdPath = false;
    ArrayList prop = updateRequest.getProperties();

    // spUpdMap and spGSUpdMap start as one '0' per generic spatial collection path, with
    // spGSPathIdMap holding one null slot per path; three paths give '000', '000' and [null, null,
    // null]. Without such paths the maps stay null and the list empty, and they reach
    // processUpdateForRow that way.
    String spUpdMap=null;
    String spGSUpdMap=null;
    ArrayList spGSPathIdMap = new ArrayList();
    if(wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName)!=null){
      ArrayList gSrids =
          wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName);
      spUpdMap="";
      spGSUpdMap="";
      for(int i=0;i<gSrids.size();i++){
        spUpdMap+="0";
        spGSUpdMap+="0";
        spGSPathIdMap.add(null);
      }
    }

    // spatialColMap gets one '0' per spatial group; modifyUpdMap turns a position to '1' for each
    // group a property touches. It stays null when the type has no spatial columns.
    if(wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNS+NS_SEP+ftName)!=null){
      ArrayList srids =
          wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNS+NS_SEP+ftName);
      spatialColMap="";
      for(int i=0;i<srids.size();i++)
        spatialColMap+="0";

    }
      // For each property, accumulateNsAliasList adds the prefixes used in its path to the
      // namespace list sent with updateXML, and the value is narrowed to its first non-whitespace
      // child.
      for (int pi = 0; pi < prop.size(); pi++) {
        Object[] item = (Object[]) prop.get(pi);
        Node itemNode = updateRequest.getPropertyNode(pi);
        logger.finest("item[0] : "+(String) item[0]);
        if(item[1]!=null)
          logger.finest("item[1] : "+WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
        else
          logger.finest("item[1] is NULl");
        String itemName=(String)item[0];
          // process rootAttrs here
          WFSUtil.accumulateNsAliasList(itemName, rootAttrs, modNSAliasList);

          Node propVal = (Node) item[1];
          if(propVal!=null)
            propVal = WFSProcessor.getFirstNonWSChildNode(propVal);
          if(propVal==null)
            logger.finest("propertyVal is NULL");
          else
            logger.finest("propertyVal is NOT NULL");
          String tagValue = null;
          XMLType xmlTagValue = null;
          boolean nullProp=false;

          // Element values, meaning anything other than a text or attribute node, replace a whole
          // subtree: the path gets a leading slash and the value is bound as XMLType. Text,
          // attribute and absent values take the else branch and address the node's text.
          if(propVal!=null && propVal.getNodeType()!=Node.TEXT_NODE && propVal.getNodeType()!=Node.ATTRIBUTE_NODE ){
          // expandName, the namespace-expanded form of the path, is what the cache lookups below
          // compare against, while itemName keeps the request's prefixed form for the XPath sent
          // to updateXML.
          String expandName=WFSProcessor.expandNSPath(itemName,"",nsList,wfsRequest.getCacheManager(),wfsRequest.getScopedNSList(),itemNode);

          if(itemName.indexOf("/")!=0)
            itemName="/"+itemName;
          int[] hasSpatialArrPathSep = new int[1];
          hasSpatialArrPathSep[0]=0;
          // When the property changes a spatial collection, its position colIndex is marked in
          // spUpdMap unconditionally and in spGSUpdMap only if the separator flag is 1. While that
          // spGSUpdMap bit is still '0' and no id path has been seen, the concrete array path is
          // appended to the list at spGSPathIdMap[colIndex]. These steps expect the maps to exist
          // and colIndex to lie within them.
          if (WFSProcessor.isSpatialCollectionUpdateProperty(
                      WFSProcessor.getFirstNonWSChildNode(itemNode), wfsRequest.getCacheManager(),rootAttrs,wfsRequest.getScopedNSList(),ftNS+NS_SEP+ftName,hasSpatialArrPathSep)) {
            // this should be done for each node where spatial geom is added.

            spatialCollChanged = 1;
            String parentPath=WFSProcessor.getNormalizedPath(wfsRequest.getCacheManager(),expandName);
            int colIndex = WFSProcessor.getCollectionIndex(wfsRequest.getCacheManager(),ftNS+NS_SEP+ftName,parentPath);
            logger.finest("getCollectionIndex   ..... : " + colIndex);
            spUpdMap=modifyUpdMap(spUpdMap,colIndex);
            spGSUpdMap=modifyUpdMap(spGSUpdMap,colIndex,hasSpatialArrPathSep[0]);
            if(!hasIdPath&&spGSUpdMap.charAt(colIndex)=='0'){
              ArrayList gSpPathList = null;
              if(spGSPathIdMap.get(colIndex)==null){
                gSpPathList = new ArrayList();
                spGSPathIdMap.set(colIndex,gSpPathList);
              }else{
                gSpPathList = (ArrayList)spGSPathIdMap.get(colIndex);
              }
              String tPath = WFSProcessor.getActualSpatialArrPath(parentPath, expandName);
              gSpPathList.add(tPath);
            }
          }
          // Marks the touched spatial group in spatialColMap at the index getSpatialPathIndex
          // returns, and records that at least one spatial path changed.
          if(isSpatialPathUpdateProperty(expandName, spColMap, nsList)){
            // ensures atleast 1 spatial path is being modified
            int spatialPathIndex = WFSProcessor.getSpatialPathIndex(wfsRequest.getCacheManager(),ftNS+NS_SEP+ftName,expandName);
            spatialColMap=modifyUpdMap(spatialColMap,spatialPathIndex);
            hasSpatialPath=true;

          }

          // Once hasIdPath is set, later collection properties no longer add entries to
          // spGSPathIdMap, so property order affects that list.
          if(isIdPathUpdateProperty(expandName, idColMap, nsList)){
            hasIdPath=true;
          }

          //convert the propertyVal to blob strValue
          XMLDocument doc = new XMLDocument();
          // Serializes the element through a fresh XMLDocument into a string and wraps it as an
          // XMLType on conn, bound below as the replacement node.
          Node impNode = doc.importNode(propVal, true);
          doc.appendChild(impNode);
          StringWriter strWriter = new StringWriter();
          doc.print(new PrintWriter(strWriter));
          String blobStr = strWriter.toString();
          xmlTagValue = new XMLType(conn,blobStr);
          }
          else{
            // A missing value or empty text sets nullProp, which binds only the path and passes a
            // literal null as the new value.
            if(propVal!=null)
              tagValue = propVal.getNodeValue();
            else
              nullProp=true;
            if(tagValue==null || tagValue.equals("")){
              nullProp=true;
            }
            // Same collection, spatial and id bookkeeping as the element branch, applied here to
            // text, attribute and absent values.
            String expandName=WFSProcessor.expandNSPath(itemName,"",nsList,wfsRequest.getCacheManager(),wfsRequest.getScopedNSList(),itemNode);
            int[] hasSpatialArrPathSep = new int[1];
            hasSpatialArrPathSep[0]=0;
            if (WFSProcessor.isSpatialCollectionUpdateProperty(
                      WFSProcessor.getFirstNonWSChildNode(itemNode), wfsRequest.getCacheManager(),rootAttrs,wfsRequest.getScopedNSList(),ftNS+NS_SEP+ftName,hasSpatialArrPathSep)) {
              // this should be done for each node where spatial geom is added.
                spatialCollChanged=1;
                String parentPath=WFSProcessor.getNormalizedPath(wfsRequest.getCacheManager(),expandName);
                int colIndex = WFSProcessor.getCollectionIndex(wfsRequest.getCacheManager(),ftNS+NS_SEP+ftName,parentPath);

                spUpdMap=modifyUpdMap(spUpdMap,colIndex);
                spGSUpdMap=modifyUpdMap(spGSUpdMap,colIndex,hasSpatialArrPathSep[0]);
                if(!hasIdPath&&spGSUpdMap.charAt(colIndex)=='0'){
                  ArrayList gSpPathList = null;
                  if(spGSPathIdMap.get(colIndex)==null){
                    gSpPathList = new ArrayList();
                    spGSPathIdMap.set(colIndex,gSpPathList);
                  }else{
                    gSpPathList = (ArrayList)spGSPathIdMap.get(colIndex);
                  }
                  String tPath = WFSProcessor.getActualSpatialArrPath(parentPath, expandName);
                  gSpPathList.add(tPath);
                }
            }
          if(isSpatialPathUpdateProperty(expandName, spColMap, nsList)){
            // ensures atleast 1 spatial path is being modified
            int spatialPathIndex = WFSProcessor.getSpatialPathIndex(wfsRequest.getCacheManager(),ftNS+NS_SEP+ftName,expandName);
            spatialColMap=modifyUpdMap(spatialColMap,spatialPathIndex);
            hasSpatialPath=true;
          }

          if(isIdPathUpdateProperty(expandName, idColMap, nsList)){
            hasIdPath=true;
          }
            // Non-null text values address the node's text: 'p:name' becomes '/p:name/text()'.
            // Null values keep the node path '/p:name', so updateXML receives null for the node
            // itself.
            if(!nullProp){
              if(itemName.indexOf("/")!=0)
                itemName="/"+itemName+"/text()";
              else
                itemName=itemName+"/text()";
            }
             else{
                if(itemName.indexOf("/")!=0)
                  itemName="/"+itemName;
              }

          }
          // Placeholders and binds are appended in lockstep: the path item always, the value item
          // only when nullProp is false, matching ', ?, ?' or ', ?, null'.
          if(!nullProp)
            updateStr+=", ?, ?";
          else
            updateStr+=", ?, null";
          CacheItem ci1 = new CacheItem();
          ci1.setType(Types.VARCHAR);
          logger.finest("propertyPath : " + itemName);
          ci1.setContent(itemName);
          updateParams.add(ci1);
          // A null tagValue here means the element branch ran, so the XMLType value is bound;
          // otherwise the text is bound as VARCHAR.
          if(!nullProp){
          if(tagValue==null){
            CacheItem ci2 = new CacheItem();
            ci2.setType(CacheConstants.XML_TYPE);
            ci2.setContent(xmlTagValue);
            updateParams.add(ci2);
          }else {
            CacheItem ci2 = new CacheItem();
            ci2.setType(Types.VARCHAR);
            ci2.setContent(tagValue);
            logger.finest("valStr : " + tagValue);
            updateParams.add(ci2);
          }
          }
      }// end for updateProperties
    // When any id path changed, every position of spGSUpdMap is set to '1', replacing the
    // per-property marks; spGSPathIdMap is passed on to processUpdateForRow as it was gathered.
    if(hasIdPath&&wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName)!=null){
      ArrayList gSrids =
          wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName);
      spGSUpdMap="";
      for(int i=0;i<gSrids.size();i++){
        spGSUpdMap+="1";
      }
    }
    // Closes updateXML with a last placeholder. Its bind, the serialized namespace alias list, is
    // added after all path and value binds so that it matches that final position.
    String dbUpdateStr =
        updateStr+", ?) ";
        CacheItem ci1 = new CacheItem();
        ci1.setType(Types.VARCHAR);
        String nsAliasList = WFSUtil.getNSAliasStr(modNSAliasList);
        ci1.setContent(nsAliasList);
        logger.finest("nsAlias: " + nsAliasList);
        updateParams.add(ci1);
    String selectStr = "";
    // This overload of generateWhereClause also takes the index view join flag, index info and
    // spatial collection info, which decide the FROM shape of the selection query below; the
    // filter's binds go to bindParams.
    String whereClause=wfsRequest.getCacheManager().generateWhereClause(conn,updateRequest.getFilter(),ftNS+NS_SEP+ftName,"t",rootAttrs,bindParams,wfsRequest.getScopedNSList(),updateRequest.getIndexViewJoin(),updateRequest.getIndexInfo(),updateRequest.getSpatialCollInfo());
    Object[] initOPs = null;
    String dbUpdateCommand = null;
    logger.finest("updateStr clause : " + dbUpdateStr);

    logger.finest("Where clause : " + whereClause);
    // Without a filter the UPDATE has no restriction and touches every row, while
    // processWhereClause still derives selection text from an unfiltered distinct pkcol query so
    // the rows can be read back. initOPs[0] is that text and initOPs[1] its binds.
    if(whereClause==null || whereClause.equals("")){
      initOPs = WFSProcessor.processWhereClause("select distinct(t.pkcol) from "+tableName+"  t ",conn,bindParams,wfsRequest,updateParams);
      selectStr=(String)initOPs[0];
      bindParamsList=(ArrayList)initOPs[1];
      dbUpdateCommand =
        "UPDATE " + tableName + " t SET " + dbUpdateStr;
    } else{
      // With a filter, the selection query's FROM list depends on two switches: the index view
      // join adds generateXMLTableClause aliased v, and spatial collection info adds its
      // from-clause segment. Both values of spatialCollChanged produce the same four shapes, for
      // example 'tbl t, <xml table> v, <segment> where <filter>'.
      if(spatialCollChanged==1){
        if(!updateRequest.getIndexViewJoin()){
          if(updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)==null){
            initOPs =
                  WFSProcessor.processWhereClause("select distinct(t.pkcol) from "+tableName+"  t where "+whereClause,conn,bindParams,wfsRequest,updateParams);
              selectStr = (String)initOPs[0];
              bindParamsList=(ArrayList)initOPs[1];
          }else{
            String subQry=
            " select distinct(t.pkcol) from "+tableName+"  t,  "
              +updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName).generateFromClauseSegment()
              +" where "+whereClause;
            logger.finest("subqry: "+subQry);
            initOPs =
                WFSProcessor.processWhereClause(subQry,conn,bindParams,wfsRequest,updateParams);
            selectStr = (String)initOPs[0];
            bindParamsList=(ArrayList)initOPs[1];
          }

        }else{
          if(updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)==null){
            initOPs =
                  WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t,  "+wfsRequest.getCacheManager().generateXMLTableClause(ftNS+NS_SEP+ftName,updateRequest.getIndexInfo())+
                          " v where "+whereClause,conn,bindParams,wfsRequest,updateParams);
              selectStr = (String)initOPs[0];
              bindParamsList=(ArrayList)initOPs[1];
          } else {
          initOPs =
            WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t,  "+wfsRequest.getCacheManager().generateXMLTableClause(ftNS+NS_SEP+ftName,updateRequest.getIndexInfo())+
                    " v, "+updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName).generateFromClauseSegment()+
                    " where "+whereClause,conn,bindParams,wfsRequest,updateParams);
                selectStr = (String)initOPs[0];
                bindParamsList=(ArrayList)initOPs[1];
          }
        }
      // The selection text is appended after the SET clause, and the UPDATE is bound with
      // updateParams alone; processWhereClause was handed that list together with the filter
      // binds.
      dbUpdateCommand =
        "UPDATE " + tableName + " t SET " + dbUpdateStr +
        " "+selectStr;
      }
      else {
        if(!updateRequest.getIndexViewJoin()){
          if(updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)==null){
            initOPs =
                  WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t where "+whereClause,conn,bindParams,wfsRequest,updateParams);
              selectStr = (String)initOPs[0];
              bindParamsList=(ArrayList)initOPs[1];
          }else{
            initOPs =
                WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t, "+updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName).generateFromClauseSegment()+
                        " where "+whereClause,conn,bindParams,wfsRequest,updateParams);
                selectStr = (String)initOPs[0];
                bindParamsList=(ArrayList)initOPs[1];
          }
        }else{
          if(updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)==null){
            initOPs =
                  WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t, "+wfsRequest.getCacheManager().generateXMLTableClause(ftNS+NS_SEP+ftName,updateRequest.getIndexInfo())+
                          " v where "+whereClause,conn,bindParams,wfsRequest,updateParams);
              selectStr = (String)initOPs[0];
              bindParamsList=(ArrayList)initOPs[1];
          } else {
          initOPs =
            WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t, "+wfsRequest.getCacheManager().generateXMLTableClause(ftNS+NS_SEP+ftName,updateRequest.getIndexInfo())+
                    " v, "+updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName).generateFromClauseSegment()+
                    " where "+whereClause,conn,bindParams,wfsRequest,updateParams);
                selectStr = (String)initOPs[0];
                bindParamsList=(ArrayList)initOPs[1];
          }
        }
        dbUpdateCommand =
          "UPDATE " + tableName + " t SET " + dbUpdateStr +
          " "+selectStr;
        }
    }

    logger.finest(" dbUpdateCommand : " + dbUpdateCommand);

      // Proceeds when the selection text is non-empty or null. An empty text skips the update, the
      // per-row calls and the temp-table cleanup, yet success is still reported below.
      if((selectStr==null) || !selectStr.equals("")){
        try {
          ops = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);

          wfsRequest.getCacheManager().bindInputParams(conn, ops, updateParams);

          logger.finest("DB Command :" + dbUpdateCommand);
            WSProperties.logBindParams( logger,updateParams);

          // updCount is only logged.
          updCount = ops.executeUpdate();
          logger.finest(" updateCount : " + updCount);
          ops.execute();
        } finally {
          if (ops != null)
            ops.close();
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn,dbUpdateCommand,true);
        }
           // Reads pkcol and datacol of the affected rows back with the same selection text and
           // its own bind list, so each row's updated document can be passed on.
           String selectSubQry=null;
           if(selectStr!=null)
               selectSubQry = " select t.pkcol, t.datacol from "+tableName+"  t  "+selectStr;
           else
             selectSubQry = " select t.pkcol, t.datacol from "+tableName+"  t  ";
           ArrayList neigbours = null;
           try {
             ops = (OraclePreparedStatement)conn.prepareStatement(selectSubQry);

              if(selectStr!=null)
                wfsRequest.getCacheManager().bindInputParams(conn,ops,bindParamsList);
             logger.finest("DB Query Command :" + selectSubQry);
               WSProperties.logBindParams( logger,bindParamsList);
             rs = (OracleResultSet)ops.executeQuery();
             // For every affected row, the updated document is read both as XMLType and as a DOM
             // document and handed to processUpdateForRow with the maps built above. Keys for
             // which the procedure returns a different value are gathered in neigbours.
             while(rs.next()){
               String keyVal = rs.getString(1);
               XMLType sourceDoc = XMLType.createXML(rs.getOPAQUE(2));
               XMLDocument sourceDoc1 = (XMLDocument)sourceDoc.getDocument();
               String[] regenKeyVal = new String[1];
               processUpdateForRow(conn,keyVal,ftNS,ftName,sourceDoc,sourceDoc1,spatialColMap,
                            spUpdMap,spGSUpdMap,hasIdPath,hasSpatialPath,spGSPathIdMap,wfsRequest,regenKeyVal);
               if(!regenKeyVal[0].equals(keyVal)){
                 if(neigbours==null)
                   neigbours = new ArrayList();
                 neigbours.add(keyVal);
               }
           }// end for while(rs.next())
            }finally{
               if (ops != null)
                 ops.close();
                if(rs!=null)
                  rs.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,selectSubQry,true);
            }
            // The UPDATE leaves entries in mdsys.wfs_trg_table_temp$; the cached variant reads
            // their rowids right after it. Emptying the table after the per-row calls keeps the
            // next operation on this connection from reading this one's entries.
            OraclePreparedStatement	ops1	=	null;
            String	xmlExistsStr = null;
            try{
              xmlExistsStr = "delete from mdsys.wfs_trg_table_temp$ ";
              ops1 = (OraclePreparedStatement)conn.prepareStatement(xmlExistsStr);
              logger.finest("DB Command : " + xmlExistsStr);
              ops1.executeUpdate();
            }finally {
              if (ops1 != null)
                ops1.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,xmlExistsStr,true);
            }

          }

    transactionResponse.setStatusSuccess(true);
      transactionResponse.setHandle(transactionRequest.getHandle());
    }
catch (java.sql.SQLException sqlex) {
  // Same failure mapping as the relational path, plus XSLException from reading row documents or
  // from the procedure call, reported as WFS-1022 like I/O errors.
  transactionResponse.setStatusSuccess(false);
  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(sqlex.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  logger.error(sqlex);
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", sqlex);
} catch (oracle.spatial.geometry.DataException geomex) {
  transactionResponse.setStatusSuccess(false);
  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(geomex.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  logger.error(geomex);
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1014", geomex);
} catch (CacheException cacheex) {
  transactionResponse.setStatusSuccess(false);
  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(cacheex.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  logger.error(cacheex);
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1018", cacheex);
} catch (java.io.IOException ioex) {
  transactionResponse.setStatusSuccess(false);
  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(ioex.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  logger.error(ioex);
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", ioex);
} catch (XSLException e) {
  transactionResponse.setStatusSuccess(false);
  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(e.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", e);
}
  }

  /**
   * Calls mdsys.sdo_wfs_process.preProcessUpdate for one updated row.
   * reGenKeyVal[0] receives the key value returned by the procedure.
   */
  public static void processUpdateForRow(Connection conn,String keyVal,
                            String ftNS, String ftName, XMLType sourceDoc,XMLDocument doc,String spatialColMap,
                            String spUpdMap,String spGSUpdMap,boolean hasIdPath,boolean hasSpatialPath,
                            ArrayList<ArrayList<String>> spGSPathIdMap , WFSRequest wfsRequest,String[] reGenKeyVal)throws SQLException, XSLException{
      // Builds the anonymous block call one argument at a time. Each optional argument becomes
      // either '?' with a matching CacheItem in params or a literal null, so argument positions
      // stay fixed while params holds only the bound values, in order.
      ArrayList params = new ArrayList();
      logger.finest("BEGIN");
      String str="begin mdsys.sdo_wfs_process.preProcessUpdate( ";
      OracleCallableStatement ops = null;
      try{
        // The document argument is bound as XMLType when present and passed as null otherwise.
        if(sourceDoc != null) {
            CacheItem ci = new CacheItem();
            ci.setContent(sourceDoc);
            ci.setType(CacheConstants.XML_TYPE);
            params.add(ci);
            str+=" ?";
          }
          else{
            str+=" null";
          }
          // The old key value is always bound as VARCHAR; the procedure's OUT value is later
          // compared with it.
          CacheItem ci = new CacheItem();
          ci.setContent(keyVal);
          ci.setType(Types.VARCHAR);
          params.add(ci);
          str+=", ?";
          // Bit strings are turned into lists and bound as SQL string collections on conn; when
          // the conversion yields null, a null argument is passed instead.
          ArrayList spMap=WFSProcessor.convertStringToArrayList(spatialColMap);
          logger.finest("spColMap: "+spatialColMap);
          if(spMap!=null){
              CacheItem ci1 = new CacheItem();
              ci1.setContent(WFSUtil.convertArrayListToStringList(spMap,conn));
              ci1.setType(Types.ARRAY);
              params.add(ci1);
              str+=", ?";
          }
          else{
            str+=", null";
          }
          // spGSUpdMap is passed the same way, after any id-path override applied by the caller.
          ArrayList spAMap=WFSProcessor.convertStringToArrayList(spGSUpdMap);
          logger.finest("spArrFullMap: "+spGSUpdMap);
          if(spAMap!=null){
            CacheItem ci1 = new CacheItem();
            ci1.setContent(WFSUtil.convertArrayListToStringList(spAMap,conn));
            ci1.setType(Types.ARRAY);
            params.add(ci1);
            str+=", ?";
          }
          else{
            str+=", null";
          }
          // Id paths are sent only when an id path was actually updated, after
          // WFSProcessor.processIdPaths has prepared them.
          ArrayList idCList = wfsRequest.getCacheManager().getFeatureTypeIdPathList(ftNS+NS_SEP+ftName);
          if(idCList!=null&&hasIdPath){
              CacheItem ci1 = new CacheItem();
              ci1.setContent(WFSUtil.convertArrayListToStringList(WFSProcessor.processIdPaths(idCList),conn));
              ci1.setType(Types.ARRAY);
              params.add(ci1);
              str+=", ?";
          }
          else{
            str+=", null";
          }
          // The type's original spatial paths are sent when the list is non-empty; the next
          // argument derives from the same list.
          ArrayList spList = wfsRequest.getCacheManager().getFeatureTypeOrigSpatialColList(ftNS+NS_SEP+ftName);
          if(spList!=null && spList.size()>0){
              CacheItem ci1 = new CacheItem();
              ci1.setContent(WFSUtil.convertArrayListToStringList(spList,conn));
              ci1.setType(Types.ARRAY);
              params.add(ci1);
              str+=", ?";
          }
          else{
            str+=", null";
          }
          // processSpatialPaths combines the original spatial paths with spatialColMap into a list
          // of lists, bound as a nested string collection.
          if(spList!=null && spList.size()>0){
          CacheItem ci1 = new CacheItem();
          ArrayList procSp = WFSProcessor.processSpatialPaths(spList,spatialColMap);
          logger.finest("processedSpatialPaths BEG");
          WFSProcessor.logArrayList(procSp);
          logger.finest("processedSpatialPaths END ");
          ci1.setContent(WFSUtil.convertArrayListToStringListList(procSp,conn));
          ci1.setType(Types.ARRAY);
          params.add(ci1);
          str+=", ?";
          }else{
            str+=", null";
          }
          ArrayList spSrs = wfsRequest.getCacheManager().getFeatureTypeSpatialSrsInfo(ftNS+NS_SEP+ftName);
          if(spSrs!=null && spSrs.size()>0){
              CacheItem ci1 = new CacheItem();
              ci1.setContent(WFSUtil.convertArrayListToStringListList(spSrs,conn));
              ci1.setType(Types.ARRAY);
              params.add(ci1);
              str+=", ?";
          }
          else{
            str+=", null";
          }
          // Generic collection path arguments depend on the row's own document, so
          // processSpatialArrUpdPaths runs for every row, using the two update maps and the
          // per-collection path lists gathered by the caller.
          ArrayList spArrPaths = wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName);
          if(spArrPaths!=null && spArrPaths.size()>0){
              CacheItem ci1 = new CacheItem();
            ArrayList spArrRes = WFSProcessor.processSpatialArrUpdPaths(doc,spArrPaths,spUpdMap,spGSUpdMap,spGSPathIdMap);
            logger.finest("spArrRes Beg");
            WFSProcessor.logArrayList(spArrRes);
            logger.finest("spArrRes End");
              ci1.setContent(WFSUtil.convertArrayListToStringListList(spArrRes,conn));
              ci1.setType(Types.ARRAY);
              params.add(ci1);
              str+=", ?";
          }
          else{
            str+=", null";
          }
          // Spatial array SRS information is bound as a nested string collection when present,
          // otherwise null.
          ArrayList spArrSRS = wfsRequest.getCacheManager().getFeatureTypeSpatialArrSrsInfo(ftNS+NS_SEP+ftName);
          if(spArrSRS!=null && spArrSRS.size()>0){
              CacheItem ci1 = new CacheItem();
              ci1.setContent(WFSUtil.convertArrayListToStringListList(spArrSRS,conn));
              ci1.setType(Types.ARRAY);
              params.add(ci1);
              str+=", ?";
          }
          else{
            str+=", null";
          }

          // The namespace argument is always bound: a null namespace, or one equal to
          // WFSConstants.NULL, is sent as that marker string.
          if(ftNS!=null && !ftNS.equals(WFSConstants.NULL)){
              CacheItem cim = new CacheItem();
              cim.setContent(ftNS);
              cim.setType(Types.VARCHAR);
              params.add(cim);
              str+=", ?";
          }
          else{
            CacheItem cim = new CacheItem();
            cim.setContent(WFSConstants.NULL);
            cim.setType(Types.VARCHAR);
            params.add(cim);
            str+=", ?";
          }
          // A null ftName becomes a literal null argument; otherwise it is bound as VARCHAR.
          if(ftName!= null){
            CacheItem cim = new CacheItem();
            cim.setContent(ftName);
            cim.setType(Types.VARCHAR);
            params.add(cim);
            str+=", ?";
          }else{
            str+=", null";
          }
            // The feature type id is bound as NUMERIC. The table name is split at its first dot
            // into two VARCHAR arguments, so 'APP.ROADS' gives 'APP' and 'ROADS'. A name without a
            // dot makes substring(0, -1) throw StringIndexOutOfBoundsException, so the cached name
            // must be schema-qualified.
            CacheItem ciim = new CacheItem();
            int ftId = wfsRequest.getCacheManager().getFeatureTypeId(ftNS+NS_SEP+ftName);
            ciim.setContent(new Integer(ftId));
            ciim.setType(Types.NUMERIC);
            params.add(ciim);
            str+=", ?";
            ciim = new CacheItem();
            String dftName = wfsRequest.getCacheManager().getFeatureTableName(ftNS+NS_SEP+ftName);
            ciim.setContent(dftName.substring(0,dftName.indexOf(".")));
            ciim.setType(Types.VARCHAR);
            params.add(ciim);
            str+=", ?";
            ciim = new CacheItem();
            ciim.setContent(dftName.substring(dftName.indexOf(".")+1));
            ciim.setType(Types.VARCHAR);
            params.add(ciim);
            str+=", ?";
            // The SRS namespace is bound when the cache has one, otherwise passed as null.
            String ns = wfsRequest.getCacheManager().getFeatureTypeSRSNS(ftNS+NS_SEP+ftName);
            if(ns!=null){
              ciim = new CacheItem();
              ciim.setContent(ns);
              ciim.setType(Types.VARCHAR);
              params.add(ciim);
              str+=", ?";
            }else{
              str+=", null";
            }
            // Only the GML3 case binds a value, 'Y'; otherwise a literal null is passed, so the
            // 'N' default is never sent.
            boolean isGML3=wfsRequest.getCacheManager().isGML3(ftNS+NS_SEP+ftName);
            String gml3="N";
            if(isGML3)
              gml3="Y";
            if(isGML3){
              ciim = new CacheItem();
              ciim.setContent(gml3);
              ciim.setType(Types.VARCHAR);
              params.add(ciim);
              str+=", ?";
            }else{
              str+=", null";
            }
          // SRID lists are bound as number collections via convertArrayListToSDONUMLIST, or passed
          // as null when missing or empty.
          ArrayList spSRIDs = wfsRequest.getCacheManager().getFeatureTypeSpatialColSRIDList(ftNS+NS_SEP+ftName);
          if(spSRIDs!=null&& spSRIDs.size()>0){
              CacheItem ci1 = new CacheItem();
              logger.finest("getFeatureTypeSpatialColSRIDList");
              ci1.setContent(WFSUtil.convertArrayListToSDONUMLIST(spSRIDs,conn));
              ci1.setType(Types.ARRAY);
              params.add(ci1);
              str+=", ?";
          }
          else{
            str+=", null";
          }
          // Spatial array SRIDs follow the same rule as the spatial column SRIDs above.
          ArrayList spArrSRIDs = wfsRequest.getCacheManager().getFeatureTypeSpatialArrColSRIDList(ftNS+NS_SEP+ftName);
          if(spArrSRIDs!=null && spArrSRIDs.size()>0){

              CacheItem ci1 = new CacheItem();
              logger.finest("getFeatureTypeSpatialArrColSRIDList");
              ci1.setContent(WFSUtil.convertArrayListToSDONUMLIST(spArrSRIDs,conn));
              ci1.setType(Types.ARRAY);
              params.add(ci1);
              str+=", ?";
          }
          else{
            str+=", null";
          }
         // This numeric flag is 1 when a spatial path was updated, taken from hasSpatialPath, and
         // 0 otherwise. The block then ends with one more placeholder, for the VARCHAR OUT
         // argument.
         int hasId= 0;
         if(hasSpatialPath)
           hasId=1;
         CacheItem ciId = new CacheItem();
         ciId.setContent(new Integer(hasId));
         ciId.setType(Types.NUMERIC);
         params.add(ciId);
         str+=", ?,";
         str+=" ?); end;";
         logger.finest(" updateStr : " + str);
         logger.finest("List username: " + conn.getMetaData().getUserName());
         // The OUT parameter sits right after all bound inputs, at index params.size() + 1; with
         // 20 bound inputs it is 21. Its value, the regenerated key, is copied into reGenKeyVal[0]
         // for the caller to compare with the old key.
         ops = (OracleCallableStatement)conn.prepareCall(str);
         wfsRequest.getCacheManager().bindInputParams(conn, ops, params);
         ops.registerOutParameter((params.size() + 1), Types.VARCHAR);
         logger.finest("DB Command :" + str);
          WSProperties.logBindParams( logger,params);
          ops.execute();
          reGenKeyVal[0]=ops.getString(params.size() + 1);

      } finally {
        // The statement is closed and released from the helper's cache with false as the third
        // argument, where the prepared statements in this class pass true.
        if (ops != null)
          ops.close();
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn,str,false);
      }

  }

  /**
   * Returns a copy of a '0'/'1' string with position index set to '1'; any other character is
   * normalized to '1'. ('0100', 2) gives '0110'. An index outside the string changes nothing, and
   * a null map throws NullPointerException.
   */
  static String modifyUpdMap(String map,int index){
    String str ="";
    for(int i=0;i<map.length();i++){
        if(i==index)
          str+="1";
        else{
          if(map.charAt(i)=='0')
            str+="0";
          else
            str+="1";
        }
    }
    return str;
  }

  /**
   * Like the two-argument form, but the indexed position becomes '1' only when val is 1 and
   * otherwise keeps its current bit: ('0100', 2, 0) gives '0100' and ('0100', 2, 1) gives '0110'.
   */
  static String modifyUpdMap(String map,int index,int val){
    String str ="";
    for(int i=0;i<map.length();i++){
        if(i==index){

          if(val==1)
            str+="1";
          else
          {if(map.charAt(i)=='0')
              str+="0";
            else
              str+="1";
          }
        }else{
          if(map.charAt(i)=='0')
            str+="0";
          else
            str+="1";
        }
    }
    return str;
  }

  /**
   * Cached counterpart of processUpdateDocBased with the same updateXML statement, selection and
   * per-row procedure calls. After the UPDATE it reads rowids from mdsys.wfs_trg_table_temp$ to
   * build rowid criteria, and it appends a DBOperationMetaData holding those rowids plus any keys
   * the procedure regenerated.
   */
  static void processUpdateDocBasedCached(Connection conn, String lockId, UpdateRequest updateRequest,
                            WFSRequest wfsRequest, TransactionResponse transactionResponse,
                            int operationsIndex,String ftNS,String ftName,String tableName,ArrayList dbOperationMetaDataList)
          throws WFSException {

    TransactionRequest transactionRequest = (TransactionRequest) wfsRequest.getRequest();

    OraclePreparedStatement ops = null;
    OracleResultSet rs = null;
    int updCount = 0;
    ArrayList bindParams = new ArrayList();
    ArrayList keyParams = new ArrayList();
    String selectCriteria = "";
    ArrayList rootAttrs = transactionRequest.getRootAttrs();
    ArrayList nsList = transactionRequest.getNSList();

    //set Spatial Properties list for the selected feature type
    ArrayList spColMap = wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNS+NS_SEP+ftName);
    String spatialColMap=null;
    //set Id Properties list for the selected feature type
    ArrayList idColMap = wfsRequest.getCacheManager().getFeatureTypeIdPathList(ftNS+NS_SEP+ftName);

    try {
    String updateStr=" t.dataCol = updateXML(t.dataCol ";

    // Namespace alias seeding, map setup and per-property bookkeeping below follow
    // processUpdateDocBased step for step.
    Hashtable modNSAliasList=new Hashtable();
    for(int k1=0;k1<rootAttrs.size();k1++){
      String[] aliasInfo = (String[])rootAttrs.get(k1);
      if(aliasInfo[1].equals(ftNS))
        modNSAliasList.put(aliasInfo[0],aliasInfo[1]);
    }
      ArrayList updateParams = new ArrayList();
      logger.finest(" Begin processUpdate ");
      logger.finest(" ftNSUrl: " + ftNS + " ftName: " + ftName);

    logger.finest(" tableName : " + tableName);

      int spatialCollChanged = 0;
      boolean hasSpatialPath=false;
    boolean hasIdPath = false;
    ArrayList prop = updateRequest.getProperties();

    String spUpdMap=null;
    String spGSUpdMap=null;
    ArrayList spGSPathIdMap = new ArrayList();
    // One '0' per generic spatial collection path in both maps, with a null slot per path in
    // spGSPathIdMap; all stay null or empty when the type has none.
    if(wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName)!=null){
      ArrayList gSrids =
          wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName);
      spUpdMap="";
      spGSUpdMap="";
      for(int i=0;i<gSrids.size();i++){
        spUpdMap+="0";
        spGSUpdMap+="0";
        spGSPathIdMap.add(null);
      }
    }
    if(wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNS+NS_SEP+ftName)!=null){
      ArrayList srids =
          wfsRequest.getCacheManager().getFeatureTypeSpatialColList(ftNS+NS_SEP+ftName);
      spatialColMap="";
      for(int i=0;i<srids.size();i++)
        spatialColMap+="0";

    }
      // Each property adds a (path, value) pair to the updateXML call and updates the collection,
      // spatial and id flags used later by processUpdateForRow.
      for (int pi = 0; pi < prop.size(); pi++) {
        Object[] item = (Object[]) prop.get(pi);
        Node itemNode = updateRequest.getPropertyNode(pi);
        logger.finest("item[0] : "+(String) item[0]);
        if(item[1]!=null)
          logger.finest("item[1] : "+WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
        else
          logger.finest("item[1] is NUlL");
        String itemName=(String)item[0];
          // process rootAttrs here
          WFSUtil.accumulateNsAliasList(itemName, rootAttrs, modNSAliasList);

          Node propVal = (Node) item[1];
          if(propVal!=null)
            propVal = WFSProcessor.getFirstNonWSChildNode(propVal);
          String tagValue = null;
          boolean nullProp=false;
          XMLType xmlTagValue = null;
          if(propVal!=null && propVal.getNodeType()!=Node.TEXT_NODE && propVal.getNodeType()!=Node.ATTRIBUTE_NODE ){
          String expandName=WFSProcessor.expandNSPath(itemName,"",nsList,wfsRequest.getCacheManager(),wfsRequest.getScopedNSList(),itemNode);
          if(itemName.indexOf("/")!=0)
            itemName="/"+itemName;
          int[] hasSpatialArrPathSep = new int[1];
          hasSpatialArrPathSep[0]=0;
          if (WFSProcessor.isSpatialCollectionUpdateProperty(
                      WFSProcessor.getFirstNonWSChildNode(itemNode), wfsRequest.getCacheManager(),rootAttrs,wfsRequest.getScopedNSList(),ftNS+NS_SEP+ftName,hasSpatialArrPathSep)) {
            // this should be done for each node where spatial geom is added.

            spatialCollChanged = 1;
            String parentPath=WFSProcessor.getNormalizedPath(wfsRequest.getCacheManager(),expandName);
            int colIndex = WFSProcessor.getCollectionIndex(wfsRequest.getCacheManager(),ftNS+NS_SEP+ftName,parentPath);
            spUpdMap=modifyUpdMap(spUpdMap,colIndex);
            spGSUpdMap=modifyUpdMap(spGSUpdMap,colIndex,hasSpatialArrPathSep[0]);
            if(!hasIdPath&&spGSUpdMap.charAt(colIndex)=='0'){
              ArrayList gSpPathList = null;
              if(spGSPathIdMap.get(colIndex)==null){
                gSpPathList = new ArrayList();
                spGSPathIdMap.set(colIndex,gSpPathList);
              }else{
                gSpPathList = (ArrayList)spGSPathIdMap.get(colIndex);
              }
              String tPath = WFSProcessor.getActualSpatialArrPath(parentPath, expandName);
              gSpPathList.add(tPath);
            }
          }
          if(isSpatialPathUpdateProperty(expandName, spColMap, nsList)){
            // ensures atleast 1 spatial path is being modified
            int spatialPathIndex = WFSProcessor.getSpatialPathIndex(wfsRequest.getCacheManager(),ftNS+NS_SEP+ftName,expandName);
            spatialColMap=modifyUpdMap(spatialColMap,spatialPathIndex);
            hasSpatialPath=true;
          }
          if(isIdPathUpdateProperty(expandName, idColMap, nsList)){
            hasIdPath=true;
          }
          //convert the propertyVal to blob strValue
          XMLDocument doc = new XMLDocument();
          Node impNode = doc.importNode(propVal, true);
          doc.appendChild(impNode);
          StringWriter strWriter = new StringWriter();
          doc.print(new PrintWriter(strWriter));
          String blobStr = strWriter.toString();
          xmlTagValue = new XMLType(conn,blobStr);
          }
          else{
            // Unlike the uncached variant, empty text does not set nullProp here; it is bound as
            // an empty VARCHAR against the node's text().
            if(propVal!=null)
              tagValue = propVal.getNodeValue();
            else
              nullProp=true;
            String expandName=WFSProcessor.expandNSPath(itemName,"",nsList,wfsRequest.getCacheManager(),wfsRequest.getScopedNSList(),itemNode);
            int[] hasSpatialArrPathSep = new int[1];
            hasSpatialArrPathSep[0]=0;

            if (WFSProcessor.isSpatialCollectionUpdateProperty(
                      WFSProcessor.getFirstNonWSChildNode(itemNode), wfsRequest.getCacheManager(),rootAttrs,wfsRequest.getScopedNSList(),ftNS+NS_SEP+ftName,hasSpatialArrPathSep)) {
              // this should be done for each node where spatial geom is added.
                spatialCollChanged=1;
                String parentPath=WFSProcessor.getNormalizedPath(wfsRequest.getCacheManager(),expandName);
                int colIndex = WFSProcessor.getCollectionIndex(wfsRequest.getCacheManager(),ftNS+NS_SEP+ftName,parentPath);

                spUpdMap=modifyUpdMap(spUpdMap,colIndex);
                spGSUpdMap=modifyUpdMap(spGSUpdMap,colIndex,hasSpatialArrPathSep[0]);
                if(!hasIdPath&&spGSUpdMap.charAt(colIndex)=='0'){
                  ArrayList gSpPathList = null;
                  if(spGSPathIdMap.get(colIndex)==null){
                    gSpPathList = new ArrayList();
                    spGSPathIdMap.set(colIndex,gSpPathList);
                  }else{
                    gSpPathList = (ArrayList)spGSPathIdMap.get(colIndex);
                  }
                  String tPath = WFSProcessor.getActualSpatialArrPath(parentPath, expandName);
                  gSpPathList.add(tPath);
                }
            }
          if(isSpatialPathUpdateProperty(expandName, spColMap, nsList)){
            // ensures atleast 1 spatial path is being modified
            int spatialPathIndex = WFSProcessor.getSpatialPathIndex(wfsRequest.getCacheManager(),ftNS+NS_SEP+ftName,expandName);
            spatialColMap=modifyUpdMap(spatialColMap,spatialPathIndex);
            hasSpatialPath=true;
          }
            if(isIdPathUpdateProperty(expandName, idColMap, nsList)){
              hasIdPath=true;
            }
            if(!nullProp){
              if(itemName.indexOf("/")!=0)
                itemName="/"+itemName+"/text()";
              else
                itemName=itemName+"/text()";
            }
            else{
              if(itemName.indexOf("/")!=0)
                itemName="/"+itemName;
            }

          }
          if(!nullProp)
            updateStr+=", ?, ?";
          else
            updateStr+=", ?, null";
          // The path is bound first and the value second, matching the ', ?, ?' just appended; a
          // null value binds only the path.
          CacheItem ci1 = new CacheItem();
          ci1.setType(Types.VARCHAR);
          ci1.setContent(itemName);
          updateParams.add(ci1);
          if(!nullProp){
          if(tagValue==null){
            CacheItem ci2 = new CacheItem();
            ci2.setType(CacheConstants.XML_TYPE);
            ci2.setContent(xmlTagValue);
            updateParams.add(ci2);
          }else {
            CacheItem ci2 = new CacheItem();
            ci2.setType(Types.VARCHAR);
            ci2.setContent(tagValue);
            updateParams.add(ci2);
          }
          }
      }// end for updateProperties
    if(hasIdPath&&wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName)!=null){
      ArrayList gSrids =
          wfsRequest.getCacheManager().getGenericSpatialCollPathList(ftNS+NS_SEP+ftName);
      spGSUpdMap="";
      for(int i=0;i<gSrids.size();i++){
        spGSUpdMap+="1";
      }
    }
    // Closes updateXML; the namespace alias string is bound last to match the final placeholder.
    String dbUpdateStr = updateStr+", ?) ";
    CacheItem ci1 = new CacheItem();
    ci1.setType(Types.VARCHAR);
    ci1.setContent(WFSUtil.getNSAliasStr(modNSAliasList));
    updateParams.add(ci1);
    String selectStr = "";
    ArrayList bindParamsList = new ArrayList();
    // The filter's binds go to bindParams, which processWhereClause receives together with
    // updateParams.
    String whereClause=wfsRequest.getCacheManager().generateWhereClause(conn,updateRequest.getFilter(),ftNS+NS_SEP+ftName,"t",rootAttrs,bindParams,wfsRequest.getScopedNSList(),updateRequest.getIndexViewJoin(),updateRequest.getIndexInfo(),updateRequest.getSpatialCollInfo());

    Object[] initOPs ;
    String dbUpdateCommand;
    // Without a filter the UPDATE touches every row, while initOPs still supplies the text and
    // binds for reading the rows back.
    if(whereClause==null || whereClause.equals("")){
      initOPs = WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+" t ",conn,bindParams,wfsRequest,updateParams);
      selectStr=(String)initOPs[0];
      bindParamsList =(ArrayList)initOPs[1];

      dbUpdateCommand =
        "UPDATE " + tableName + " t SET " + dbUpdateStr;
    } else{
      // With a filter the FROM list of the selection query depends on the index view join and on
      // spatial collection info, giving the same four shapes whatever spatialCollChanged holds.
      if(spatialCollChanged==1){
        if(!updateRequest.getIndexViewJoin()){
          if(updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)==null){
            initOPs =
                  WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+" t where "+whereClause,conn,bindParams,wfsRequest,updateParams);
              selectStr = (String)initOPs[0];
              bindParamsList =(ArrayList)initOPs[1];
          }else{
            initOPs =
                WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+" t, "+updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)+
                        " where "+whereClause,conn,bindParams,wfsRequest,updateParams);
                selectStr = (String)initOPs[0];
                bindParamsList =(ArrayList)initOPs[1];
          }
        }else{
          if(updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)==null){
            initOPs =
                  WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+" t, "+wfsRequest.getCacheManager().generateXMLTableClause(ftNS+NS_SEP+ftName,updateRequest.getIndexInfo())+
                           "  v where "+whereClause,conn,bindParams,wfsRequest,updateParams);
              selectStr = (String)initOPs[0];
              bindParamsList =(ArrayList)initOPs[1];
          } else {
          initOPs =
            WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+" t, "+wfsRequest.getCacheManager().generateXMLTableClause(ftNS+NS_SEP+ftName,updateRequest.getIndexInfo())+
                     "  v, "+updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)+
                     "  where "+whereClause,conn,bindParams,wfsRequest,updateParams);
                selectStr = (String)initOPs[0];
                bindParamsList =(ArrayList)initOPs[1];
          }
        }

      dbUpdateCommand =
        "UPDATE " + tableName + " t SET  " + dbUpdateStr +
        " "+selectStr;
      }
      else {
        if(!updateRequest.getIndexViewJoin()){
          if(updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)==null){
            initOPs =
                  WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t where "+whereClause,conn,bindParams,wfsRequest,updateParams);
              selectStr = (String)initOPs[0];
              bindParamsList =(ArrayList)initOPs[1];
          }else{
            initOPs =
                WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t, "+updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)+
                        " "+" where "+whereClause,conn,bindParams,wfsRequest,updateParams);
                selectStr = (String)initOPs[0];
                bindParamsList =(ArrayList)initOPs[1];
          }
        }else{
          if(updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)==null){
            initOPs =
                  WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t, "+wfsRequest.getCacheManager().generateXMLTableClause(ftNS+NS_SEP+ftName,updateRequest.getIndexInfo())+
                      " v where "+whereClause,conn,bindParams,wfsRequest,updateParams);
              selectStr = (String)initOPs[0];
              bindParamsList =(ArrayList)initOPs[1];
          } else {
          initOPs =
            WFSProcessor.processWhereClause(" select distinct(t.pkcol) from "+tableName+"  t, "+wfsRequest.getCacheManager().generateXMLTableClause(ftNS+NS_SEP+ftName,updateRequest.getIndexInfo())+
                    " v, "+updateRequest.getSpatialCollInfo(ftNS+NS_SEP+ftName)+
                    "  where "+whereClause,conn,bindParams,wfsRequest,updateParams);
                selectStr = (String)initOPs[0];
                bindParamsList =(ArrayList)initOPs[1];
          }
        }
        dbUpdateCommand =
          "UPDATE " + tableName + " t SET " + dbUpdateStr +
          " "+selectStr;
        }
    }

    logger.finest(" dbUpdateCommand : " + dbUpdateCommand);

      // changedRows collects keys whose value the procedure regenerated; they become the
      // metadata's to-be-deleted keys.
      ArrayList changedRows = null;
      if((selectStr==null) || !selectStr.equals("")){
        try {
          ops = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);

          wfsRequest.getCacheManager().bindInputParams(conn, ops, updateParams);

          logger.finest("DB Command :" + dbUpdateCommand);
            WSProperties.logBindParams( logger,updateParams);

          updCount = ops.executeUpdate();
          logger.finest("UPDATE COUNT : " + updCount);
        } finally {
          if (ops != null)
            ops.close();
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,dbUpdateCommand,true);
        }
        // collect the rowids of the updated rows
        String rowIdQry = null;
        try {
          // Rows changed by the statement are read back as rowids from column r of
          // mdsys.wfs_trg_table_temp$. Each non-null rowid adds a ROWID bind and a 't.rowid = ?'
          // test joined by 'or', for example ' t.rowid = ? or t.rowid = ?' for two rows.
          rowIdQry = "select r from mdsys.wfs_trg_table_temp$ ";
          ops = (OraclePreparedStatement)conn.prepareStatement(rowIdQry);
          logger.finest("DB Command : " + rowIdQry);
          rs = (OracleResultSet)ops.executeQuery();
          int rowCnt = 1;
          while(rs.next()){
            if(rs.getROWID(1)!=null){
              String rowId = rs.getROWID(1).stringValue();
              logger.finest("wfs_trg_table_temp$ COUNT : " + rowId + "    : " + rowCnt++);
              CacheItem rowIdItem = new CacheItem();
              rowIdItem.setType(Types.ROWID);
              rowIdItem.setContent(rs.getROWID(1));
              keyParams.add(rowIdItem);
              if(selectCriteria.equals(""))
                selectCriteria=selectCriteria+" t.rowid = ?";
              else
                selectCriteria=selectCriteria+" or t.rowid = ?";
            }
          }
        } finally {
          if(rs!=null)
            rs.close();
          if (ops != null)
            ops.close();
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn,rowIdQry,true);
        }
          // Same read-back of affected rows as the uncached variant, taking the selection text and
          // its binds straight from initOPs.
          String selectSubQry = null;
          if(selectStr!=null)
              selectSubQry = " select t.pkcol, t.datacol from "+tableName+"  t  "+(String)initOPs[0];
          else
            selectSubQry = " select t.pkcol, t.datacol from "+tableName+"  t  ";

          try {
            ops = (OraclePreparedStatement)conn.prepareStatement(selectSubQry);

            if(selectStr!=null)
              wfsRequest.getCacheManager().bindInputParams(conn,ops,(ArrayList)initOPs[1]);
            logger.finest("DB Query Command :" + selectSubQry);
              WSProperties.logBindParams( logger,updateParams);
            rs = (OracleResultSet)ops.executeQuery();
            while(rs.next()){
              String keyVal = rs.getString(1);
              XMLType sourceDoc = XMLType.createXML(rs.getOPAQUE(2));
              XMLDocument sourceDoc1 = (XMLDocument)sourceDoc.getDocument();

              String[] regenKeyVal = new String[1];
              processUpdateForRow(conn,keyVal,ftNS,ftName,sourceDoc,sourceDoc1,spatialColMap,
                            spUpdMap,spGSUpdMap,hasIdPath,hasSpatialPath,spGSPathIdMap,wfsRequest,regenKeyVal);

              // The procedure must return a non-null key, or equals throws NullPointerException
              // here.
              if(!regenKeyVal[0].equals(keyVal)){
                if(changedRows==null)
                  changedRows = new ArrayList();
                changedRows.add(keyVal);
              }

            } // end for while (rs.next())

          }finally{
              if (ops != null)
                ops.close();
              if(rs!=null)
                rs.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,selectSubQry,true);
          }
          // Empties the temp table after its rowids have been read, so the next update starts with
          // an empty table.
          OraclePreparedStatement	ops1	=	null;
          try{
            String xmlExistsStr = "delete from mdsys.wfs_trg_table_temp$ ";
            ops1 = (OraclePreparedStatement)conn.prepareStatement(xmlExistsStr);
            logger.finest("DB Command : " + xmlExistsStr);
            ops1.executeUpdate();
          }finally {
            if (ops1 != null)
              ops1.close();
          }

        }

    transactionResponse.setStatusSuccess(true);
      transactionResponse.setHandle(transactionRequest.getHandle());

      // Metadata with op type 2 and the rowid criteria; when no rowid was read, selectCriteria and
      // keyParams stay empty.
      DBOperationMetaData dbMetaData = new DBOperationMetaData();
      dbMetaData.setOpType(2);
      dbMetaData.setFeatureTypeNameNS(ftNS);
      dbMetaData.setFeatureTypeName(ftName);
      dbMetaData.setSelectCriteria(selectCriteria);
      dbMetaData.setBindParams(keyParams);
      if(changedRows!=null)
        dbMetaData.setToBeDeletedKeys(changedRows);
      dbOperationMetaDataList.add(dbMetaData);

    }
catch (java.sql.SQLException sqlex) {
  // Failure mapping matches processUpdateDocBased, including XSLException reported as WFS-1022.
  transactionResponse.setStatusSuccess(false);

  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(sqlex.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  logger.error(sqlex);
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", sqlex);
} catch (oracle.spatial.geometry.DataException geomex) {
  transactionResponse.setStatusSuccess(false);

  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(geomex.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  logger.error(geomex);
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1014", geomex);
} catch (CacheException cacheex) {
  transactionResponse.setStatusSuccess(false);

  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(cacheex.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1018", cacheex);
} catch (java.io.IOException ioex) {
  transactionResponse.setStatusSuccess(false);

  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(ioex.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", ioex);
} catch (XSLException e) {
  transactionResponse.setStatusSuccess(false);

  transactionResponse.setErrorLocator(updateRequest.getHandle());
  transactionResponse.setMessage(e.getMessage());
  transactionResponse.setHandle(transactionRequest.getHandle());
  WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", e);
}
  }


  /**
   * Updates a relational feature type whose table is not cached.
   */
  static void processUpdate(Connection conn, String lockId, UpdateRequest updateRequest,
                            WFSRequest wfsRequest, TransactionResponse transactionResponse,
                            int operationsIndex,String ftNS,String ftName,String tableName)
          throws WFSException {

    TransactionRequest transactionRequest = (TransactionRequest) wfsRequest.getRequest();

    // One bind list serves the whole statement: SET values are added first, then
    // generateWhereClause appends the filter binds, matching their order in 'UPDATE ... SET ...
    // where <filter>'.
    ArrayList updateParams = new ArrayList();
    OraclePreparedStatement ops = null;
    String updateStr = "";
    ArrayList rootAttrs = transactionRequest.getRootAttrs();

    try {
      logger.finest(" Begin processUpdate ");
      logger.finest(" ftNSUrl: " + ftNS + " ftName: " + ftName);

      logger.finest(" tableName : " + tableName);
      ArrayList prop = updateRequest.getProperties();
      boolean isGML3=false;
        if(wfsRequest.getCacheManager().isGML3(ftNS+NS_SEP+ftName))
          isGML3=true;
    for (int pi = 0; pi < prop.size(); pi++) {
      Object[] item = (Object[]) prop.get(pi);

      logger.finest("item[0] : "+(String) item[0]);
      if(item[1]!=null)
        logger.finest("item[1] : "+WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
      else
        logger.finest("item[1] is NUll");
      String itemName=(String)item[0];

      // Column handling matches the cached relational path: XML columns go through
      // generateUpdateStr and setUpdateValContent, others through generateColumnAlias and
      // generateColumnType.
      if(wfsRequest.getCacheManager().isXmlColType(rootAttrs,ftNS+NS_SEP+ftName,itemName,wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(pi))){
        ArrayList xmlValContent = new ArrayList();
        // construct nodeValue
        Node propVal = (Node) item[1];
        Node nodeVal=null;
        if(propVal!=null)
          nodeVal = WFSProcessor.getFirstNonWSChildNode(propVal);
        updateStr +=
            wfsRequest.getCacheManager().
            generateUpdateStr(rootAttrs,ftNS + NS_SEP + ftName, itemName, updateParams,xmlValContent,wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(pi),nodeVal)+
            ",";

       if(nodeVal!=null)
        setUpdateValContent(conn,nodeVal,updateParams, xmlValContent,wfsRequest);

      }else{

       String colName=WFSProcessor.generateColumnAlias(wfsRequest,ftNS+NS_SEP+ftName,itemName,(Node)updateRequest.getPropertyNodes().get(pi));
       logger.finest("in processUpdate colName  : " + colName);
       String[] generatedColType=WFSProcessor.generateColumnType(wfsRequest,ftNS+NS_SEP+ftName,itemName,(Node)updateRequest.getPropertyNodes().get(pi));
       String colType=generatedColType[0];//columnType

       Node propVal = (Node) item[1];
       CacheItem ci = new CacheItem();
       if(propVal!=null){
         // A 'Y' in element 3 inlines the value text as a '(select <text> from dual)' subquery and
         // adds no bind for it.
         if(generatedColType[3]!=null && generatedColType[3].equals("Y")){
           Node node = WFSProcessor.getFirstNonWSChildNode(propVal);
           updateStr += colName + " =  (select "+node.getNodeValue()+" from dual),";
         }
       else{
        WFSProcessor.populateCacheItem(conn,wfsRequest,colType,generatedColType[1],ci,propVal,wfsRequest.getNSList(),wfsRequest.getScopedNSList(),isGML3);
        updateParams.add(ci);
        updateStr += colName + " =  ?,";
        }
       }
       else
         updateStr += colName + " = null,";

      } // else
      }// end for updateProperties
      // At least one property is needed, as on the cached path, or substring(0, -1) throws
      // StringIndexOutOfBoundsException.
      String dbUpdateStr =
          updateStr.substring(0,
                              updateStr.length() - 1);

      // The filter is applied directly, with no key capture and no metadata entry; its binds
      // follow the SET binds in updateParams.
      String whereClause=wfsRequest.getCacheManager().generateWhereClause(conn,updateRequest.getFilter(),ftNS+NS_SEP+ftName,"t",rootAttrs,updateParams,wfsRequest.getScopedNSList());

      String dbUpdateCommand =
        "UPDATE " + tableName + " t SET " + dbUpdateStr + " where " + whereClause;

      logger.finest(" dbUpdateCommand : " + dbUpdateCommand);

      try {
        ops = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
        wfsRequest.getCacheManager().bindInputParams(conn, ops, updateParams);
        logger.finest("DB Command :" + dbUpdateCommand);
          WSProperties.logBindParams( logger,updateParams);
        ops.executeUpdate();

      } finally {
        if (ops != null)
          ops.close();
          WFSUtil.clearPreparedCallableStatementsfromWLS(conn,dbUpdateCommand,true);
      }

      transactionResponse.setStatusSuccess(true);
      transactionResponse.setHandle(transactionRequest.getHandle());

    }//	end for processUpdate(
  catch (java.sql.SQLException sqlex) {
    transactionResponse.setStatusSuccess(false);

    transactionResponse.setErrorLocator(updateRequest.getHandle());
    transactionResponse.setMessage(sqlex.getMessage());
    transactionResponse.setHandle(transactionRequest.getHandle());
    logger.error(sqlex);
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", sqlex);
  } catch (oracle.spatial.geometry.DataException geomex) {
    transactionResponse.setStatusSuccess(false);

    transactionResponse.setErrorLocator(updateRequest.getHandle());
    transactionResponse.setMessage(geomex.getMessage());
    transactionResponse.setHandle(transactionRequest.getHandle());
    logger.error(geomex);
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1014", geomex);
  } catch (CacheException cacheex) {
    transactionResponse.setStatusSuccess(false);

    transactionResponse.setErrorLocator(updateRequest.getHandle());
    transactionResponse.setMessage(cacheex.getMessage());
    transactionResponse.setHandle(transactionRequest.getHandle());
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1018", cacheex);
  } catch (java.io.IOException ioex) {
    transactionResponse.setStatusSuccess(false);

    transactionResponse.setErrorLocator(updateRequest.getHandle());
    transactionResponse.setMessage(ioex.getMessage());
    transactionResponse.setHandle(transactionRequest.getHandle());
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", ioex);
  } catch (DateException e) {
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1024", e);
  }
  }



  /**
   * Updates a relational type in which some properties map to collection or object columns.
   * processAssignment first turns those properties into PL/SQL assignments on cursor variables,
   * the remaining columns form a SET list, and getDBUpdateStatement wraps both in a cursor loop
   * that updates each selected row. Uncached tables go to the overload that filters directly;
   * cached ones capture keys and record metadata.
   */
  static void processUpdateComplexObject(Connection conn, String lockId, UpdateRequest updateRequest,
                            WFSRequest wfsRequest, TransactionResponse transactionResponse,
                            int operationsIndex,ArrayList dbOperationMetaDataList)
          throws WFSException {

    TransactionRequest transactionRequest = (TransactionRequest) wfsRequest.getRequest();

    OraclePreparedStatement ops = null;
    // whereParams holds the filter binds for the key query, keyParams the matched key values,
    // assignmentParams the binds used inside assignment statements and updateParams the SET binds.
    // assignmentClause[0] gathers assignment statements and assignmentClause[1] the 'column =
    // variable' pairs.
    ArrayList whereParams = new ArrayList();
    ArrayList keyParams = new ArrayList();//selection keys parameters
    ArrayList updateParams = new ArrayList();
    Hashtable assignedTags = new Hashtable();
    ArrayList assignmentParams = new ArrayList();
    String [] assignmentClause = new String[2];
    assignmentClause[0]="";
    assignmentClause[1]="";
    // columnAliasData lists the table columns fetched into cursor variables; an entry's position i
    // is the numeric suffix of its variable name.
    Vector columnAliasData = new Vector();
    String updateStr = "";
    String selectCriteria = "";
    ArrayList rootAttrs = transactionRequest.getRootAttrs();

    try {
      String ftNS = updateRequest.getTypeNameNSURL();
      String ftName = updateRequest.getTypeName();
      boolean isGML3=false;
      if(wfsRequest.getCacheManager().isGML3(ftNS+NS_SEP+ftName))
          isGML3=true;
      // Assignments are built before the table check because both the cached and uncached forms
      // use them, together with assignedTags, which marks the properties already handled.
      processAssignment(conn,updateRequest,wfsRequest,assignedTags,assignmentParams,assignmentClause,columnAliasData);
      logger.finest(" Begin processUpdate ");
      logger.finest(" ftNSUrl: " + ftNS + " ftName: " + ftName);
      String tableName = wfsRequest.getCacheManager().getFeatureTableName(ftNS+NS_SEP+ftName);
      // Here the table name is checked against the plain object-name length limit before use in
      // SQL text.
      tableName=Util.checkSQLName(tableName,CacheConstants.ObjNameMaxLen);
      boolean isTableCached = wfsRequest.getCacheManager().isTableCached(tableName);
      logger.finest(" tableName : " + tableName);
      if(!isTableCached){
        processUpdateComplexObject(conn,lockId,updateRequest,wfsRequest,transactionResponse,
                                   operationsIndex,ftNS,ftName,tableName,assignmentClause,assignmentParams,assignedTags,columnAliasData);
        return;
      }
        // find the key columns
        ArrayList keyColNamesList = WFSProcessor.getFtKeyColName(ftNS+NS_SEP+ftName,wfsRequest);
        // Key capture follows the relational path: filter binds go to whereParams and are bound
        // only to the key query.
        String whereClause = wfsRequest.getCacheManager().
            generateWhereClause(conn, updateRequest.getFilter(),ftNS+NS_SEP+ftName,"t", rootAttrs,
            whereParams,wfsRequest.getScopedNSList());
        // obtain the keyList
        String selectColsClause="";
          for(int i=0;i<keyColNamesList.size();i++){
            if(i<keyColNamesList.size()-1)
              selectColsClause=selectColsClause+" "+"t."+(String)keyColNamesList.get(i)+",";
            else
              selectColsClause=selectColsClause+" "+"t."+(String)keyColNamesList.get(i);
          }
        String selectMatchingKeys="SELECT  "+selectColsClause+" FROM "+tableName+" t where "+whereClause;

        OracleResultSet matchingIdsRS = null;

          try{
            ops = (OraclePreparedStatement)conn.prepareStatement(selectMatchingKeys);
          wfsRequest.getCacheManager().bindInputParams(conn,ops,whereParams);
          logger.finest("DB Command :" + selectMatchingKeys);
            WSProperties.logBindParams( logger,whereParams);
          matchingIdsRS = (OracleResultSet)ops.executeQuery();
            // prepare the objects for generating the column Objects
            ResultSetMetaData meta = matchingIdsRS.getMetaData();
            int[] typeCodes = new int[keyColNamesList.size()];
            for(int i=0;i<keyColNamesList.size();i++){
              typeCodes[i] = WFSUtil.convertColumnTypeToJDBCOracleTypes(meta.getColumnTypeName(i+1));
            }
            Object	[]	xmlAtr = new Object[keyColNamesList.size()];
            for(int i=0;i<keyColNamesList.size();i++){
              xmlAtr[i] = wfsRequest.getCacheManager().findXMLTypeInfo(ftNS,ftName,((String)keyColNamesList.get(i)).toUpperCase());
            }// end preparing objects for generation of column Objects

            boolean firstRow =true;
          // Each matched row adds an AND group of key tests, joined by OR, with keyParams in the
          // same placeholder order.
          while(matchingIdsRS.next()){
            if(firstRow==false)
              selectCriteria=selectCriteria+" OR ";
            else
              firstRow=false;
            String keysClause="";
            for(int i=0;i<keyColNamesList.size();i++){
            String colName = (String)keyColNamesList.get(i);
            CacheItem ci =
              wfsRequest.getCacheManager().getCacheItem(matchingIdsRS,(i+1),typeCodes[i],(String[])xmlAtr[i],wfsRequest);
            keyParams.add(ci);
            if(keysClause.equals(""))
              keysClause=keysClause+" ( t."+colName +" = ?";
            else
              keysClause=keysClause+" and t."+colName+" = ?";
            if(i==keyColNamesList.size()-1)// last key col
              keysClause=keysClause+" ) ";
            }// end for for each key
            selectCriteria=selectCriteria+keysClause;
          } // end as long as you find further rows to process
          }finally{
            if (matchingIdsRS != null)
              matchingIdsRS.close();
            if (ops != null)
              ops.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,selectMatchingKeys,true);
          }

          ArrayList prop = updateRequest.getProperties();
          for (int pi = 0; pi < prop.size(); pi++) {
            Object[] item = (Object[]) prop.get(pi);

            logger.finest("item[0] : "+(String) item[0]);
            if(item[1]!=null)
              logger.finest("item[1] : "+WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
            else
              logger.finest("item[1] is nUll");
            String itemName=(String)item[0];
            // In this loop the assignedTags check applies only to non-XML columns; XML columns are
            // always added to SET.
            if(wfsRequest.getCacheManager().isXmlColType(rootAttrs,ftNS+NS_SEP+ftName,itemName,wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(pi))){
            ArrayList xmlValContent = new ArrayList();
            // construct nodeValue
            Node propVal = (Node) item[1];
            Node nodeVal=null;
            if(propVal!=null)
              nodeVal = WFSProcessor.getFirstNonWSChildNode(propVal);
            updateStr +=
                wfsRequest.getCacheManager().
                generateUpdateStr(rootAttrs,ftNS + NS_SEP + ftName, itemName, updateParams,xmlValContent,wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(pi),nodeVal)+
                ",";

            if(nodeVal!=null)
              setUpdateValContent(conn,nodeVal,updateParams, xmlValContent,wfsRequest);
            }else{
              // Properties marked in assignedTags by processAssignment's first phase are skipped
              // here, since their values are written through cursor variables.
              if(assignedTags.get(itemName)==null){//not an assigned tag use regular policy

            String colName=WFSProcessor.generateColumnAlias(wfsRequest,ftNS+NS_SEP+ftName,itemName,(Node)updateRequest.getPropertyNodes().get(pi));
            logger.finest("in processUpdate colName  : " + colName);
            String[] generatedColType=WFSProcessor.generateColumnType(wfsRequest,ftNS+NS_SEP+ftName,itemName,(Node)updateRequest.getPropertyNodes().get(pi));
            String colType=generatedColType[0];//columnType
            Node propVal = (Node) item[1];
            if(propVal!=null){
                CacheItem ci = new CacheItem();
                updateStr +=colName + " =  ?,";

                WFSProcessor.populateCacheItem(conn,wfsRequest,colType,generatedColType[1],ci,propVal,wfsRequest.getNSList(),wfsRequest.getScopedNSList(),isGML3);
                updateParams.add(ci);
              }
            else
              updateStr +=colName + " =  null,";
            }//if(assignedTags.get(itemName)==null){
 }//else xml col type
            }// end for updateProperties
            String dbUpdateStr="";
            // assignmentClause[1] starts as '' and processAssignment only appends to it, so the
            // first branch is taken. The comma left on updateStr then separates the bound SET
            // items from the 'column = variable' pairs, as in 'NAME =  ?, ADDR = <alias>0'.
            if(assignmentClause[1]!=null)
              dbUpdateStr =updateStr+" "+assignmentClause[1] ;
            else
              dbUpdateStr =
                updateStr.substring(0,updateStr.length() - 1);
            // With no matched key the cursor criteria become '1=0', so the loop fetches nothing.
            String dbUpdateCommand = getDBUpdateStatement(tableName,dbUpdateStr,assignmentClause[0],columnAliasData,(selectCriteria.equals("") ? "1=0" : selectCriteria));

            logger.finest(" dbUpdateCommand : " + dbUpdateCommand);

            try {
              ops = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
              // key params first, then the assignment params, then the update params
              ArrayList updateParamsList=new ArrayList();
              // This order follows the text of the PL/SQL block: cursor WHERE in the DECLARE
              // section, then the assignment statements inside the loop, then the SET of the
              // positioned UPDATE.
              for(int i=0;i<keyParams.size();i++)
                updateParamsList.add((CacheItem)keyParams.get(i));
              for(int i=0;i<assignmentParams.size();i++)
                updateParamsList.add((CacheItem)assignmentParams.get(i));
              for(int i=0;i<updateParams.size();i++)
                updateParamsList.add((CacheItem)updateParams.get(i));

              wfsRequest.getCacheManager().bindInputParams(conn, ops, updateParamsList);
              logger.finest("DB Command :" + dbUpdateCommand);
              WSProperties.logBindParams( logger,updateParamsList);
              ops.executeUpdate();
            } finally {
              if (ops != null)
                ops.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,dbUpdateCommand,true);
            }

            transactionResponse.setStatusSuccess(true);
            transactionResponse.setHandle(transactionRequest.getHandle());
            // Metadata with op type 2 records the key criteria and keyParams of the rows matched
            // before the update.
            DBOperationMetaData dbMetaData = new DBOperationMetaData();
            dbMetaData.setOpType(2);
            dbMetaData.setFeatureTypeNameNS(ftNS);
            dbMetaData.setFeatureTypeName(ftName);
            dbMetaData.setSelectCriteria(selectCriteria);
            dbMetaData.setBindParams(keyParams);
            dbOperationMetaDataList.add(dbMetaData);

    }
    catch (java.sql.SQLException sqlex) {
      transactionResponse.setStatusSuccess(false);

      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(sqlex.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      logger.error(sqlex);
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", sqlex);
    } catch (oracle.spatial.geometry.DataException geomex) {
      transactionResponse.setStatusSuccess(false);

      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(geomex.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1014", geomex);
      logger.error(geomex);
    } catch (CacheException cacheex) {
      transactionResponse.setStatusSuccess(false);

      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(cacheex.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1018", cacheex);
    } catch (java.io.IOException ioex) {
      transactionResponse.setStatusSuccess(false);

      transactionResponse.setErrorLocator(updateRequest.getHandle());
      transactionResponse.setMessage(ioex.getMessage());
      transactionResponse.setHandle(transactionRequest.getHandle());
      WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", ioex);
    } catch (DateException e) {
        WFSProcessor.throwWFSException(wfsRequest, "WFS-1024", e);
    }
  }

  /**
   * Uncached form of the complex-object update. SET items skip every assigned path, whether XML or
   * relational, the filter itself becomes the cursor criteria, and no metadata is recorded.
   */
  static void processUpdateComplexObject(Connection conn, String lockId, UpdateRequest updateRequest,
                            WFSRequest wfsRequest, TransactionResponse transactionResponse,
                            int operationsIndex,String ftNS,String ftName,String tableName,
                            String [] assignmentClause,ArrayList assignmentParams,Hashtable assignedTags,Vector columnAliasData)
          throws WFSException {


    TransactionRequest transactionRequest = (TransactionRequest) wfsRequest.getRequest();

    ArrayList updateParams = new ArrayList();
    ArrayList whereParams = new ArrayList();
    OraclePreparedStatement ops = null;
    String updateStr = "";
    ArrayList rootAttrs = transactionRequest.getRootAttrs();
    boolean isGML3=false;
    if(wfsRequest.getCacheManager().isGML3(ftNS+NS_SEP+ftName))
        isGML3=true;

    try {
      logger.finest(" Begin processUpdate ");
      logger.finest(" ftNSUrl: " + ftNS + " ftName: " + ftName);
      logger.finest(" tableName : " + tableName);

          ArrayList prop = updateRequest.getProperties();
          for (int pi = 0; pi < prop.size(); pi++) {
            Object[] item = (Object[]) prop.get(pi);

            logger.finest("item[0] : "+(String) item[0]);
            if(item[1]!=null)
              logger.finest("item[1] : "+WFSProcessor.getFirstNonWSChildNode((Node)item[1]).getNodeValue());
            else
              logger.finest("item[1] is Null");
            String itemName=(String)item[0];
            if(assignedTags.get(itemName)==null){//not an assigned tag use regular policy
              if(wfsRequest.getCacheManager().isXmlColType(rootAttrs,ftNS+NS_SEP+ftName,itemName,wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(pi))){
            ArrayList xmlValContent = new ArrayList();
            // construct nodeValue
            Node propVal = (Node) item[1];
            Node nodeVal=null;
            if(propVal!=null)
              nodeVal = WFSProcessor.getFirstNonWSChildNode(propVal);
            updateStr +=
                wfsRequest.getCacheManager().
                generateUpdateStr(rootAttrs,ftNS + NS_SEP + ftName, itemName, updateParams,
                                  xmlValContent,wfsRequest.getScopedNSList(),(Node)updateRequest.getPropertyNodes().get(pi),nodeVal)+
                ",";

            if(nodeVal!=null)
              setUpdateValContent(conn,nodeVal,updateParams, xmlValContent,wfsRequest);
            }else{
              String colName=WFSProcessor.generateColumnAlias(wfsRequest,ftNS+NS_SEP+ftName,itemName,(Node)updateRequest.getPropertyNodes().get(pi));
              logger.finest("in processUpdate colName  : " + colName);
              String[] generatedColType=WFSProcessor.generateColumnType(wfsRequest,ftNS+NS_SEP+ftName,itemName,(Node)updateRequest.getPropertyNodes().get(pi));
              String colType=generatedColType[0];//columnType
              Node propVal = (Node) item[1];
              if(propVal!=null){
                CacheItem ci = new CacheItem();
                WFSProcessor.populateCacheItem(conn,wfsRequest,colType,generatedColType[1],ci,propVal,wfsRequest.getNSList(),wfsRequest.getScopedNSList(),isGML3);
                updateParams.add(ci);
                updateStr +=colName + " =  ?,";
              }
            else
              updateStr +=colName + " =  null,";
            }//end else for bifurcation of xml cols & regular cols
            }// if(assignedTags.get(itemName)==null){
            }// end for updateProperties
            String dbUpdateStr="";
            // SET items and 'column = variable' pairs are joined the same way as in the cached
            // form.
            if(assignmentClause[1]!=null)
              dbUpdateStr =updateStr+" "+assignmentClause[1] ;
            else
              dbUpdateStr =
                updateStr.substring(0,updateStr.length() - 1);
            // The filter is generated after the SET items, but its binds go first because the
            // cursor's WHERE comes before the loop body in the block.
            String whereClause=wfsRequest.getCacheManager().generateWhereClause(conn,updateRequest.getFilter(),ftNS+NS_SEP+ftName,"t",rootAttrs,whereParams,wfsRequest.getScopedNSList());
            String dbUpdateCommand = getDBUpdateStatement(tableName,dbUpdateStr,assignmentClause[0],columnAliasData,whereClause);
            logger.finest(" dbUpdateCommand : " + dbUpdateCommand);

            try {
              ops = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
              // where params first, then the assignment params, then the update params
              ArrayList updateParamsList=new ArrayList();
              for(int i=0;i<whereParams.size();i++){
                updateParamsList.add((CacheItem)whereParams.get(i));
              }
              for(int i=0;i<assignmentParams.size();i++)
                updateParamsList.add((CacheItem)assignmentParams.get(i));
              for(int i=0;i<updateParams.size();i++)
                updateParamsList.add((CacheItem)updateParams.get(i));

              wfsRequest.getCacheManager().bindInputParams(conn, ops, updateParamsList);
              logger.finest("DB Command :" + dbUpdateCommand);
              WSProperties.logBindParams( logger,updateParamsList);
              // The PL/SQL block runs with execute(), which gives no update count.
              ops.execute();
            } finally {
              if (ops != null)
                ops.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn,dbUpdateCommand,true);
            }

            transactionResponse.setStatusSuccess(true);
            transactionResponse.setHandle(transactionRequest.getHandle());

    }//	end for processUpdate(
  catch (java.sql.SQLException sqlex) {
    transactionResponse.setStatusSuccess(false);

    transactionResponse.setErrorLocator(updateRequest.getHandle());
    transactionResponse.setMessage(sqlex.getMessage());
    transactionResponse.setHandle(transactionRequest.getHandle());
    logger.error(sqlex);
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1013", sqlex);
  } catch (oracle.spatial.geometry.DataException geomex) {
    transactionResponse.setStatusSuccess(false);

    transactionResponse.setErrorLocator(updateRequest.getHandle());
    transactionResponse.setMessage(geomex.getMessage());
    transactionResponse.setHandle(transactionRequest.getHandle());
    logger.error(geomex);
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1014", geomex);
  } catch (CacheException cacheex) {
    transactionResponse.setStatusSuccess(false);

    transactionResponse.setErrorLocator(updateRequest.getHandle());
    transactionResponse.setMessage(cacheex.getMessage());
    transactionResponse.setHandle(transactionRequest.getHandle());
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1018", cacheex);
  } catch (java.io.IOException ioex) {
    transactionResponse.setStatusSuccess(false);

    transactionResponse.setErrorLocator(updateRequest.getHandle());
    transactionResponse.setMessage(ioex.getMessage());
    transactionResponse.setHandle(transactionRequest.getHandle());
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1022", ioex);
  } catch (DateException e) {
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1024", e);
  }
  }

  // Builds a PL/SQL block that updates each matching row through a cursor
  static String getDBUpdateStatement(String tableName,String assignedSetStr,
                                          String assignmentDeclareSegment,
                                          Vector columnAliasData,String selectCriteria){
    // For table T, alias columns [GEOM, ADDR] and the prefix A from WFSConstants.WFS_COL_ALIAS the
    // text reads: DECLARE A0 T.GEOM%TYPE; A1 T.ADDR%TYPE; CURSOR T1Cursor IS SELECT t.GEOM, t.ADDR
    // FROM T t WHERE <criteria> FOR UPDATE; BEGIN OPEN T1Cursor; LOOP FETCH T1Cursor INTO A0, A1;
    // EXIT WHEN T1Cursor%NOTFOUND; <assignments> UPDATE T set <set> WHERE CURRENT OF T1Cursor; END
    // LOOP; CLOSE T1Cursor; END;
    StringBuffer dbUpdateCommand = new StringBuffer();
    dbUpdateCommand.append(" DECLARE ");
    for(int i=0;i<columnAliasData.size();i++){
      // Variables are anchored with %TYPE so each fetched column keeps its own type, object and
      // collection types included, which the assignment statements then change in place.
      dbUpdateCommand.append(" "+WFSConstants.WFS_COL_ALIAS+i+" "+tableName+"."+(String)columnAliasData.get(i)+"%TYPE; ");
    }
    dbUpdateCommand.append(" CURSOR T1Cursor IS SELECT ");
    boolean	first = true;
    for(int i=0;i<columnAliasData.size();i++){
      if(!first)
        dbUpdateCommand.append(", ");
      dbUpdateCommand.append("t."+(String)columnAliasData.get(i));
      first =	false;
    }
    // FOR UPDATE locks the selected rows and is what the WHERE CURRENT OF clause of the positioned
    // UPDATE requires.
    dbUpdateCommand.append(" FROM "+tableName+" t WHERE "+selectCriteria+" FOR UPDATE; ");
    dbUpdateCommand.append(" BEGIN ");
    dbUpdateCommand.append(" OPEN T1Cursor; ");
    dbUpdateCommand.append(" LOOP ");
    dbUpdateCommand.append(" FETCH T1Cursor INTO ");
    first = true;
    // The INTO list uses the same order as the select list, so variable i receives column i of
    // columnAliasData.
    for(int i=0;i<columnAliasData.size();i++){
      if(!first)
        dbUpdateCommand.append(", ");
      dbUpdateCommand.append(WFSConstants.WFS_COL_ALIAS+i);
      first =	false;
    }
    dbUpdateCommand.append(";");
    // The exit test follows the FETCH, so the assignments and the UPDATE run once per fetched row
    // and not after the last one.
    dbUpdateCommand.append(" EXIT WHEN T1Cursor%NOTFOUND; ");
    dbUpdateCommand.append(assignmentDeclareSegment);
    dbUpdateCommand.append(" UPDATE "+tableName+" set "+assignedSetStr+" WHERE CURRENT OF T1Cursor; ");
    dbUpdateCommand.append(" END LOOP; ");
    dbUpdateCommand.append(" CLOSE T1Cursor; ");
    dbUpdateCommand.append(" END;\n");
    return dbUpdateCommand.toString();
  }

  /**
   * Turns properties that touch collection or object columns into PL/SQL assignments on cursor
   * variables, in two phases, and fills the output parameters that getDBUpdateStatement consumes.
   */
  static void processAssignment(Connection conn, UpdateRequest updateRequest,
                            WFSRequest wfsRequest,Hashtable assignedTags,ArrayList assignmentParams,
                            String [] assignmentClause,Vector columnAliasData)throws WFSException, SQLException, DataException, IOException {
    try{
    // assignedTagTypes maps each property path to the first analysePath descriptor, which later
    // serves as the column type when the value is bound.
    Hashtable assignedTagTypes = new Hashtable();
    String ftNS = updateRequest.getTypeNameNSURL();
    String ftName = updateRequest.getTypeName();
    wfsRequest.getCacheManager().getFeatureTableName(ftNS+NS_SEP+ftName);
    boolean isGML3=false;
    if(wfsRequest.getCacheManager().isGML3(ftNS+NS_SEP+ftName))
        isGML3=true;

    ArrayList props = updateRequest.getProperties();
    String colName=null;
    // nodeInfo is one array reused for every property; analysePath overwrites it on each pass.
    String[] nodeInfo = new String[4];
    // phase I -- collections and complex objects
    for(int i=0;i<props.size();i++){
      Object[] item = (Object[])props.get(i);//[0]=path,[1]=value
      String path = (String)item[0];
      Node node = (Node)item[1];
      String[] checkComplexNode = new String[1];
      colName=null;
    wfsRequest.analysePath(ftNS+NS_SEP+ftName,path,checkComplexNode,nodeInfo,(Node)updateRequest.getPropertyNodes().get(i));
    assignedTagTypes.put(path,nodeInfo[0]);
    String tagPath=null;
    // A descriptor such as 'COL.a.b' splits at its first dot into colName 'COL' and tagPath 'a.b';
    // without a dot colName stays null and the whole descriptor is the tag path.
    if(nodeInfo[0].indexOf(".")>-1){
      colName=nodeInfo[0].substring(0,nodeInfo[0].indexOf("."));
      tagPath=nodeInfo[0].substring(nodeInfo[0].indexOf(".")+1);

    }else// simple type
      tagPath=nodeInfo[0];
    // Collections: each non-whitespace child of the value's element becomes one array element,
    // numbered from 1, and is processed as simple or complex according to the type's complex-tag
    // table. populateDBArrBindParams then turns the gathered values into the assigned expression
    // and adds its binds to assignmentParams.
    if(checkComplexNode[0].equals("1")){// collection
      String colAlias=generateComplexColumnAlias(wfsRequest,ftNS+NS_SEP+ftName,path,columnAliasData,(Node)updateRequest.getPropertyNodes().get(i));
      String colValue;
      if(colName!=null){
        Hashtable columnValuesTable = new Hashtable();
        int arrIndex=1;
        if(node!=null){
          Node firstChild = WFSProcessor.getFirstNonWSChildNode(node);
          NodeList fcs = firstChild.getChildNodes();
          for (int i1 = 0; i1 < fcs.getLength(); i1++) {
            Node arrNode = fcs.item(i1);
            if(!WFSProcessor.isNotWSNode(arrNode))
              continue;
          String elName=arrNode.getLocalName();
          String nsURI = arrNode.getNamespaceURI();
          logger.finest("c_tagNameNSURL : " + nsURI + " c_tagName: " + elName);
          ArrayList featureTypeComTags = wfsRequest.getCacheManager().
                        getFeatureTypeComplexTags(nodeInfo[2] + NS_SEP + nodeInfo[1]);

                        // Child classification uses the complex tags of the type named in
                        // nodeInfo[2] and nodeInfo[1], looked up anew for every child.
                        boolean isArraySimple = WFSUtil.isTagTypeSimple(
                          elName,
                          featureTypeComTags,
                          false,wfsRequest);
              if(isArraySimple){

                        WFSProcessor.processArraySimpleNode(conn,columnValuesTable,null,arrNode,
                                               featureTypeComTags,wfsRequest,arrIndex++,isGML3);
              }else{
                WFSProcessor.processArrayComplexNode(conn,columnValuesTable,null,arrNode,
                                                   featureTypeComTags,wfsRequest,arrIndex++,isGML3);
            }
          }
          colValue = WFSProcessor.populateDBArrBindParams(assignmentParams,colName,tagPath,conn,
                                                columnValuesTable);
          }else
          colValue="null";
      }else if(node!=null){
        // Without a column prefix the value node is bound directly as ' ? ', with the descriptor
        // as its type; a null node assigns null.
        CacheItem assignmentParam = new CacheItem();
        WFSProcessor.populateCacheItem(conn,wfsRequest,(String)assignedTagTypes.get(path),"",assignmentParam,node,wfsRequest.getNSList(),wfsRequest.getScopedNSList(),isGML3);
        assignmentParams.add(assignmentParam);
        colValue=" ? ";
      }else
        colValue="null";
        // Each assignment targets the variable expression from generateComplexColumnAlias, as in '
        // <alias>0 := ? ; ', and the path is marked in assignedTags so SET generation skips it.
        assignmentClause[0]=assignmentClause[0]+" "+colAlias+" := "+colValue+"; ";
        assignedTags.put(path,"1");
            }
      else if(checkComplexNode[0].equals("2")){// complex object
      // Complex objects: each child is processed as simple, array or complex, the element's own
      // attributes are added with processFeatureTypeComplexTagAttrs, and
      // populateDBObjectBindParams yields the built value and its binds.
      String colAlias=generateComplexColumnAlias(wfsRequest,ftNS+NS_SEP+ftName,path,columnAliasData,(Node)updateRequest.getPropertyNodes().get(i));
      String colValue;
      if(colName!=null){
        Hashtable columnValuesTable = new Hashtable();
        if(node!=null){
          Node firstChild = WFSProcessor.getFirstNonWSChildNode(node);
          NodeList fcs = firstChild.getChildNodes();
          for (int i1 = 0; i1 < fcs.getLength(); i1++) {

            Node compNode = fcs.item(i1);
            if(!WFSProcessor.isNotWSNode(compNode))
              continue;
          String elName=compNode.getLocalName();
          String nsURI = compNode.getNamespaceURI();
          logger.finest("c_tagNameNSURL : " + nsURI + " c_tagName: " + elName);
          ArrayList featureTypeComTags = wfsRequest.getCacheManager().
                        getFeatureTypeComplexTags(nodeInfo[2] + NS_SEP + nodeInfo[1]);

                        boolean isSimple = WFSUtil.isTagTypeSimple(
                          elName,
                          featureTypeComTags,
                          false,wfsRequest);
            if(isSimple){
                        WFSProcessor.processSimpleNode(conn,columnValuesTable,null,compNode,
                         featureTypeComTags,wfsRequest,false,isGML3);
            }
              else{
                // Non-simple children are split again into array and complex nodes by
                // isTagTypeArray before processing.
                boolean nodeType = WFSProcessor.isTagTypeArray(elName,
                          featureTypeComTags,
                          false,wfsRequest);

                if(nodeType)
                    WFSProcessor.processArrayNode(conn,columnValuesTable,null,compNode,
                                                  featureTypeComTags,wfsRequest,false,isGML3);
                else
                  WFSProcessor.processComplexNode(conn,columnValuesTable,null,compNode,
                                                   featureTypeComTags,wfsRequest,false,isGML3);
              }
          }

          WFSProcessor.processFeatureTypeComplexTagAttrs(conn,columnValuesTable,firstChild,wfsRequest,isGML3);
          colValue = WFSProcessor.populateDBObjectBindParams(assignmentParams,colName,tagPath,conn,
                                                columnValuesTable);
          }// end if for (node!=null)
          else colValue="null";
      }else if(node!=null){
        CacheItem assignmentParam = new CacheItem();
        WFSProcessor.populateCacheItem(conn,wfsRequest,(String)assignedTagTypes.get(path),"",assignmentParam,node,wfsRequest.getNSList(),wfsRequest.getScopedNSList(),isGML3);
        assignmentParams.add(assignmentParam);
        colValue=" ? ";
      }else
        colValue="null";
        assignmentClause[0]=assignmentClause[0]+" "+colAlias+" := "+colValue+"; ";
        assignedTags.put(path,"1");

  }// end else complex object

    }// end for each property
    //Phase II -- pick the simple tags
    for(int i=0;i<props.size();i++){
      // Phase II assigns any remaining property whose column already has a cursor variable from
      // phase I, so its value is written through that variable in the same loop pass. These paths
      // are not added to assignedTags.
      Object[] item = (Object[])props.get(i);
      String path = (String)item[0];
      if( assignedTags.get(path)==null && isInList(getPathColumn(wfsRequest,ftNS+NS_SEP+ftName,path,(Node)updateRequest.getPropertyNodes().get(i)),columnAliasData)){

          String colAlias=generateComplexColumnAlias(wfsRequest,ftNS+NS_SEP+ftName,path,columnAliasData,(Node)updateRequest.getPropertyNodes().get(i));
          Node node = (Node)item[1];
          if(node!=null){
            CacheItem assignmentParam = new CacheItem();
          WFSProcessor.populateCacheItem(conn,wfsRequest,(String)assignedTagTypes.get(path),"",assignmentParam,node,wfsRequest.getNSList(),wfsRequest.getScopedNSList(),isGML3);

            assignmentParams.add(assignmentParam);
            // The bind is added to assignmentParams in the same order as its '?' in
            // assignmentClause[0].
            assignmentClause[0]=assignmentClause[0]+" "+colAlias+" := ? ; ";
          }else assignmentClause[0]=assignmentClause[0]+" "+colAlias+" := null ; ";

      }

    }
    // Builds the pairs that copy every cursor variable back into its column, for example 'GEOM =
    // <alias>0, ADDR = <alias>1'.
    for(int i=0;i<columnAliasData.size();i++){

      String aliasColName = (String)columnAliasData.get(i);

      assignmentClause[1]=assignmentClause[1]+aliasColName+" = "+WFSConstants.WFS_COL_ALIAS+i;
      if(i<columnAliasData.size()-1)
        assignmentClause[1]=assignmentClause[1]+", ";
    }

  }catch(DateException e){
    // DateException is rethrown as WFS-1024; other checked exceptions propagate to the caller.
    WFSProcessor.throwWFSException(wfsRequest, "WFS-1024", e);
  }
  }

  /**
   * Linear search by equals over the alias columns; a null colName throws NullPointerException.
   */
  static boolean isInList(String colName, Vector row){
    for(int i=0;i<row.size();i++){
      if(colName.equals((String)row.get(i)))
        return true;
    }
    return false;
  }

  /**
   * Same linear search over an ArrayList.
   */
  static boolean isInArrayList(String colName,
                               ArrayList row){
    for(int i=0;i<row.size();i++){
      if(colName.equals(row.get(i)))
        return true;
    }
    return false;
  }

  /**
   * Position of colName in the alias vector, or -1; that position is the suffix of its cursor
   * variable.
   */
  static int getColIndex(String colName, Vector row){
    for(int i=0;i<row.size();i++){
      if(colName.equals((String)row.get(i)))
        return i;
    }
    return -1;
  }

  /**
   * Maps a property path to the PL/SQL expression that reaches it from a cursor variable,
   * registering top-level columns in columnAliasData without duplicates. A first step mapped to
   * column ADDR, registered first, followed by an object attribute STREET gives '<alias>0.STREET';
   * a collection step appends '(n)'.
   */
  static String generateComplexColumnAlias(WFSRequest wfsRequest, String ftNs,
                                             String
                                           propertyNamePath,
                                           Vector columnAliasData,Node sourceNode) throws WFSException{

    StringTokenizer tokens = new StringTokenizer(propertyNamePath, "/");
    logger.finest("propertyNamePath : " + propertyNamePath);
    StringBuffer colAlias = new StringBuffer("");
    boolean firstToken = true;
    String lastTagType = null;
    String lastTagTypeNS = null;
    String lastAttrType = null;
    String lastAttrName = null;
    String lastAttrNameNS = null;
    String lastComplexType=null;
    String lastComplexTypeNS=null;
    ArrayList nsList = null;
    // Prefixed steps are resolved against the transaction's namespace list only when getType() is
    // 6; otherwise nsList stays null.
    if(wfsRequest.getType() == 6)
      nsList=((TransactionRequest)wfsRequest.getRequest()).getNSList();
      boolean foundRoot=false;
    int collCnt=0;
    while (tokens.hasMoreTokens()) {

        String token = tokens.nextToken();

        // A step whose namespace cannot be resolved falls back to the feature type's namespace.
        String itemNameNS =wfsRequest.getCacheManager().getNsUrlSegment(WFSProcessor.getFullyQualifiedPropertyName(token,nsList,wfsRequest,sourceNode));
        if(itemNameNS==null)
          itemNameNS =wfsRequest.getCacheManager().getNsUrlSegment(ftNs);
        String itemName = wfsRequest.getCacheManager().getNameSegment(WFSProcessor.getFullyQualifiedPropertyName(token,nsList,wfsRequest,sourceNode));
        // the path starts with the feature type name
        if (!foundRoot && (WFSUtil.trimNS(token).equals(wfsRequest.getCacheManager().getNameSegment(ftNs)))){
          // A prefixed root step is rejected with WFS-1007 when another non-default prefix in
          // nsList maps to the type's namespace and the step's prefix is not declared in scope at
          // sourceNode.
          if(token.indexOf(":")>-1){
            String nsToken=token.substring(0,token.indexOf(":"));
            String rootNS=wfsRequest.getCacheManager().getNsUrlSegment(ftNs);

            if(nsList!=null){
              for(int i=0;i<nsList.size();i++){
                String[] nsAttr=(String[])nsList.get(i);
                if(nsAttr[1].equals(rootNS)&&!(nsAttr[0].equals("xmlns"))&& !nsAttr[0].equals(nsToken) && WFSProcessor.resolveNSValue(wfsRequest.getScopedNSList(),
                    sourceNode,"xmlns:"+nsToken)==null )
                  WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
              }
            }
            }
          // The leading step naming the feature type is skipped once and adds nothing to the
          // alias.
          foundRoot =true;
          continue;
        }
        if (firstToken) {
          logger.finest("First Path Segment: " + token);

          firstToken = false;

          // collCnt counts steps after the root: 1 for the first, so collCnt 2 below means an
          // attribute directly on the first element.
          collCnt= 1;
          // An attribute as the first step maps to a feature type attribute column, gets a cursor
          // variable, and must be the last step, or WFS-1007 is thrown.
          if(WFSProcessor.isAttribute(token)){
            String itemW = token.substring(1);
            ArrayList simAttrs = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeAttrs().get(ftNs);
            for(int i=0;i<simAttrs.size();i++){
              Hashtable attr = (Hashtable)simAttrs.get(i);
              String attrName =(String)attr.get(CacheConstants.ATTRNAME);
                if(attrName.equals(itemW)){
                  String colName = (String)attr.get(CacheConstants.COLUMNNAME);

                    int colWNum =0;
                    if(!isInList(colName,columnAliasData)){
                      columnAliasData.add(colName);
                      colWNum = columnAliasData.size()-1;
                    }else colWNum=getColIndex(colName,columnAliasData);
                    colAlias.append(WFSConstants.WFS_COL_ALIAS+colWNum);
                    if(tokens.hasMoreTokens())
                      WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
              }
            }
          }else{
            logger.finest("typeName : " +  ftNs);
            logger.finest("itemName : " + itemName);
            logger.finest("itemNameNs : " + itemNameNS);
            // An element first step matches the type's top-level tags by name and namespace and
            // records its type, database type and name for the following steps; the previous type
            // values shift into lastComplexType and lastComplexTypeNS.
            ArrayList simTags = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTags().get(ftNs);
            for(int i=0;i<simTags.size();i++){
              Hashtable tag = (Hashtable)simTags.get(i);
              String tagName =(String)tag.get(CacheConstants.ATTRNAME);
              String tagNameNS = (String)tag.get(CacheConstants.ATTRNAMENSURL);
              logger.finest("attrName : " + tagName);
              logger.finest("attrNameNs : " + tagNameNS);
              if(tagName.equals(itemName)&& tagNameNS.equals(itemNameNS)){
                lastComplexType=lastTagType;
                lastComplexTypeNS=lastTagTypeNS;
                lastTagType = (String)tag.get(CacheConstants.ATTRTYPE);
                lastTagTypeNS = (String)tag.get(CacheConstants.ATTRTYPENSURL);
                lastAttrType = (String)tag.get(CacheConstants.COLUMN_DATA_TYPE);
                lastAttrName = tagName;
                lastAttrNameNS = (String)tag.get(CacheConstants.ATTRNAMENSURL);
                String colName = (String)tag.get(CacheConstants.COLUMNNAME);
                int colWNum =0;
                if(!isInList(colName,columnAliasData)){
                  columnAliasData.add(colName);
                  colWNum = columnAliasData.size()-1;
                }else colWNum=getColIndex(colName,columnAliasData);
                colAlias.append(WFSConstants.WFS_COL_ALIAS+colWNum);
                logger.finest("lastTagTypeNS : " + lastTagTypeNS);
                logger.finest("lastTagType : " + lastTagType);

              }// end for if(tagName.equals(itemName) && tagNameNS.equals(itemNameNS))
            }// end for for each tag
          }// end else for isAttribute(pathElement)

        } // endfor firstToken
        else {
          collCnt+=1;
          if (WFSProcessor.isAttribute(token)) {// attrname

           // For an attribute on the first element: if that element's column type is simple, the
           // attribute has its own column, which gets its own variable and replaces the alias
           // built so far; otherwise it is an attribute of the element's object type, appended as
           // '.column'.
           if(collCnt==2){// parent's attribute
            if (WFSUtil.isSimple(lastAttrType)) {

              String itemW = token.substring(1);

              ArrayList simCompAttrs =
                  (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTagAttrs().get(
                      ftNs + FIELD_SEP + lastAttrNameNS + NS_SEP+lastAttrName);

              for (int i = 0; i < simCompAttrs.size(); i++) {
                Hashtable attr = (Hashtable)simCompAttrs.get(i);
                String attrName = (String)attr.get(CacheConstants.ATTRNAME);
                if (attrName.equals(itemW)) {
                  String colName = (String)attr.get(CacheConstants.COLUMNNAME);
                  if(!isInList(colName,columnAliasData))
                    columnAliasData.add(colName);
                  colAlias=new StringBuffer(WFSConstants.WFS_COL_ALIAS+getColIndex(colName,columnAliasData));
                  if (tokens.hasMoreTokens())
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }

            }// end if for simple type
            else {
              String itemW = token.substring(1);
              ArrayList collAttrs =
                  (ArrayList)wfsRequest.getCacheManager().
                  getFeatureTypeComplexTagAttrs().get(
                      lastTagTypeNS + NS_SEP +
                      lastTagType + FIELD_SEP);

              for (int i = 0; i < collAttrs.size(); i++) {
                Hashtable attr = (Hashtable)collAttrs.get(i);
                String attrName = (String)attr.get(CacheConstants.XML_TYPEATTRNAME);
                if (attrName.equals(itemW)) {
                  String colName = (String)attr.get(CacheConstants.DB_ATTRNAME);
                  colAlias.append("."+colName);
                  if (tokens.hasMoreTokens())
                    WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                }
              }

            }
           }else{//grandParent's attribute
              // Deeper attributes are looked up in the enclosing complex type's table when the
              // last element is simple, otherwise in the last element's type; both append
              // '.column' and must end the path.
              if (WFSUtil.isSimple(lastAttrType)) {

                String itemW = token.substring(1);

                ArrayList simCompAttrs =
                    (ArrayList)wfsRequest.getCacheManager().getFeatureTypeComplexTagAttrs().get(
                        lastComplexTypeNS + NS_SEP +
                        lastComplexType + FIELD_SEP + lastAttrNameNS + NS_SEP+
                        lastAttrName);

          for (int i = 0; i < simCompAttrs.size(); i++) {
            Hashtable attr = (Hashtable)simCompAttrs.get(i);
            String attrName = (String)attr.get(CacheConstants.XML_TYPEATTRNAME);
            if (attrName.equals(itemW)) {
              String colName = (String)attr.get(CacheConstants.DB_ATTRNAME);
                colAlias.append("."+colName);
              if (tokens.hasMoreTokens())
                WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
            }
          }

        }// end if for simple type
        else {
          String itemW = token.substring(1);
          ArrayList collAttrs =
              (ArrayList)wfsRequest.getCacheManager().
              getFeatureTypeComplexTagAttrs().get(
                  lastTagTypeNS + NS_SEP +
                  lastTagType + FIELD_SEP);

          for (int i = 0; i < collAttrs.size(); i++) {
            Hashtable attr = (Hashtable)collAttrs.get(i);
            String attrName = (String)attr.get(CacheConstants.XML_TYPEATTRNAME);
            if (attrName.equals(itemW)) {
              String colName = (String)attr.get(CacheConstants.DB_ATTRNAME);
              colAlias.append("."+colName);
              if (tokens.hasMoreTokens())
                WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
            }
          }

        }

           }

          } else {


            // Element steps below the first: for a collection-reference type the step must match
            // the collection's single element entry, and '(n)' is appended with n from
            // getCollectionIndex; other complex types append the child's database attribute name.
            boolean isColRef=wfsRequest.getCacheManager().isCollectionRef(lastTagTypeNS + NS_SEP + lastTagType);
          if (isColRef){
            int colIndex =
            wfsRequest.getCacheManager().getCollectionIndex(token);
            Hashtable colRef =
                (Hashtable)wfsRequest.getCacheManager().getFeatureTypeComplexTags(
                            lastTagTypeNS + NS_SEP +
                            lastTagType).get(0);
            String colName =
                (String)colRef.get(CacheConstants.XML_TYPEATTRNAME);
            String colNameNS = (String)colRef.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if (colName.equals(itemName) && colNameNS.equals(itemNameNS)) {
              lastComplexType=lastTagType;
              lastComplexTypeNS=lastTagTypeNS;

              lastTagType = (String)colRef.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNS = (String)colRef.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              String collectionColName =
                  (String)colRef.get(CacheConstants.DBARRTYPE);
              lastAttrName = colName;
              lastAttrNameNS = (String)colRef.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              // The collection's database type name, with dots turned into underscores, keys the
              // collection package map; the package name found there is length-checked with
              // checkSQLName, and a failure becomes a WFSException.
              lastAttrType = collectionColName.replace('.','_');
              //tablespace is used as package name
              String packageName=(String)wfsRequest.getCacheManager().getWFSCollectionPackageMap().get(lastAttrType);
              try {
                Util.checkSQLName(packageName,CacheConstants.ObjNameMaxLen);
              } catch (SQLException e) {
                throw new WFSException(e.getMessage());
              }

                      colAlias.append("("+colIndex+")");
            }
          }else{
          ArrayList compTags =
              wfsRequest.getCacheManager().getFeatureTypeComplexTags(
                  lastTagTypeNS + NS_SEP +
                  lastTagType );
          logger.finest(lastTagTypeNS + " : " + lastTagType);
          for (int i = 0; i < compTags.size(); i++) {
            Hashtable tag = (Hashtable)compTags.get(i);
            String cTagName = (String)tag.get(CacheConstants.XML_TYPEATTRNAME);
            String cTagNameNS = (String)tag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
            if (cTagName.equals(itemName) && cTagNameNS.equals(itemNameNS)) {
              lastComplexType=lastTagType;
              lastComplexTypeNS=lastTagTypeNS;

              lastTagType = (String)tag.get(CacheConstants.XML_TYPEATTRTYPE);
              lastTagTypeNS = (String)tag.get(CacheConstants.XML_TYPEATTRTYPENSURL);
              lastAttrType = (String)tag.get(CacheConstants.DB_ATTRTYPE);
              lastAttrName=cTagName;
              lastAttrNameNS = (String)tag.get(CacheConstants.XML_TYPEATTRNAMENSURL);
              String cTagColName = (String)tag.get(CacheConstants.DB_ATTRNAME);
              colAlias.append("."+cTagColName);


            }
          }
            }
          }
        }

    }
      // Steps that match nothing add nothing, so an unmatched path can yield an empty string.
      return colAlias.toString();
  }

  /**
   * Returns the table column behind the first step after the optional feature type root: an
   * attribute's column or a top-level tag's column, or null when nothing matches. Later steps are
   * not examined, except that a first-step attribute must end the path, or WFS-1007 is thrown.
   */
  static String getPathColumn(WFSRequest wfsRequest, String ftNS,
                              String propertyNamePath,Node sourceNode) throws WFSException{
    StringTokenizer tokens = new StringTokenizer(propertyNamePath, "/");
    boolean firstToken = true;

    boolean foundRoot=false;
    ArrayList nsList = null;
    // The namespace list comes from the GetFeatureRequest for request types 1 and 2 and from the
    // TransactionRequest for type 6; other types leave it null.
    if(wfsRequest.getType() == 1 || wfsRequest.getType() == 2)
      nsList=((GetFeatureRequest)wfsRequest.getRequest()).getNSList();
    else if(wfsRequest.getType() == 6)
      nsList=((TransactionRequest)wfsRequest.getRequest()).getNSList();
    while (tokens.hasMoreTokens()) {

        String token = tokens.nextToken();
        String itemNameNS = wfsRequest.getCacheManager().getNsUrlSegment(WFSProcessor.getFullyQualifiedPropertyName(token,nsList,wfsRequest,sourceNode));
        if(itemNameNS==null)
          itemNameNS =wfsRequest.getCacheManager().getNsUrlSegment(ftNS);
        String itemName = wfsRequest.getCacheManager().getNameSegment(WFSProcessor.getFullyQualifiedPropertyName(token,nsList,wfsRequest,sourceNode));
        // the path starts with the feature type name
        if (!foundRoot && (WFSUtil.trimNS(token).equals(wfsRequest.getCacheManager().getNameSegment(ftNS)))){
          // The prefixed root step is checked with the same WFS-1007 rule as in
          // generateComplexColumnAlias.
          if(token.indexOf(":")>-1){
            String nsToken=token.substring(0,token.indexOf(":"));
            String rootNS=wfsRequest.getCacheManager().getNsUrlSegment(ftNS);
            if(wfsRequest.getType() == 1 || wfsRequest.getType() == 2)
              nsList=((GetFeatureRequest)wfsRequest.getRequest()).getNSList();
            if(nsList!=null){
              for(int i=0;i<nsList.size();i++){
                String[] nsAttr=(String[])nsList.get(i);
                if(nsAttr[1].equals(rootNS)&&!(nsAttr[0].equals("xmlns"))&& !nsAttr[0].equals(nsToken) && WFSProcessor.resolveNSValue(wfsRequest.getScopedNSList(), sourceNode,"xmlns:"+nsToken)==null)
                  WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
              }
            }
            }
          foundRoot =true;
          continue;
        }
        if(firstToken){// typename

        if(WFSProcessor.isAttribute(token)){
          String itemW = token.substring(1);
          ArrayList simAttrs = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeAttrs().get(ftNS);
          for(int i=0;i<simAttrs.size();i++){
            Hashtable attr = (Hashtable)simAttrs.get(i);

            String attrName =(String)attr.get(CacheConstants.ATTRNAME);
              if(attrName.equals(itemW)){
                String colName = (String)attr.get(CacheConstants.COLUMNNAME);
                if(tokens.hasMoreTokens())
                  WFSProcessor.throwWFSException(wfsRequest, "WFS-1007", null);
                return colName;
              }
            }
          }
          else{
            // Element first steps match top-level tags by both name and namespace.
            ArrayList simTags = (ArrayList)wfsRequest.getCacheManager().getFeatureTypeTags().get(ftNS);
            for(int i=0;i<simTags.size();i++){
              Hashtable tag = (Hashtable)simTags.get(i);
              String tagName =(String)tag.get(CacheConstants.ATTRNAME);
              String tagNameNS = (String)tag.get(CacheConstants.ATTRNAMENSURL);
              if(tagName.equals(itemName) && tagNameNS.equals(itemNameNS)){
                return (String)tag.get(CacheConstants.COLUMNNAME);
              }
            }
      }
    } // endfor firstToken
      // Set after the first non-root step even when it matched nothing, so later steps never
      // supply the column and the method returns null.
      firstToken=false;
  }

  return null;

}
}
