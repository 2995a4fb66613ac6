package oracle.spatial.csw;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.DataException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;

public class CSWProcessor
{

  static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

  // UPDATE PROCESSING

  /*
   * Applies the attribute values of an update request to the matching
   * records with a single updateXML call of the form:
   *
   * UPDATE <tableName> t SET t.dataCol = updateXML(t.dataCol, ?, ?, ..., ?)
   *        where ....
   *
   * and then post-processes every updated row.
   */

  static void processUpdateAttrsCached(Connection conn,
      UpdateRequest updateRequest,
      CSWRequest cswRequest,
      CSWResult response,
      ArrayList operationMetaDataList) throws CSWException
  {

    String tableName = null;
    String selectCriteria = "";
    Object[] modWhereClauseArr = null;
    TransactionResponse transResponse = (TransactionResponse)response.getResult();
    ArrayList allNamespaceAttributes = ((TransactionRequest)cswRequest.getRequest()).getRootAttrs();
    ArrayList recordProperties = updateRequest.getRecordProperties();
    ArrayList cNSList = ((TransactionRequest)cswRequest.getRequest()).getNSList();
    // The record type, and so the table, comes from the first record property only, so the list
    // must not be empty. Every property is applied to that one table.
    String rtNsUrl = getRtNsUrl((Object[])recordProperties.get(0),cNSList);
    String rtName = getRtName((Object[])recordProperties.get(0) );
    Hashtable typeInfoTable = cswRequest.getCSWCacheManager().getTypeInfo();
    // Type info is keyed by namespace URL plus NS_SEP plus record type name. The same key is
    // rebuilt for every cache lookup below, and a type with no entry fails here.
    tableName = (String)((Hashtable)typeInfoTable.get(rtNsUrl+CacheConstants.NS_SEP+rtName)).
        get(CSWConstants.DATAPOINTER);
    TransactionRequest txRequest = (TransactionRequest)cswRequest.getRequest();
    ArrayList statusList = new ArrayList();
    OraclePreparedStatement stmt = null;
    String query = null;
    oracle.jdbc.OracleResultSet rset = null;
    ArrayList bindParameters = new ArrayList();
    ArrayList l_spatialColumns = (ArrayList)((Hashtable)typeInfoTable.get(
        rtNsUrl+
        CacheConstants.NS_SEP+
        rtName)).
        get(CSWConstants.SPATIALCOLS);

    ArrayList l_srsPaths = (ArrayList)((Hashtable)typeInfoTable.get(
        rtNsUrl+
        CacheConstants.NS_SEP+
        rtName)).
        get(CSWConstants.SRSPATHS);

    ArrayList l_idPaths = (ArrayList)((Hashtable)typeInfoTable.get(
        rtNsUrl+
        CacheConstants.NS_SEP+
        rtName)).
        get(CSWConstants.IDPATHS);

    ArrayList selectParameters = null;
    String naturalDeleteJoin = "";
    ArrayList deleteJoinParams = new ArrayList();

    try
    {
      // The statement grows one placeholder group per property. A closing placeholder for the
      // namespace string is added after the loop, so bind values must be added in the same order
      // as the placeholders.
      String dbUpdateCommand = " t.dataCol = updateXML(t.dataCol ";
      Hashtable rootNSAliasList = new Hashtable();
      // Only aliases bound to the record type's namespace start the list. accumulateNsAliasList
      // adds the aliases each property path uses.
      for (int count = 0; count < allNamespaceAttributes.size(); count ++) {
        String[] namespaceAlias = (String[])allNamespaceAttributes.get(count);
        if (namespaceAlias[1].equals(rtNsUrl)) {
          rootNSAliasList.put(namespaceAlias[0],namespaceAlias[1]);
        }
      }
      int propsSize = recordProperties.size();
      //need to accumulate xPaths and datalist
      String dbUpdateDataStr = "";
      ArrayList dbUpdateCommandBindValList  = new ArrayList();

      logger.finest(" Begin processUpdate ");
      logger.finest(" rtNSUrl: " + rtNsUrl + " rtName: " + rtName);
      logger.finest(" tableName : " + tableName);
      // Populate the updateMap with Zero
      boolean spatialPropertiesUpdated = false;
      int collIndex = 0;
      int spatialPathIndex = 0;
      boolean idPropertyUpdated = false;
      String updMap = null;
      String collIndexMap =null;
      ArrayList genericCollPathNodes = new ArrayList();
      // updMap, collIndexMap and genericCollPathNodes all get one slot per generic spatial
      // collection path, so one index addresses the same path in all three. For example, two
      // collection paths give "00", "00" and [null, null].
      if( cswRequest.getCSWCacheManager().
          getGenericSpatialCollPathList(rtNsUrl+
          CacheConstants.NS_SEP+
          rtName) != null ){
        ArrayList updateList = cswRequest.getCSWCacheManager().
                               getGenericSpatialCollPathList(rtNsUrl+
                                                             CacheConstants.NS_SEP+
                                                             rtName);
        
        updMap = "";
        collIndexMap = "";
        
        for(collIndex = 0 ; collIndex < updateList.size() ; collIndex++){
           updMap = updMap+"0";
           collIndexMap = collIndexMap+"0";
           genericCollPathNodes.add(null);
        }
      }
      // spatialpathMap holds one '0' per spatial column path. The marks set below are handed to
      // processUpdateForRow for each updated row.
      String spatialpathMap = null;
      if (cswRequest.getCSWCacheManager().getRecordTypeSpatialColInfo(rtNsUrl+
                                             CacheConstants.NS_SEP+
                                             rtName)!= null){
          ArrayList spatialPathList = cswRequest.getCSWCacheManager().getRecordTypeSpatialColInfo(rtNsUrl+CacheConstants.NS_SEP+rtName)  ;
          spatialpathMap = "";
          for (int spatialIndex = 0; spatialIndex < spatialPathList.size(); spatialIndex++) {
              spatialpathMap = spatialpathMap + "0";
              
          }
      }
      // Each property adds a path bind, plus a value bind unless the value node is absent.
      for (int recProps = 0; recProps < propsSize; recProps++) {
        Object[] nameValuePair = (Object[])recordProperties.get(recProps);
        Node fullPropertyNode = updateRequest.getPropertyNode(recProps);
        logger.finest("item[0] : " + nameValuePair[0]);
        if (nameValuePair[1] != null) {
          logger.finest("item[1] : " + getFirstNonWSChildNode((Node)nameValuePair[1]).getNodeValue());
        }
        String propertyName = (String)nameValuePair[0];
        // Add the namespace aliases used by the property to the root alias list
        accumulateNsAliasList(propertyName,allNamespaceAttributes,rootNSAliasList);
        String rtDbPropName = null;
        Node propertyNode = null;

        // Leading whitespace text is skipped, so the first real child decides whether the value is
        // an element, text or attribute.
        if (nameValuePair[1] != null)
          propertyNode = getFirstNonWSChildNode((Node)nameValuePair[1]);

        // we expect path nodes to have at least one child node for the value
        //  otherwise assume empty node value
        String propertyStringValue = null;
        XMLType propertyXmlValue = null;
        boolean nodeNotSpecified = false;
        // determine which is property and modify updateXML param accordingly
        if (propertyNode != null && propertyNode.getNodeType() != Node.TEXT_NODE && propertyNode.getNodeType() != Node.ATTRIBUTE_NODE) {
          // assume it is complex type
          
          //Namespace Handling
          String plusRecTypeContext = expandNSPath(propertyName,"", cNSList, cswRequest.getScopedNSList(),fullPropertyNode);
          rtDbPropName = propertyName;
          /* 
            Check if the property node is a spatial collection property.
            If yes then set spatialPropertiesUpdated to true.
          */
          int[] indexInfo  = new int[1];
          // This is a one-element out parameter that isSpatialCollectionUpdateProperty fills. The
          // value is then recorded in collIndexMap.
          indexInfo[0]=0;
          // The path is made absolute. Element values get no "/text()" suffix, so updateXML
          // replaces the whole node.
          if(rtDbPropName.indexOf("/") != 0)
             rtDbPropName = "/"+rtDbPropName;
          if(isSpatialCollectionUpdateProperty(getFirstNonWSChildNode(fullPropertyNode),
                                               cswRequest,
                                               allNamespaceAttributes,
                                               cswRequest.getScopedNSList(), 
                                               rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName,
                                               indexInfo))
           {
             spatialPropertiesUpdated = true;
             // If update is in the spatial array of geom map
             String normalizedPath = getNormalizedPath(plusRecTypeContext);
             int updateIndex =   
                            getCollectionIndex(cswRequest.getCSWCacheManager(), 
                                               rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName, 
                                               normalizedPath);
             // Both maps are marked at updateIndex, the position of the normalized path in the
             // generic collection path list.
             updMap =   modifyUpdMap(updMap,updateIndex);
             collIndexMap = modifyUpdMap(collIndexMap,updateIndex,indexInfo[0]);
             // A path is only collected while no id property has been seen. Because
             // idPropertyUpdated is set later in the same iteration, the order of the properties
             // in the request decides which collection paths are kept.
             if(idPropertyUpdated == false && collIndexMap.charAt(updateIndex) == '0'){
                 ArrayList pathElementsList = null;
                 if(genericCollPathNodes.get(updateIndex) == null){
                      pathElementsList = new ArrayList();
                      genericCollPathNodes.set(updateIndex, pathElementsList);
                 }
                 else{
                      pathElementsList = (ArrayList)genericCollPathNodes.get(updateIndex);
                  }
                 String actualspatialArrPath = normalizedPath;
                 actualspatialArrPath = getActualSpatialArrPath(actualspatialArrPath,
                                                                plusRecTypeContext);
                 pathElementsList.add(actualspatialArrPath);
             }
           }
           
           // The spatial column path map is marked at the position getSpatialPathIndex returns for
           // this property path.
           if(isSpatialPathUpdateProperty(plusRecTypeContext,
                                          l_spatialColumns, 
                                          cNSList))
                     {
                         spatialpathMap   =
                                         modifyUpdMap(spatialpathMap,
                                                      getSpatialPathIndex(cswRequest.getCSWCacheManager(),
                                                                          rtNsUrl+
                                                                          CacheConstants.NS_SEP+
                                                                          rtName, 
                                                                          plusRecTypeContext));
                     }

            // If update is on the id property
            if(isIdPathUpdateProperty(plusRecTypeContext ,
                                     l_idPaths,
                                     cNSList))
              {
                idPropertyUpdated = true;
              }
           
          // The value subtree is imported into a fresh document and printed to a string, because
          // the XMLType is built from text on this connection.
          XMLDocument propertyXmlDoc = new XMLDocument();
          propertyXmlDoc.appendChild(propertyXmlDoc.importNode(propertyNode, true));
          StringWriter stringWriter = new StringWriter();
          propertyXmlDoc.print(new PrintWriter(stringWriter));
          String propXmlString = stringWriter.toString();
          propertyXmlValue = new XMLType(conn, propXmlString);
        }
        else {
          // A text or attribute node gives its string value. No node at all means the property is
          // set to null.
          if (propertyNode != null)
            propertyStringValue = propertyNode.getNodeValue();
          else
            nodeNotSpecified = true;
          //Namespace Handling
          String plusRecTypeContext = expandNSPath(propertyName, "", cNSList, cswRequest.getScopedNSList(),fullPropertyNode);
          rtDbPropName = propertyName;
          /* 
            Check if the property node is a spatial collection property.
            If yes then set spatialPropertiesUpdated to true.
          */
          int[] indexInfo = new int[1];
          indexInfo[0] = 0;

          // This runs the same collection, spatial path and id checks as the element branch, so
          // both kinds of value mark the maps alike.
          if(isSpatialCollectionUpdateProperty(getFirstNonWSChildNode(fullPropertyNode),
                                               cswRequest,
                                               allNamespaceAttributes,
                                               cswRequest.getScopedNSList(), 
                                               rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName,
                                               indexInfo))
           {
             
             spatialPropertiesUpdated = true;
             // If update is in the spatial array of geom map
             String normalizedPath = getNormalizedPath(plusRecTypeContext);
             int updateIndex =  getCollectionIndex(cswRequest.getCSWCacheManager(), rtNsUrl+CacheConstants.NS_SEP+rtName, normalizedPath);
             updMap =   modifyUpdMap(updMap,updateIndex);
             collIndexMap = modifyUpdMap(collIndexMap,updateIndex,indexInfo[0]);
             if(idPropertyUpdated == false && collIndexMap.charAt(updateIndex) == '0'){
                 ArrayList pathElementsList = null;
                 if(genericCollPathNodes.get(updateIndex) == null){
                      pathElementsList = new ArrayList();
                      genericCollPathNodes.set(updateIndex, pathElementsList);
                 }
                 else{
                      pathElementsList = (ArrayList)genericCollPathNodes.get(updateIndex);
                  }
                 String actualspatialArrPath = normalizedPath;
                 actualspatialArrPath = getActualSpatialArrPath(actualspatialArrPath,plusRecTypeContext);
                 pathElementsList.add(actualspatialArrPath);
             }
           }
           
           if(isSpatialPathUpdateProperty(plusRecTypeContext,
                                          l_spatialColumns, 
                                          cNSList))
                     {
                         spatialpathMap  =
                                         modifyUpdMap(spatialpathMap,
                                                      getSpatialPathIndex(cswRequest.getCSWCacheManager(),
                                                                          rtNsUrl+
                                                                          CacheConstants.NS_SEP+
                                                                          rtName, 
                                                                          plusRecTypeContext));
                     }

            // If update is on the id property
            if(isIdPathUpdateProperty(plusRecTypeContext ,
                                     l_idPaths,
                                     cNSList))
              {  
                idPropertyUpdated = true;
              }

          // "/text()" is appended only when a value is given, so the string replaces the text
          // content. For example, "a:title" becomes "/a:title/text()". A null update targets the
          // node itself.
          if (nodeNotSpecified == false) {
            if(rtDbPropName.indexOf("/") != 0)
              rtDbPropName = "/" + rtDbPropName + "/text()";
            else
              rtDbPropName = rtDbPropName + "/text()";
          }
          else {
            if(rtDbPropName.indexOf("/") != 0)
              rtDbPropName = "/"+ rtDbPropName ;
          }
        }
        // The placeholders here must match the binds below: path and value, or path alone with a
        // literal null. For example, one text property and one absent property give ", ?, ?, ?,
        // null".
        if (nodeNotSpecified == false)
          dbUpdateDataStr = dbUpdateDataStr + ", ?, ?";
        else
          dbUpdateDataStr = dbUpdateDataStr + ", ?, null";
         
        CacheItem updateRequestProps = new CacheItem();
        updateRequestProps.setType(Types.VARCHAR);
        // rtDbPropName which is found above is the binding property
        updateRequestProps.setContent(rtDbPropName);
        dbUpdateCommandBindValList.add(updateRequestProps);
        if (nodeNotSpecified == false) {
          if (propertyStringValue == null) {
            // A null string value means the element branch ran, so the XMLType built there is
            // bound.
            CacheItem updateXMLProps = new CacheItem();
            updateXMLProps.setType(CacheConstants.XML_TYPE);
            updateXMLProps.setContent(propertyXmlValue);
            dbUpdateCommandBindValList.add(updateXMLProps);
          }
          else {
            updateRequestProps = new CacheItem();
            updateRequestProps.setType(Types.VARCHAR);
            // propertyStringValue which is found above is the binding property
            updateRequestProps.setContent(propertyStringValue);
            dbUpdateCommandBindValList.add(updateRequestProps);
          }
        }
      }
      // The last updateXML argument is the namespace declaration string. Its bind is added here,
      // after all path and value binds, to match its place.
      dbUpdateCommand = dbUpdateCommand + dbUpdateDataStr + ", ?) ";
      CacheItem rootNSItem = new CacheItem();
      rootNSItem.setType(Types.VARCHAR);
      rootNSItem.setContent(getNSAliasStr(rootNSAliasList));
      dbUpdateCommandBindValList.add(rootNSItem);
      String selectRowIdCmd = "";
      ArrayList updWhereParamVector = new ArrayList();
      // Filter parameters go into updWhereParamVector. The table alias is passed as "t" to match
      // the UPDATE and SELECT statements below.
      String whereClauseStr = generateWhereClause(conn, 
                                                  updateRequest.getFilter(),
                                                  rtNsUrl+
                                                 CacheConstants.NS_SEP+
                                                 rtName,
                                                  "t",
                                                  allNamespaceAttributes, 
                                                  updWhereParamVector,
                                                  cswRequest,
                                                  updateRequest.getIndexViewJoin(),
                                                  updateRequest.getIndexInfo(), 
                                                  updateRequest.getSpatialCollInfo());
      
      String processRowCmd;
      // Both branches below build the same statement. Only the FROM list given to
      // processWhereClause varies: t alone, t with the collection segment, t with the XMLTable
      // clause as v, or all three.
      if (whereClauseStr != null && !whereClauseStr.equals("")) {
        if(spatialPropertiesUpdated == true) {
          boolean viewJoin = updateRequest.getIndexViewJoin();

          if(viewJoin == false){
           if(updateRequest.getSpatialCollInfo(rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName) == null ) {
            // The string processWhereClause returns replaces whereClauseStr and is appended right
            // after the table alias, in the UPDATE and in the row select below. It must therefore
            // carry its own WHERE keyword.
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
            "  t where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
           else{
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName + 
            "  t,  "+
            updateRequest.getSpatialCollInfo(rtNsUrl+
                                             CacheConstants.NS_SEP+
                                             rtName).
                                             generateCSWFromClauseSegment() +
             " where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
          }else{
           if(updateRequest.getSpatialCollInfo(rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName) == null) {
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
                "  t,  "+
                generateXMLTableClause(rtNsUrl +
                                       CacheConstants.NS_SEP+
                                       rtName ,
                                       cswRequest.getCSWCacheManager(), 
                                       updateRequest.getIndexInfo())+
               " v where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
           else{
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
                "  t,  "+
                generateXMLTableClause(rtNsUrl +
                                       CacheConstants.NS_SEP+
                                       rtName ,
                                       cswRequest.getCSWCacheManager(), 
                                       updateRequest.getIndexInfo())+
                " v, "+
                updateRequest.getSpatialCollInfo(rtNsUrl+
                                                 CacheConstants.NS_SEP+
                                                 rtName).
                generateCSWFromClauseSegment() +
             " where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
          }
          dbUpdateCommand = "UPDATE "+ tableName+
                         " t"+    
                         " SET "+dbUpdateCommand+ " "+ whereClauseStr;

      }
        else{

          boolean viewJoin = updateRequest.getIndexViewJoin();

          if(viewJoin == false){
           if(updateRequest.getSpatialCollInfo(rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName) == null ) {
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
              "  t where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
           else{
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
            "  t, "+
            updateRequest.getSpatialCollInfo(rtNsUrl+
                                             CacheConstants.NS_SEP+
                                             rtName).
                                             generateCSWFromClauseSegment() +
               " where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
          }else{
           
           if(updateRequest.getSpatialCollInfo(rtNsUrl+
                                               CacheConstants.NS_SEP+
                                               rtName) == null) {
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
              "  t, "+
              generateXMLTableClause(rtNsUrl +
                                     CacheConstants.NS_SEP+
                                     rtName ,
                                     cswRequest.getCSWCacheManager(), 
                                     updateRequest.getIndexInfo())+
              " v where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
           else{
            modWhereClauseArr = processWhereClause(" select distinct(t.recordId) from "+ tableName +
              "  t, "+
              generateXMLTableClause(rtNsUrl +
                                     CacheConstants.NS_SEP+
                                     rtName ,
                                     cswRequest.getCSWCacheManager(), 
                                     updateRequest.getIndexInfo())+
            " v, "+  
            updateRequest.getSpatialCollInfo(rtNsUrl+
                                             CacheConstants.NS_SEP+
                                             rtName).
                                             generateCSWFromClauseSegment() +
               " where "+whereClauseStr, conn,updWhereParamVector, cswRequest, dbUpdateCommandBindValList);
            whereClauseStr = (String)modWhereClauseArr[0];
            ArrayList modifiedWherePlistVector = (ArrayList)modWhereClauseArr[1];
           }
          }
       
        dbUpdateCommand = "UPDATE "+ tableName+
                         " t"+    
                         " SET "+dbUpdateCommand+ " "+ whereClauseStr;
       
       
                   }
     
       }
       else {
        // With no filter, every row of the table is updated, and every row is then post-processed
        // below.
        dbUpdateCommand = "UPDATE "+ tableName+  " t"+ " SET "+dbUpdateCommand;
       }

      logger.finest(" dbUpdateCommand : " + dbUpdateCommand);
      int updatedRows = 0;
      // A null clause, or one with text, runs the update. An empty clause skips both statements,
      // so zero rows are counted and the step still reports success.
      if(whereClauseStr == null || whereClauseStr.equals("") == false){
        try {
          stmt = (OraclePreparedStatement)conn.prepareStatement(dbUpdateCommand);
          bindInputParams(conn, stmt, dbUpdateCommandBindValList);
          logger.finest("DB Command: " + dbUpdateCommand);
          WSProperties.logBindParams(logger, dbUpdateCommandBindValList);
          updatedRows = stmt.executeUpdate();
        }
        finally {
          if (stmt != null) {
            stmt.close();
          }
          // The statement is cleared after it is closed, on both success and failure. The variable
          // is then reused for the row query.
          Util.WLSClearStatement(conn, dbUpdateCommand, true);
        }
   
        ArrayList id_statement_binding_list_inner = null;
        // The rows are selected again after the update, with the rewritten clause and its own
        // parameter list. They are read with their updated data column, so rows that no longer
        // match the clause are not post-processed.
        if(whereClauseStr != null)
          processRowCmd = " select t.recordId, t.datacol, t.type from " +tableName+"  t  " + (String)modWhereClauseArr[0];
        else
          processRowCmd = " select t.recordId, t.datacol, t.type from " +tableName+"  t  ";

        try{
          stmt = (OraclePreparedStatement)conn.prepareStatement(processRowCmd);
          if(whereClauseStr != null)
          bindInputParams(conn, stmt, (ArrayList)modWhereClauseArr[1]);
          logger.finest("DB Query Command :" + processRowCmd);
          WSProperties.logBindParams(logger, dbUpdateCommandBindValList);
          rset = (oracle.jdbc.OracleResultSet)stmt.executeQuery();
          Node recIdNode  = null;
          Node holdIdNode = null;
          ArrayList updateIdList = null;
          String recordType  =  null;
          while (rset.next()) { 
            String recordId = rset.getString(1);
            // The XML column is read as OPAQUE and wrapped as XMLType, which gives the DOM handed
            // to processUpdateForRow.
            XMLType xdt = oracle.xdb.XMLType.createXML(rset.getOPAQUE(2));
            String recDate = null ;
            if(rset.getString(3) != null)
              recDate = rset.getString(3);
            else
              recDate = null;
            XMLDocument recordXDoc = (XMLDocument)xdt.getDocument();
             boolean beforeUpdate = true;
                        boolean afterUpdate = true;
                        
                        
                        
                        String[] newRecIdList = new String[1];
                        // processUpdateForRow must put the row's id after the update into
                        // newRecIdList[0]. A null there fails at the comparison below.
                        processUpdateForRow(conn, 
                                                                                         recordId, 
                                                                                         rtNsUrl, 
                                                                                         rtName, 
                                                                                         xdt, 
                                                                                         recordXDoc, 
                                                                                         spatialpathMap,
                                                                                         updMap,
                                                                                         collIndexMap,
                                                                                         beforeUpdate, 
                                                                                         afterUpdate, 
                                                                                         genericCollPathNodes,
                                                                                         cswRequest,
                                                                                         newRecIdList,
                                                                                         recDate);
            // When the id changed, the old id is kept apart. The new id is the one bound below.
            if (!newRecIdList[0].equals(recordId)) {
              if (updateIdList == null)
                updateIdList = new ArrayList();
              updateIdList.add(recordId);
            }
            CacheItem updateRecId = new CacheItem();
            updateRecId.setType(Types.VARCHAR);
            updateRecId.setContent(newRecIdList[0]);
            // The criteria and binds grow together, one " t.recordId = ?" per row joined by " or
            // ", in row order. For example, three rows give " t.recordId = ? or t.recordId = ? or
            // t.recordId = ?" with three binds. With no rows, both stay empty.
            bindParameters.add(updateRecId);
            if(selectCriteria.equals("") == true)
              selectCriteria = selectCriteria+" t.recordId = ?";
            else
              selectCriteria = selectCriteria+" or t.recordId = ?";
          }
        }
        finally {
          if (stmt != null)
          {
            stmt.close();
          }
          Util.WLSClearStatement(conn, processRowCmd, true);
          if (rset != null)
            rset.close();
        }
      }

      // Success is set only after both statements and all row processing have finished. Any
      // exception above skips it and the metadata entry.
      transResponse.setStatusSuccess(true);
      transResponse.addUpdateCount(updatedRows);
      // This entry carries the record type and the id criteria with their binds, collected from
      // the rows processed above.
      DBOperationMetaData updateOperationMetaData = new DBOperationMetaData();
      updateOperationMetaData.setOpType(2);
      updateOperationMetaData.setRecordTypeNameNS(rtNsUrl);
      updateOperationMetaData.setRecordTypeName(rtName);
      updateOperationMetaData.setSelectCriteria(selectCriteria);
      updateOperationMetaData.setBindParams(bindParameters);
      operationMetaDataList.add(updateOperationMetaData);
    }
    catch (SQLException _sqle) {
      // Each failure marks the response failed, with the request handle as locator and handle,
      // before throwCSWException raises CSW-1019. SQL and data errors are also logged, and I/O and
      // XSL errors are not.
      logger.error(_sqle);
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(updateRequest.getHandle());
      transResponse.setMessage(_sqle.getMessage());
      transResponse.setHandle(updateRequest.getHandle());
      throwCSWException(cswRequest, "CSW-1019", _sqle);
    }
    catch (DataException _sde) {
      logger.error(_sde);
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(updateRequest.getHandle());
      transResponse.setMessage(_sde.getMessage());
      transResponse.setHandle(updateRequest.getHandle());
      throwCSWException(cswRequest, "CSW-1019", _sde);
    }
    catch (IOException _ioe) {
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(updateRequest.getHandle());
      transResponse.setMessage(_ioe.getMessage());
      transResponse.setHandle(updateRequest.getHandle());
      throwCSWException(cswRequest, "CSW-1019", _ioe);
    }
    catch (XSLException _xsl) {
      transResponse.setStatusSuccess(false);
      transResponse.setErrorLocator(updateRequest.getHandle());
      transResponse.setMessage(_xsl.getMessage());
      transResponse.setHandle(updateRequest.getHandle());
      throwCSWException(cswRequest, "CSW-1019", _xsl);
    }
  }

}
