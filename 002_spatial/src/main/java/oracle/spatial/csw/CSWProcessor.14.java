package oracle.spatial.csw;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import oracle.spatial.geometry.DataException;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.WSSpatialCollectionInfo;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.NUMBER;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CSWProcessor
{
  static Logger logger =
    Logger.getLogger ("oracle.spatial.csw.CSWProcessor");
  
  /**
   * Doubles single quotes so the value can be placed inside a SQL
   * string literal.
   */
  private static String escapeLiteral (String s)
  {
    return (s == null) ? null : s.replace ("'", "''");
  }
  
  
  /**
   * Builds the SQL where-clause fragment for a filter node holding a
   * logical, comparison or spatial operator; bind values are appended
   * to bindArray in the order of their placeholders.
   */
  static String generateFilterOpWhereClause
  (Connection conn,
   Node filterSubNode, ArrayList aliasInfo,
   String dataset, ArrayList bindArray,
   boolean genBindArray, CSWRequest cswIn,
   boolean cacheEnabled, ArrayList queryableColumns,
   Hashtable<String,WSSpatialCollectionInfo>wsCollectionsList,
   Hashtable<String,String>wsDatasetList,
   Hashtable<String,String>wsNSList)
    throws DataException, CSWException
  {
    
    getOGCAlias (aliasInfo);
    ArrayList nsArr = populateNameSpaceDefnList (aliasInfo);
    
    
    String datasetUrl = getNsUrlSegment (dataset);
    
    
    String aliasSub1;
    
    aliasSub1 = getAliasInfo (aliasInfo, datasetUrl);
    
    logger.finest ("alias Info : "+aliasSub1);
    
    getNameSegment (dataset);
    
    if (islogicalOps (filterSubNode, aliasInfo,
                      genBindArray))
      {
        Node logicalNode = getLogicOpNode
          (filterSubNode, aliasInfo,
           genBindArray);
        
        Node ns1=null;
        Node ns2=null;
        
        String logicalOp = trimNS (logicalNode.getNodeName ());
        
        NodeList nl = logicalNode.getChildNodes ();  
        
        int count = 0;
        
        for (int idx=0;idx<nl.getLength ();idx++)
          {
            Node tmp = nl.item (idx);
            
            if (isNotWSNode (tmp))
              {
                if (++count == 1)
                  {
                    ns1=tmp;
                  }
                else
                  if (count == 2)
                    {
                      ns2=tmp;
                    }
              }
          }
        if (logicalOp.equals (CacheConstants.NOT_TAG))
          {
            return " "+logicalOp+" ( "+generateFilterOpWhereClause
              (conn,ns1, aliasInfo, dataset,
               bindArray, true, cswIn,
               cacheEnabled, queryableColumns,
               wsCollectionsList, wsDatasetList,
               wsNSList)+" ) ";
          }
        else
          {
            String condStr = "";
            
            count = 0;
            
            for (int idx=0;idx<nl.getLength ();idx++)
              {
                Node tmp = nl.item (idx);
                
                if (isNotWSNode (tmp))
                  {
                    if (++count == 1)
                      {
                        condStr += " ( ( "+generateFilterOpWhereClause
                          (conn,tmp, aliasInfo, dataset,
                           bindArray, true, cswIn,
                           cacheEnabled,queryableColumns,
                           wsCollectionsList, wsDatasetList,wsNSList)+" ) ";
                      }
                    else
                      {
                        condStr += logicalOp+" ( "
                          +generateFilterOpWhereClause
                          (conn,tmp, aliasInfo, dataset,
                           bindArray, true, cswIn,
                           cacheEnabled, queryableColumns,
                           wsCollectionsList, wsDatasetList,wsNSList)
                          +" ) ";
                      }
                  }
              }
            condStr+= " ) ";
            
            return condStr;
          }
        
        
      }
    else
      if (isComparisonOps (filterSubNode, aliasInfo,
                           genBindArray))
        {
          Node compNode = getComparisonOpNode
            (filterSubNode, aliasInfo,
             genBindArray);
          
          String compOp = trimNS (compNode.getNodeName ());
          
          if (compOp.equals (CacheConstants.PROPERTYISBETWEEN_TAG))
            {
              NodeList nl = compNode.getChildNodes ();  
              
              Node propName = null;
              Node upperBoundary = null;
              Node lowerBoundary = null;
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          propName=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            upperBoundary=getFirstNonWSChildNode
                              (tmp);
                          }
                      if (count == 3)
                        {
                          lowerBoundary=getFirstNonWSChildNode
                            (tmp);
                        }
                    }
                }
              
              
              
              int pathType = findType
                (compNode, nsArr,
                 cswIn.getScopedNSList (),
                 dataset, cswIn.getCSWCacheManager (),
                 cacheEnabled,
                 queryableColumns);
              
              
              if (pathType == CacheConstants.ET_ALLLITERAL)
                {
                  String whereClause = "";
                  
                  
                  String upperBoundStr = getFirstNonWSChildNode
                    (lowerBoundary).getNodeValue ().trim ();
                  
                  String lowerBoundStr = getFirstNonWSChildNode
                    (upperBoundary).getNodeValue ().trim ();
                  
                  String exprStr = getFirstNonWSChildNode
                    (propName).getNodeValue ().trim ();
                  
                  NUMBER tmpi[] = new NUMBER[1];
                  tmpi[0] = null;
                  NUMBER exprN[] = new NUMBER[1];
                  exprN[0] = null;
                  NUMBER lbstrN[] = new NUMBER[1];
                  lbstrN[0] = null;
                  
                  if (isNUMBER (exprStr,exprN) &&
                      isNUMBER (lowerBoundStr,tmpi) )
                    {
                      CacheItem tempCI = new CacheItem ();
                      tempCI.setContent (exprN[0]);
                      tempCI.setType (Types.NUMERIC);   
                      bindArray.add (tempCI);
                      tempCI = new CacheItem ();
                      tempCI.setContent (tmpi[0]);   
                      tempCI.setType (Types.NUMERIC);
                      bindArray.add (tempCI);
                      whereClause += "(( ? > ? )";
                    }
                  else
                    {
                      CacheItem tempCI = new CacheItem ();
                      tempCI.setContent (exprStr);   
                      tempCI.setType (Types.VARCHAR);   
                      bindArray.add (tempCI);
                      tempCI = new CacheItem ();
                      tempCI.setContent (lowerBoundStr);   
                      tempCI.setType (Types.VARCHAR);   
                      bindArray.add (tempCI);
                      whereClause += "(( ? > ? )";
                    }
                  
                  
                  whereClause += " and ( ";
                  
                  if (isNUMBER (exprStr,exprN) &&
                      isNUMBER (upperBoundStr,lbstrN) )
                    {
                      CacheItem tempCI = new CacheItem ();
                      tempCI.setContent (exprN[0]);   
                      tempCI.setType (Types.NUMERIC);   
                      bindArray.add (tempCI);
                      tempCI = new CacheItem ();
                      tempCI.setContent (lbstrN[0]);   
                      tempCI.setType (Types.NUMERIC);   
                      bindArray.add (tempCI);
                      
                      whereClause +=" ? < ? ))";
                    }
                  else
                    {
                      CacheItem tempCI = new CacheItem ();
                      tempCI.setContent (exprStr);   
                      tempCI.setType (Types.VARCHAR);   
                      bindArray.add (tempCI);
                      tempCI = new CacheItem ();
                      tempCI.setContent (upperBoundStr);   
                      tempCI.setType (Types.VARCHAR);   
                      bindArray.add (tempCI);
                      
                      whereClause +=" ? < ? ))";
                    }
                  
                  return whereClause;
                }
              else
                if (pathType == CacheConstants.ET_LBLITERAL)
                  {
                    String whereClause = "";
                    
                    String upperBoundStr = getFirstNonWSChildNode
                      (upperBoundary).getNodeValue ().trim ();
                    
                    String exprStr = getFirstNonWSChildNode
                      (propName).getNodeValue ().trim ();
                    
                    NUMBER exprN[] = new NUMBER[1];
                    exprN[0] = null;
                    NUMBER lbstrN[] = new NUMBER[1];
                    lbstrN[0] = null;
                    
                    if (isNUMBER (exprStr,exprN) &&
                        isNUMBER (upperBoundStr,lbstrN) )
                      {
                        CacheItem tempCI = new CacheItem ();
                        tempCI.setContent (exprN[0]);   
                        tempCI.setType (Types.NUMERIC);   
                        bindArray.add (tempCI);
                        tempCI = new CacheItem ();
                        tempCI.setContent (lbstrN[0]);   
                        tempCI.setType (Types.NUMERIC);   
                        bindArray.add (tempCI);
                        whereClause += "(( ? > ? )";
                      }
                    else
                      {
                        CacheItem tempCI = new CacheItem ();
                        tempCI.setContent (exprStr);   
                        tempCI.setType (Types.VARCHAR);   
                        bindArray.add (tempCI);  
                        tempCI = new CacheItem ();
                        tempCI.setContent (upperBoundStr);   
                        tempCI.setType (Types.VARCHAR);   
                        bindArray.add (tempCI);
                        whereClause += "(( ? > ? )";
                      }
                    
                    whereClause += " and ( ";
                    
                    whereClause += generateDocExprNode
                      (propName, pathType, aliasInfo,
                       dataset,  bindArray,
                       cswIn.getScopedNSList (),
                       cswIn.getCSWCacheManager (),
                       cacheEnabled,queryableColumns)
                      +" < "
                      +generateDocExprNode
                      (lowerBoundary, pathType, aliasInfo,
                       dataset,  bindArray,
                       cswIn.getScopedNSList (),
                       cswIn.getCSWCacheManager (),
                       cacheEnabled,queryableColumns)+" )) ";
                    
                    return whereClause;
                  }
                else
                  if (pathType == CacheConstants.ET_UBLITERAL)
                    {
                      String whereClause = "";
                      
                      String upperBoundStr = getFirstNonWSChildNode
                        (lowerBoundary).getNodeValue ().trim ();
                      
                      String lowerBoundStr = getFirstNonWSChildNode
                        (propName).getNodeValue ().trim ();
                      
                      whereClause += " (( ";
                      
                      whereClause += generateDocExprNode
                        (propName, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)
                        +" > "
                        +generateDocExprNode
                        (upperBoundary, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)+" ) and ( ";
                      
                      
                      NUMBER exprN[] = new NUMBER[1];
                      exprN[0] = null;
                      NUMBER lbstrN[] = new NUMBER[1];
                      lbstrN[0] = null;
                      
                      if (isNUMBER (lowerBoundStr,exprN) &&
                          isNUMBER (upperBoundStr,lbstrN) )
                        {
                          CacheItem tempCI = new CacheItem ();
                          tempCI.setContent (exprN[0]);   
                          tempCI.setType (Types.NUMERIC);   
                          bindArray.add (tempCI);
                          
                          tempCI = new CacheItem ();
                          tempCI.setContent (lbstrN[0]);   
                          tempCI.setType (Types.NUMERIC);   
                          
                          bindArray.add (tempCI);
                          
                          
                          whereClause +=" ? < ? ))";
                        }
                      else
                        {  
                          CacheItem tempCI = new CacheItem ();
                          tempCI.setContent (lowerBoundStr);   
                          tempCI.setType (Types.VARCHAR);   
                          bindArray.add (tempCI);  
                          tempCI = new CacheItem ();
                          tempCI.setContent (upperBoundStr);   
                          tempCI.setType (Types.VARCHAR);   
                          bindArray.add (tempCI);
                          
                          whereClause +=" ? < ? ))";
                        }
                      
                      
                      return whereClause;
                    }
                  else if (pathType == CacheConstants.ET_NUMBER ||
                           pathType == CacheConstants.ET_DATE ||
                           pathType == CacheConstants.ET_TS ||
                           pathType == CacheConstants.ET_TS_TZ ||
                           pathType == CacheConstants.ET_GDAY ||
                           pathType == CacheConstants.ET_GMONTH ||
                           pathType == CacheConstants.ET_GYEAR ||
                           pathType == CacheConstants.ET_GYEARMONTH ||
                           pathType == CacheConstants.ET_GMONTHDAY ||
                           pathType == CacheConstants.ET_STRING ||
                           pathType == CacheConstants.ET_TIME ||
                           pathType == CacheConstants.ET_UNKNOWN )
                    {
                      String whereClause = " (( ";
                      
                      whereClause += generateDocExprNode
                        (propName, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)
                        +" > "
                        +generateDocExprNode
                        (upperBoundary, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)+" ) and ( ";
                      
                      whereClause += generateDocExprNode
                        (propName, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)
                        +" < "
                        +generateDocExprNode
                        (lowerBoundary, pathType, aliasInfo,
                         dataset,  bindArray,
                         cswIn.getScopedNSList (),
                         cswIn.getCSWCacheManager (),
                         cacheEnabled,queryableColumns)+" )) ";
                      
                      return whereClause;
                    }
              
              
              
              
              
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISEQUALTO_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              return processComparisonExpr
                (" = ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISGREATERTHAN_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              return processComparisonExpr
                (" > ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);
              
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              
              return processComparisonExpr
                (" >= ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);
              
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISLESSTHAN_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              return processComparisonExpr
                (" < ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = compNode.getChildNodes ();  
              int count = 0;
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else if (count == 2)
                        {
                          ns2=tmp;
                        }
                    }
                }
              return processComparisonExpr
                (" <= ", compNode, ns1, ns2, bindArray,
                 aliasInfo, nsArr,
                 cswIn.getScopedNSList (), dataset,
                 cswIn.getCSWCacheManager (), cacheEnabled,
                 queryableColumns);    
            }
          else if (compOp.equals
                   (CacheConstants.PROPERTYISLIKE_TAG))
            {
              
              NodeList nl = compNode.getChildNodes ();  
              
              Attr wc = ((XMLElement) compNode).getAttributeNode
                ("wildCard");
              Attr sc = ((XMLElement) compNode).getAttributeNode
                ("singleChar");
              Attr eC = ((XMLElement) compNode).getAttributeNode
                ("escape");
              
              
              String wildExp = wc.getValue ();
              String SingleExp = sc.getValue ();
              String esc = eC.getValue ();
              
              Node ns1=null;
              Node ns2=null;
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        {
                          ns1=tmp;
                        }
                      else
                        if (count == 2)
                          {
                            ns2=tmp;
                          }
                    }
                }
              
              String val1 = getFirstNonWSChildNode
                (ns2).getNodeValue ().trim ();
              
              String newstr = WSProperties.processLikeStr
                (val1,wildExp,SingleExp,esc);
              
              CacheItem tempCI = new CacheItem ();
              tempCI.setContent (newstr);   
              tempCI.setType (Types.VARCHAR);
              bindArray.add (tempCI);
              
              tempCI = new CacheItem ();
              tempCI.setContent (esc);   
              tempCI.setType (Types.VARCHAR);   
              bindArray.add (tempCI);
              
              
              
              String expr = generateExprWhereClause
                (ns1, aliasInfo, dataset, bindArray);
              
              if (isAttributeAliasedPath (expr))
                {
                  String retStr = " extractValue(t."
                    +CacheConstants.DATACOLALIAS+", '"+escapeLiteral (expr);
                  
                  
                  retStr += processNSExtract (aliasInfo,dataset,
                                              cswIn.getScopedNSList (),
                                              ns1);
                  
                  retStr += " like  ?  ESCAPE ? ";
                  return retStr;
                }
              else
                {
                  String retStr = " extractValue(t."
                    +CacheConstants.DATACOLALIAS+", '"+escapeLiteral (expr)+"/text()";
                  
                  retStr += processNSExtract (aliasInfo,dataset,
                                              cswIn.getScopedNSList (),
                                              ns1);
                  retStr += " like  ?  ESCAPE ? ";
                  return retStr;
                }
              
            }
          else
            if (compOp.equals
                (CacheConstants.PROPERTYISNOTEQUAL_TAG))
              {
                
                Node ns1=null;
                Node ns2=null;
                
                NodeList nl = compNode.getChildNodes ();  
                
                int count = 0;
                
                for (int idx=0;idx<nl.getLength ();idx++)
                  {
                    Node tmp = nl.item (idx);
                    
                    if (isNotWSNode (tmp))
                      {
                        if (++count == 1)
                          {
                            ns1=tmp;
                          }
                        else
                          if (count == 2)
                            {
                              ns2=tmp;
                            }
                      }
                  }
                return processComparisonExpr
                  (" <> ", compNode, ns1, ns2, bindArray,
                   aliasInfo, nsArr,
                   cswIn.getScopedNSList (), dataset,
                   cswIn.getCSWCacheManager (),
                   cacheEnabled,
                   queryableColumns);
                
              }
            else
              if (compOp.equals (CacheConstants.PROPERTYISNULL_TAG))
                {
                  Node ns1 = null;
                  
                  NodeList nl = compNode.getChildNodes ();  
                  
                  int count = 0;
                  
                  for (int idx=0;idx<nl.getLength ();idx++)
                    {
                      Node tmp = nl.item (idx);
                      
                      if (isNotWSNode (tmp))
                        {
                          if (++count == 1)
                            {
                              ns1=tmp;
                            }
                        }
                    }
                  
                  if (ns1.getNamespaceURI ().equals
                      (CacheConstants.OGC_URL) &&
                      ns1.getLocalName ().equals
                      (CacheConstants.PROPERTYNAME_TAG))
                    {
                      String exprStr = getFirstNonWSChildNode
                        (ns1).getNodeValue ();
                      if (exprStr!=null &&exprStr.indexOf ("/") !=0)
                        exprStr = "/"+exprStr;
                      
                      ArrayList wsColNames = (ArrayList)queryableColumns.get (0);
                      
                      ArrayList spatialCols = (ArrayList)queryableColumns.get (1);
                      
                      String startExp = expandNSPath
                        (exprStr,"",nsArr,cswIn.getScopedNSList (),
                         compNode);
                      
                      
                      if (cacheEnabled && isIn (wsColNames,startExp))
                        {
                          int indx = getIndexColArrIndex
                            (exprStr,nsArr,cswIn.getCSWCacheManager (),
                             cswIn.getScopedNSList (),compNode,dataset,queryableColumns);
                          
                          return
                            "v.indexcol"+ indx +"  IS NULL ";
                        }
                      
                      
                      String retStr = CacheConstants.EXISTSNODEEXPRBEG;
                      
                      retStr += escapeLiteral (generateExprWhereClause
                        (ns1, aliasInfo, dataset, bindArray));
                      
                      retStr += processNS
                        (aliasInfo,dataset,false,
                         cswIn.getScopedNSList (),
                         ns1);
                      
                      return retStr;
                      
                    }
                }
        }
      else if (isSpatialOps (filterSubNode, aliasInfo,
                             genBindArray))
        {
          Node spatialNode = getSpatialOpNode
            (filterSubNode, aliasInfo,
             genBindArray);
          
          Hashtable nsDefnsInScope =
            cswIn.getScopedNSList ();
          
          String spatialOpName = trimNS
            (spatialNode.getNodeName ());
          
          if (spatialOpName.equals (CacheConstants.BBOX_TAG) ||
              spatialOpName.equals (CacheConstants.EQUALS_TAG) ||
              spatialOpName.equals (CacheConstants.CONTAINS_TAG) ||
              spatialOpName.equals (CacheConstants.CROSSES_TAG) ||
              spatialOpName.equals (CacheConstants.DISJOINT_TAG) ||
              spatialOpName.equals (CacheConstants.INTERSECTS_TAG) ||
              spatialOpName.equals (CacheConstants.OVERLAPS_TAG) ||
              spatialOpName.equals (CacheConstants.TOUCHES_TAG) ||
              spatialOpName.equals (CacheConstants.WITHIN_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              
              NodeList nl = spatialNode.getChildNodes ();
              
              boolean is3D = false;
              
              if (cswIn.getCSWCacheManager ().
                  isGML3(dataset))
                is3D = true;
              
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        ns1=tmp;
                      if (count == 2)
                        ns2=tmp;
                    }
                }
              
              
              String propName = getFirstNonWSChildNode
                (ns1).getNodeValue ();
              
              String tmp = expandNSPath
                (propName,"",nsArr,nsDefnsInScope,ns1);
              
              int idx = -1;
              
              
              boolean spatialCol = false;
              String colName = "";
              
              if (isSpatialCollectionProperty
                  (getFirstNonWSChildNode (ns1),
                   cswIn.getCSWCacheManager (),
                   aliasInfo,
                   nsDefnsInScope,
                   dataset))
                {
                  WSSpatialCollectionInfo bb = wsCollectionsList.get (dataset);
                  String retStr =  generateCollectionCondition
                    (tmp,bb, bindArray,
                     conn, ns2,
                     null,spatialOpName,
                     aliasInfo,nsDefnsInScope,is3D,cswIn,
                     wsDatasetList, wsNSList);
                  
                  return retStr;
                }
              else
                {
                  JGeometry gbuffer;
                  
                  colName = generateColumnAlias
                    (aliasInfo,dataset,propName,
                     cswIn.getScopedNSList (),
                     ns1, cswIn);
                  
                  String propPath = "";
                  
                  if (propName.indexOf ("/") == 0)
                    propPath = propName;
                  else
                    propPath = "/"+propName;
                  
                  propPath = escapeLiteral (propPath);
                  
                  Hashtable ht=(Hashtable)cswIn.
                    getCSWCacheManager ().getTypeInfo ().get (dataset);
                  
                  ArrayList spatialCols =
                    (ArrayList)ht.get (CSWConstants.SPATIALCOLS);
                  
                  int idx2 = isSpatialColChoice (spatialCols,tmp);
                  
                  boolean isChoice = false;
                  if (idx2 > -1)
                    isChoice = true;
                  
                  
                  gbuffer = generateGeometry (conn, cswIn, ns2,
                                              aliasInfo,
                                              cswIn.getScopedNSList (),
                                              is3D);
                  
                  
                  CacheItem geometryCI = new CacheItem ();
                  geometryCI.setContent (gbuffer);
                  geometryCI.setType (CacheConstants.SPATIAL_TYPE);
                  
                  bindArray.add (geometryCI);
                  
                  if (spatialOpName.equals(CacheConstants.DISJOINT_TAG))
                    {
                      if (!isChoice)
                        {
                          return "  NOT ( "+getSpatialDBOp
                            (spatialOpName) + "("+colName +
                            ", ?) = 'TRUE' ) ";
                        }
                      else
                        {
                          ArrayList choicePaths = spatialChoicePathSuperSet
                            (spatialCols,tmp,idx2);
                          String whClause = "";
                          if (choicePaths.size()==0)
                            {
                              whClause = "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                            }
                          else
                            {
                              whClause =  "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                              
                              // exclude the other paths of the choice (path, index pairs)
                              for (int i2=0;i2<choicePaths.size();i2+=2)
                                {
                                  String tmpExpr = (String)choicePaths.get (i2);
                                  String idxS = (String)choicePaths.get (i2+1);
                                  
                                  
                                  if (!idxS.equals ("null"))
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"','"+ idxS+"') <> 1 )";
                                    }
                                  else
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"') <> 1 )";
                                    }
                                }
                            }
                          
                          String retStr =  " (  NOT ( "+getSpatialDBOp
                            (spatialOpName) + "("+colName +
                            ", ?) = 'TRUE' ) AND "+
                            whClause+" ) ";
                          
                          return retStr;
                          
                        }
                    }
                  else
                    {
                      String mask = null;
                      
                      if (spatialOpName.equals(CacheConstants.CONTAINS_TAG))
                        mask = "mask=contains+covers+equal";
                      else if (spatialOpName.equals(CacheConstants.WITHIN_TAG))
                        mask = "mask=inside+coveredby+equal";
                      
                      if (mask != null)
                        {
                          CacheItem maskCI = new CacheItem ();
                          maskCI.setContent (mask);
                          maskCI.setType (Types.VARCHAR);
                          
                          bindArray.add (maskCI);
                        }
                      if (!isChoice)
                        {
                          if (mask == null)
                            {
                              return " "+getSpatialDBOp
                                (spatialOpName) + "("
                                +colName +
                                ", ?) = 'TRUE' ";
                            }
                          else
                            {
                              return " "+ getSpatialDBOp
                                (spatialOpName) + "("
                                +colName +
                                ", ?, ?) = 'TRUE' ";
                              
                            }
                        }
                      else
                        {
                          ArrayList choicePaths = spatialChoicePathSuperSet
                            (spatialCols,tmp,idx2);
                          String whClause = "";
                          if (choicePaths.size()==0)
                            {
                              whClause = "t.datacol.existsNode("
                                +"'"+propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                            }
                          else
                            {
                              whClause =  "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                              
                              // exclude the other paths of the choice (path, index pairs)
                              for (int i2=0;i2<choicePaths.size();i2+=2)
                                {
                                  String tmpExpr = (String)choicePaths.get (i2);
                                  String idxS = (String)choicePaths.get (i2+1);
                                  
                                  
                                  if (!idxS.equals ("null"))
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"','"+ idxS+"') <> 1 )";
                                    }
                                  else
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"') <> 1 )";
                                    }
                                }
                            }
                          
                          
                          if (mask == null)
                            {
                              return " ( "+getSpatialDBOp
                                (spatialOpName) + "("
                                +colName +
                                ", ?) = 'TRUE' AND "+whClause+" ) ";
                            }
                          else
                            {
                              return " ( "+ getSpatialDBOp
                                (spatialOpName) + "("
                                +colName +
                                ", ?, ?) = 'TRUE' AND "+whClause+" ) ";
                            }
                          
                        }
                    }
                }
            }
          else if (spatialOpName.equals (CacheConstants.BEYOND_TAG) ||
                   spatialOpName.equals (CacheConstants.DWITHIN_TAG))
            {
              Node ns1=null;
              Node ns2=null;
              Node ns3=null;
              
              NodeList nl = spatialNode.getChildNodes ();
              
              boolean is3D = false;
              
              if (cswIn.getCSWCacheManager ().
                  isGML3(dataset))
                is3D = true;
              
              
              int count = 0;
              
              for (int idx=0;idx<nl.getLength ();idx++)
                {
                  Node tmp = nl.item (idx);
                  
                  if (isNotWSNode (tmp))
                    {
                      if (++count == 1)
                        ns1=tmp;
                      if (count == 2)
                        ns2=tmp;
                      if (count == 3)
                        ns3=tmp;
                    }
                }
              
              String propName = getFirstNonWSChildNode
                (ns1).getNodeValue ();
              
              String tmp = expandNSPath
                (propName,"",nsArr,nsDefnsInScope,ns1);
              
              
              int idx = -1;
              
              
              boolean spatialCol = false;
              String colName = "";
              
              if (isSpatialCollectionProperty
                  (getFirstNonWSChildNode (ns1),
                   cswIn.getCSWCacheManager (),
                   aliasInfo,
                   nsDefnsInScope,
                   dataset))
                {
                  WSSpatialCollectionInfo bb = wsCollectionsList.get (dataset);
                  String retStr =  generateCollectionCondition
                    (tmp,bb, bindArray,
                     conn, ns2,
                     null,spatialOpName,
                     aliasInfo,nsDefnsInScope,is3D,cswIn,
                     wsDatasetList, wsNSList);
                  return retStr;
                }
              else
                {
                  JGeometry gbuffer;
                  colName = generateColumnAlias
                    (aliasInfo,dataset,propName,
                     cswIn.getScopedNSList (),
                     ns1,cswIn);
                  
                  String propPath = "";
                  
                  if (propName.indexOf ("/") == 0)
                    propPath = propName;
                  else
                    propPath = "/"+propName;
                  
                  propPath = escapeLiteral (propPath);
                  
                  Hashtable ht=(Hashtable)cswIn
                    .getCSWCacheManager ().getTypeInfo ().get (dataset);
                  
                  ArrayList spatialCols =
                    (ArrayList)ht.get (CSWConstants.SPATIALCOLS);
                  
                  
                  int idx2 = isSpatialColChoice (spatialCols,tmp);
                  
                  boolean isChoice = false;
                  
                  if (idx2 > -1)
                    isChoice = true;
                  
                  
                  gbuffer = generateGeometry (conn, cswIn, ns2,
                                              aliasInfo,
                                              cswIn.getScopedNSList (),
                                              is3D);
                  
                  
                  CacheItem geometryCI = new CacheItem ();
                  geometryCI.setContent (gbuffer);
                  geometryCI.setType (CacheConstants.SPATIAL_TYPE);
                  
                  bindArray.add (geometryCI);
                  
                  String distVal = ns3.getNodeValue ();
                  String distUnits = ns3.getAttributes ()
                    .getNamedItem ("units").getNodeValue ();
                  
                  String param = "distance="+distVal+" unit="+distUnits;
                  
                  
                  CacheItem paramCI = new CacheItem ();
                  paramCI.setContent (param);
                  paramCI.setType (Types.VARCHAR);
                  
                  bindArray.add (paramCI);
                  
                  
                  if (spatialOpName.equals(CacheConstants.DWITHIN_TAG))
                    {
                      String whereClause ="";
                      if (!isChoice)
                        {
                          whereClause =  " SDO_WITHIN_DISTANCE ("
                            +colName +", ?, ?) = 'TRUE' ";
                          
                          return whereClause;
                        }
                      else
                        {
                          ArrayList choicePaths = spatialChoicePathSuperSet
                            (spatialCols,tmp,idx2);
                          String whClause = "";
                          if (choicePaths.size()==0)
                            {
                              whClause = "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                            }
                          else
                            {
                              whClause =  "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                              
                              for (int i2=0;i2<choicePaths.size();i2+=2)
                                {
                                  String tmpExpr = (String)choicePaths.get (i2);
                                  String idxS = (String)choicePaths.get (i2+1);
                                  
                                  
                                  if (!idxS.equals ("null"))
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"','"+ idxS+"') <> 1 )";
                                    }
                                  else
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"') <> 1 )";
                                    }
                                }
                            }
                          
                          whereClause =  " SDO_WITHIN_DISTANCE ("
                            +colName +", ?, ?) = 'TRUE' ";
                          
                          whereClause =  whereClause+" AND "
                            +"t.datacol.existsNode("
                            +"'"+ propPath.trim()
                            + processNSExtract (aliasInfo,dataset,
                                                nsDefnsInScope,
                                                ns1)
                            +" = 1 ";
                          
                          
                          whereClause = " ("+whereClause+" ) ";
                          
                          return whereClause;
                        }
                      
                    }
                  else if (spatialOpName.equals(CacheConstants.BEYOND_TAG))
                    {
                      String whereClause ="";
                      String tmpClause = "";
                      if (!isChoice)
                        {
                          tmpClause = " SDO_WITHIN_DISTANCE ("
                            +colName +", ?, ?) = 'TRUE' ";
                          
                          whereClause = " NOT("+tmpClause+") ";
                          
                          return whereClause;
                        }
                      else
                        {
                          ArrayList choicePaths = spatialChoicePathSuperSet
                            (spatialCols,tmp,idx2);
                          String whClause = "";
                          if (choicePaths.size()==0)
                            {
                              whClause = "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                            }
                          else
                            {
                              whClause =  "t.datacol.existsNode("
                                +"'"+ propPath.trim()
                                + processNSExtract (aliasInfo,dataset,
                                                    nsDefnsInScope,
                                                    ns1)
                                +" = 1 ";
                              
                              for (int i2=0;i2<choicePaths.size();i2+=2)
                                {
                                  String tmpExpr = (String)choicePaths.get (i2);
                                  String idxS = (String)choicePaths.get (i2+1);
                                  
                                  
                                  if (!idxS.equals ("null"))
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"','"+ idxS+"') <> 1 )";
                                    }
                                  else
                                    {
                                      whClause =  "( "+whClause+" AND "
                                        +"t.datacol.existsNode("
                                        +"'"+ tmpExpr
                                        +"') <> 1 )";
                                    }
                                }
                            }
                          
                          tmpClause =
                             "SDO_WITHIN_DISTANCE ("
                            +colName +", ?, ?) = 'TRUE'";
                          
                          whereClause = " NOT ( "+tmpClause+") ";
                          
                          
                          
                          whereClause =  whereClause+" AND "
                            +"t.datacol.existsNode("
                            +"'"+ propPath.trim()
                            + processNSExtract (aliasInfo,dataset,
                                                nsDefnsInScope,
                                                ns1)
                            +" = 1 ";
                          
                          
                          whereClause = " ("+whereClause+" ) ";
                          
                          return whereClause;
                        }
                      
                    }
                  
                  
                }
            }
        }
        else 
      return null;
    
    return null;
  }
}
