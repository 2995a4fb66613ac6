package oracle.spatial.csw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CSW processor processes request by accessing database and representation 
 * cache and listing the result
 */

public class CSWProcessor {

  static Logger logger =  Logger.getLogger("oracle.spatial.csw.CSWProcessor");

  /**
   * This method is the 'processor for the CSW request'.
   * After receiving the request along with the handle to database
   * connection, it:
   * <UL>
   * <LI> Obtains the read lock on the metadata representations cache.
   * <LI>Type of the request is identified and corresponding processing 
   * is done based on the type of the incoming CSW request
   * <LI> For GetCapabilities, the capabilities document is computed
   *      and set on the result
   * <LI> For DescribeRecord, representation definitions of the type(s)
   *      present in cache are set on the result
   * <LI> For GetDomain, the domain values of the requested parameter
   *      are collected from the cache
   * <LI> For Transaction, operations in the request are executed on the 
   *      tables & corresponding updates are made to the cache - obtaining 
   *      the write lock.
   * <LI> For GetRecords & GetRecordById, query is executed on the tables
   * <LI> Finally the read lock is released
   * </UL>
   * @param request  CSW request object 
   * @param c  handle to database connection
   * @param cswResult result object for carrying the response for the CSW request
   * @exception CSWException: Exception resulting errors in exception codes
   */
  public static void processDB(CSWRequest request, Connection c, 
                               CSWResult cswResult) throws CSWException {
      // This read lock is taken before the try. The finally clause at the end releases it on every
      // path through the try, including rethrown CSWExceptions.
      request.getCSWCacheManager().readerMDLock();
      try {
          if (request.getType() == 1) {
              Query q = ((GetRecordsRequest)request.getRequest()).getQuery();
              cswResult.setResult(new GetRecordsResponse());
              cswResult.setType(1);
              // A GetRecords request without a query returns an empty GetRecordsResponse.
              if (q != null) {
                  processQuery(q, cswResult, c, request);
              }
          } else if (request.getType() == 2) {
              cswResult.setResult(new GetRecordByIdResponse());
              cswResult.setType(2);
              processQueryById(cswResult, c, request);
                  
          } else if (request.getType() == 5) {
              GetDomainResponse gdr = new GetDomainResponse();
              String parameterName = ((GetDomainRequest)
                                          request.getRequest()).getParameterName();
              logger.finest("parameterName : " + parameterName);
              Hashtable domainsInfo = request.getCSWCacheManager()
                  .getDomainInfo();
              // Collects, for each cached domain, the value list of the requested parameter.
              // Domains without that parameter are left out, so an unknown parameter yields an
              // empty result rather than an error.
              Enumeration domainEnum = domainsInfo.keys();
              Hashtable domainResults = new Hashtable();
              while (domainEnum.hasMoreElements()) {
                  String domainName = (String)domainEnum.nextElement();
                  Hashtable domainInfo = (Hashtable)domainsInfo.get(domainName);
                  ArrayList valueSet = (ArrayList)domainInfo.get(parameterName);
                  if (valueSet !=  null) {
                      domainResults.put(domainName, valueSet);
                  }
              }
              gdr.setDomainResults(domainResults);
              cswResult.setResult(gdr);
              cswResult.setType(5);
              
          } else if (request.getType() == 4) {
              try {
                  DescribeRecordResponse dr = new DescribeRecordResponse();
                  Hashtable typeInfo = request.getCSWCacheManager()
                      .getTypeInfo();
                  DescribeRecordRequest describeRecordRequest = 
                      (DescribeRecordRequest)request.getRequest();
                  ArrayList reqTypeNames = describeRecordRequest
                      .getTypeNames();
                  // With no type names requested, every cached type name is listed instead of a
                  // schema document.
                  if (reqTypeNames !=  null && reqTypeNames.size() !=  0) {
                      // With several names, only the names are recorded and no schema document is
                      // set.
                      if (reqTypeNames.size() > 1) {
                          
                          for (int nm = 0; nm < reqTypeNames.size(); nm++) {
                              String rtName1 = (String)reqTypeNames.get(nm);
                              Hashtable tInfo = (Hashtable)typeInfo.get(rtName1);
                              dr.addRecordTypeName((String)reqTypeNames
                                                       .get(nm));
                          }
                          
                      } else {
                          String reqTypeName = (String)reqTypeNames.get(0);
                          logger.finest("typeName " + reqTypeName);
                          Hashtable typeInfoTemp = (Hashtable)typeInfo
                              .get(reqTypeName);
                          // A type that refers to a shared XSD gets that schema trimmed to the
                          // top-level element for its name segment. Otherwise the
                          // DESCRIBERECORDTYPE document cached with the type is used.
                          String xsdRef = request.getCSWCacheManager()
                              .getrtXSDRef(reqTypeName);
                          if (xsdRef !=  null) {
                              XMLDocument cdoc = 
                                  (XMLDocument)request.getCSWCacheManager()
                                  .getrtRefXSD(xsdRef);
                                      
                              dr.setXMLDocument(cdoc);
                              
                              ArrayList reNames = new ArrayList();
                              reNames.add(getNameSegment(reqTypeName));
                              removeRedundantXSDElements(cdoc, reNames);
                          } else {
                              // A requested type missing from the cache leaves typeInfoTemp null
                              // and surfaces as CSW-1018.
                              XMLDocument cdoc = (XMLDocument)
                                  typeInfoTemp
                                  .get(CSWConstants.DESCRIBERECORDTYPE);
                              dr.setXMLDocument(cdoc);
                              if (cdoc.getDocumentElement() ==  null) {
                                  logger.finest("Document Elem is null");
                              } else {
                                  logger.finest("Document Elem is NOT null");
                              }
                          }
                          
                      }
                                  
                  } else {
                      Enumeration rtEnum1 = typeInfo.keys();
                      while (rtEnum1.hasMoreElements()) {
                          String rtName = (String)rtEnum1.nextElement();
                          Hashtable typeInfoTemp = (Hashtable)typeInfo.get(rtName);
                          dr.addRecordTypeName(rtName);
                      }
                  }
                  
                  // set result
                  cswResult.setResult(dr);
                  cswResult.setType(4);
                              
              } catch (XSLException xe) {
                  throwCSWException(request, "CSW-1013", xe);
              }
              
          } else if (request.getType() == 3) {
              try {
                  
                  GetCapabilitiesResponse gcr = 
                      new GetCapabilitiesResponse();
                  Hashtable typeInfo = request.getCSWCacheManager()
                      .getTypeInfo();
                  // An empty type cache is reported as CSW-1022 before any capabilities are
                  // computed.
                  if (typeInfo.size() ==  0) {
                      throwCSWException(request, "CSW-1022", null);
                  }
                  Enumeration rtEnum = typeInfo.keys();
                  while (rtEnum.hasMoreElements()) {
                      String rtName = (String)rtEnum.nextElement();
                      gcr.addTypeName(rtName);
                  }
                  XMLDocument cdoc = request.getCSWCacheManager()
                      .computeCSWCapabilities(c,request.getGetBaseURI(), 
                                              request.getPostBaseURI());
                  gcr.setXMLDocument(cdoc);
                  cswResult.setResult(gcr);
                  cswResult.setType(3);
                  
              } catch (SQLException e) {
                  throwCSWException(request, "CSW-1019", e);
              } catch (XSLException xe) {
                  throwCSWException(request, "CSW-1013", xe);
              } catch (IOException ie) {
                  throwCSWException(request, "CSW-1011", ie);
              }
              
          } else if (request.getType() ==  6) {
              TransactionRequest transactionRequest = (TransactionRequest)
                  request.getRequest();
              TransactionResponse transactionResponse = 
                  new TransactionResponse();
              ArrayList operations  = transactionRequest.getOperations();
              ArrayList dbOperationMetaDataList = new ArrayList();
              // Set once a data lock has been taken, so the finally clause releases locks only
              // when the locking loop has run.
              boolean mdlocked = false;
              String[] rtNames = null;
              try {
                  // A result already set on cswResult is kept. The fresh TransactionResponse is
                  // used only when none is present.
                  if (cswResult.getResult() ==  null) {
                      cswResult.setResult(transactionResponse);
                  }
                  cswResult.setType(6);
                  if (operations !=  null) {
                      // Auto-commit is switched off so that all operations of one transaction are
                      // committed together, or rolled back together in the catch clauses.
                      c.setAutoCommit(false);
                      for (int i = 0; i < operations.size(); i++) {
                          // Operations are dispatched on the exact class name. A subclass of these
                          // request types, or any other class, is passed over without effect.
                          if (operations.get(i).getClass().getName()
                              .equals("oracle.spatial.csw.InsertRequest")) {
                              processInsert(c, (InsertRequest)operations.get(i),
                                            request, cswResult, 
                                            dbOperationMetaDataList);
                          } else if (operations.get(i).getClass().getName()
                              .equals("oracle.spatial.csw.UpdateRequest")) {
                              processUpdate(c, (UpdateRequest)operations.get(i),
                                    request, cswResult, dbOperationMetaDataList);
                          } else if (operations.get(i).getClass().getName()
                              .equals("oracle.spatial.csw.DeleteRequest")) {
                              processDelete(c, (DeleteRequest)operations.get(i),
                                            request, cswResult, 
                                            dbOperationMetaDataList);
                          }
                          // Stops at the first operation that marks the response as failed, so the
                          // operations after it are not run.
                          if (!transactionResponse.getStatusSuccess()) {
                              break;
                          }
                      }
                      if (transactionResponse.getStatusSuccess()) {
                          logger.finest("transactionResponse is success");
                          if (dbOperationMetaDataList != null && dbOperationMetaDataList.size() > 0) {
                              logger.finest("dbOperationMetaDataList != null && dbOperationMetaDataList.size() > 0");
                              
                              // One key per operation, so a type touched by several operations
                              // appears several times. It is then locked, and later unlocked, that
                              // many times.
                              Vector vec = getDBOperationMetadataRecordTypes(dbOperationMetaDataList);
                              
                              // Names are sorted so that concurrent transactions take the per-type
                              // write locks in the same order and cannot wait on each other in a
                              // cycle.
                              rtNames = sortRecordTypes(vec);
                              for (int rt = 0; rt < rtNames.length; rt++) {
                                  request.getCSWCacheManager().writerDataLock(rtNames[rt]);
                                  mdlocked = true;
                              }
                          }
                          // The cache is brought in line with the database only after every
                          // operation has succeeded. This happens under the data write locks and
                          // before the commit.
                          if (dbOperationMetaDataList != null && 
                              dbOperationMetaDataList.size() > 0) {
                              for (int md = 0; md < 
                                   dbOperationMetaDataList.size(); md++) {
                                  DBOperationMetaData dbOpMetaData = 
                                      (DBOperationMetaData)
                                      dbOperationMetaDataList.get(md);
                                  // Operation type 1, an insert. Every column of the new row is
                                  // stored in the record info under its key. Its data type goes
                                  // into the record type info only when one was supplied.
                                  if (dbOpMetaData.getOpType() == 1) {
                                      // Type info is keyed by namespace, NS_SEP and type name. Its
                                      // DATAPOINTER entry names the record info and record type
                                      // info tables used below. A type missing from the cache
                                      // makes this lookup fail, and the transaction is rolled back
                                      // and reported as CSW-1019.
                                      String rtNamePtr = (String)((Hashtable)request.getCSWCacheManager()
                                          .getTypeInfo().get(dbOpMetaData.getRecordTypeNameNS() + 
                                                            CacheConstants.NS_SEP + dbOpMetaData.getRecordTypeName()))
                                          .get(CSWConstants.DATAPOINTER);
                                      Hashtable rInfo = (Hashtable)request.getCSWCacheManager()
                                          .getRecordInfo().get(rtNamePtr);
                                      
                                      Hashtable rtInfo = (Hashtable)request.getCSWCacheManager()
                                          .getRecordTypeInfo().get(rtNamePtr);
                                      
                                      Hashtable rtrow = dbOpMetaData.getRowContent();
                                      Hashtable rtrowtypes = dbOpMetaData.getRowContentTypeInfo();
                                      
                                      Enumeration recEnum = rtrow.keys();
                                      while (recEnum.hasMoreElements()) {
                                          String key = (String)recEnum.nextElement();
                                          XMLType xt1 = (XMLType)rtrow.get(key);
                                          String dtype1 = (String)rtrowtypes.get(key);
                                          
                                          // now put it in record info
                                          rInfo.put(key, (XMLDocument)(xt1.getDocument()));
                                          if (dtype1 !=  null) {
                                              rtInfo.put(key, dtype1);
                                          }
                                          
                                      }
                                      
                                  } else if (dbOpMetaData.getOpType() == 2) {
                                      // Operation type 2, an update. When new row content is
                                      // carried, it replaces the cached entries directly and no
                                      // reload is needed.
                                      if (dbOpMetaData.getRowContent() != null) {
                                          // set the entry directly as new value
                                          String rtNamePtr = (String)((Hashtable)request.getCSWCacheManager()
                                              .getTypeInfo().get(dbOpMetaData.getRecordTypeNameNS() +
                                                                 CacheConstants.NS_SEP + 
                                                                 dbOpMetaData.getRecordTypeName()))
                                              .get(CSWConstants.DATAPOINTER);
                                          
                                          Hashtable rInfo = (Hashtable)request.getCSWCacheManager()
                                              .getRecordInfo().get(rtNamePtr);
                                          Hashtable rtInfo = (Hashtable)request.getCSWCacheManager()
                                              .getRecordTypeInfo().get(rtNamePtr);
                                              
                                          Hashtable newrtrow = dbOpMetaData.getRowContent();
                                          Hashtable newrtrowTypes = dbOpMetaData.getRowContentTypeInfo();
                                          
                                          Enumeration recEnum = newrtrow.keys();
                                          while (recEnum.hasMoreElements()) {
                                              String key = (String)recEnum.nextElement();
                                              XMLType xt1 = (XMLType)newrtrow.get(key);
                        
                                              String dtype1 = null;
                                              if (newrtrowTypes !=  null) {
                                                  dtype1 = (String)newrtrowTypes
                                                      .get(key);
                                              }
                        
                                              // A column without a supplied type keeps the type
                                              // already cached for that key.
                                              if (dtype1 ==  null){
                                                  dtype1 = (String)rtInfo
                                                      .get(key);
                                              }
                        
                                              // now put it in record info
                                              rInfo.put(key, (XMLDocument)(xt1.getDocument()));
                                              if (dtype1 !=  null) {
                                                  rtInfo.put(key, dtype1);
                                              }
                                          }
                                          // Keys listed for deletion are dropped after the new
                                          // values are written. A key present in both lists
                                          // therefore ends up removed.
                                          ArrayList taken = dbOpMetaData.getToBeDeletedKeys();
                                          if (taken != null) {
                                              for (int delt = 0; delt < taken.size(); delt++) {
                                                  String key = (String)taken.get(delt);
                                                  rInfo.remove(key);
                                                  if (rtInfo != null) {
                                                      rtInfo.remove(key);
                                                  }
                                              }
                                          }
                                              
                                      } else {
                                          // Without row content, the listed keys are dropped and
                                          // the rows are read back using the update's select
                                          // criteria and bind parameters. The reload uses the same
                                          // connection before the commit, so it sees this
                                          // transaction's uncommitted changes.
                                          String rtNamePtr = (String)((Hashtable)request.getCSWCacheManager()
                                              .getTypeInfo().get(dbOpMetaData.getRecordTypeNameNS() +
                                                                 CacheConstants.NS_SEP + 
                                                                 dbOpMetaData.getRecordTypeName()))
                                              .get(CSWConstants.DATAPOINTER);
                                          Hashtable rInfo = (Hashtable)request.getCSWCacheManager()
                                              .getRecordInfo().get(rtNamePtr);
                                          Hashtable rtInfo = (Hashtable)request.getCSWCacheManager()
                                              .getRecordTypeInfo().get(rtNamePtr);
                                          // delete all the columns to be deleted and reload table
                                          ArrayList taken = dbOpMetaData.getToBeDeletedKeys();
                                          if (taken != null) {
                                              for (int delt = 0; delt < taken.size(); delt++) {
                                                  String key = (String)taken.get(delt);
                                                  rInfo.remove(key);
                                                  if (rtInfo != null) {
                                                      rtInfo.remove(key);
                                                  }
                                              }
                                          }
                                          // now load the thing again
                                          request.getCSWCacheManager().loadTable(dbOpMetaData.getRecordTypeNameNS() 
                                                                                 ,dbOpMetaData.getRecordTypeName(),
                                                                                 c, dbOpMetaData.getSelectCriteria(),
                                                                                 dbOpMetaData.getBindParams());
                                      }
                                      
                                  } else if (dbOpMetaData.getOpType() == 3) {
                                      // remove the deleted keys from the cache
                                      
                                      String rtNamePtr = (String)((Hashtable)request.getCSWCacheManager()
                                          .getTypeInfo().get(dbOpMetaData.getRecordTypeNameNS() +
                                                             CacheConstants.NS_SEP + 
                                                             dbOpMetaData.getRecordTypeName()))
                                          .get(CSWConstants.DATAPOINTER);
                                      Hashtable rInfo = (Hashtable)request.getCSWCacheManager()
                                          .getRecordInfo().get(rtNamePtr);
                                      Hashtable rtInfo = (Hashtable)request.getCSWCacheManager()
                                          .getRecordTypeInfo().get(rtNamePtr);
                                      // Operation type 3, a delete. The bind parameters carry the
                                      // deleted keys, each read through strVal().
                                      ArrayList bindParams = dbOpMetaData.getBindParams();
                                      for (int delt = 0; delt < bindParams.size(); delt++) {
                                          String key = ((CacheItem)bindParams.get(delt)).strVal();
                                          rInfo.remove(key);
                                          if (rtInfo != null) {
                                              rtInfo.remove(key);
                                          }
                                      }
                                  }
                              }
                              logger.finest("commiting");
                              c.commit();
                          }else {
                              c.commit();
                          }
                          
                      }
                  }
              } catch (SQLException se) {
                  // Undoes every operation of this transaction, then reports CSW-1019.
                  c.rollback();
                  logger.error(se);
                  throwCSWException(request, "CSW-1019", se);
              } catch (Exception e) {
                  c.rollback();
                  logger.error(e);
                  throwCSWException(request, "CSW-1019", e);
              } finally {
                  // Releases each name in rtNames once, matching the locking loop above.
                  if (dbOperationMetaDataList != null && 
                      dbOperationMetaDataList.size() > 0) {
                      if (mdlocked) {
                          for (int rtl = 0; rtl < rtNames.length; rtl++) {
                              request.getCSWCacheManager()
                                  .writerDataUnLock(rtNames[rtl]);
                          }
                      }
                  }
              }
              
          } else if (request.getType() ==  7) {
      
          }
      } catch (RuntimeException e) {
          // Unchecked failures, such as a failed cast or a missing cache entry met during a
          // lookup, are reported as CSW-1018.
          logger.error(e);
          throwCSWException(request, "CSW-1018", e);
          return;
      } catch (CSWException ine) {
          // This clause must stay ahead of the generic Exception clause. CSWExceptions raised
          // inside, with their own codes such as CSW-1013 or CSW-1022, then pass through unchanged
          // instead of being reported again as CSW-1019.
          logger.error(ine);
          throw ine;
      } catch (Exception e) {
          logger.error(e);
          throwCSWException(request, "CSW-1019", e);
          return;
      } finally {
          request.getCSWCacheManager().readerMDUnLock();
      }
  }
  
  /**
   * This static method removes the top level elements from the XSD
   * whose name is not in the given list
   * @param queryElems - Array list of element names to keep
   */
  public static void removeRedundantXSDElements(Document cloneDoc, 
                                         ArrayList queryElems)
      throws XSLException {
      XMLElement tbele = ((XMLElement)((XMLDocument)cloneDoc).getDocumentElement());
      String elemSel = "";
      // A throwaway element that only declares the xsd prefix, used to resolve xsd: in the XPath.
      // Its own name plays no part.
      XMLElement constEle = (XMLElement)
          ((new XMLDocument()).createElement("wfsNSResolve"));
      constEle.setAttributeNS("http://www.w3.org/2000/xmlns/", 
                              "xmlns:xsd",
                              "http://www.w3.org/2001/XMLSchema");
      // Builds a conjunction such as @name != "A" and @name != "B" for the names A and B. The
      // XPath then picks every top-level xsd:element whose name is in none of the list.
      for (int i = 0;i < queryElems.size();i++) {
          if (i > 0) {
              elemSel = elemSel + " and ";
          }
          elemSel = elemSel + "@name != \"" + 
              (String)queryElems.get(i) + "\"";
      }
      // Only direct xsd:element children of xsd:schema match, which is why they can be removed
      // from the document element. Types and other declarations are kept.
      NodeList selectElems = tbele
          .selectNodes("/xsd:schema/xsd:element[" + 
                       elemSel + "]", constEle);

      for (int i = 0;i < selectElems.getLength();i++) {
          tbele.removeChild(selectElems.item(i));
      }
      
      
  }
  
  /**
   * This static method returns the record type name unchanged
   * @param rtName - Record type name.
   */
  static String extractSuffix(String rtName) {
      return rtName;
  }
  
  /**
   * Returns one namespace, NS_SEP, type name key per operation, in operation order, with
   * duplicates kept. This matches the key form of the type info.
   */
  static Vector getDBOperationMetadataRecordTypes(ArrayList dbOperationMetaDataList) {
      
      Vector recordTypes = new Vector();
      for (int i1 = 0;i1 < dbOperationMetaDataList.size();i1++) {
          DBOperationMetaData ms = (DBOperationMetaData)dbOperationMetaDataList.get(i1);
          recordTypes.add(ms.getRecordTypeNameNS() + CacheConstants.NS_SEP +
                          ms.getRecordTypeName());
      }
      return recordTypes;
  }
  
  static String[] sortRecordTypes(Vector recordTypes) {
      
      // sorted so that the data locks are taken in a fixed order
      
      if (recordTypes ==  null || recordTypes.size() ==  0) {
          // Empty or null input gives null. The transaction code calls this only for a non-empty
          // list.
          return null;
      }
      String[] stringArray = new String[recordTypes.size()];
      Vector modMds = new Vector();
      // Sorts the caller's vector itself, in natural String order.
      Collections.sort(recordTypes);
      
      int count1 = 0;
      Iterator tterator = recordTypes.iterator();
      while (tterator.hasNext()) {
          stringArray[count1++] = (String)tterator.next();
      }
      return stringArray;
  }
  
  /**
   * This static method transforms the node based on the
   * associated stylesheet
   *
   */

  static ArrayList transformRootNodeInsert(Node targetNode, 
                                     CSWRequest request) 
  throws XSLException,IOException, CSWException {
      // On normal return the list always holds two entries. The first is the stored form: the node
      // itself when no record type stylesheet is mapped, otherwise that stylesheet's result. The
      // second is the brief form as a separate node.
      ArrayList results = new ArrayList();
      Hashtable sMap = request.getCSWCacheManager().getRecordTypeMap();
      Hashtable rtMap = request.getCSWCacheManager().getRecordTypeNameMap();
      String nsURI = targetNode.getNamespaceURI();
      String nsLocal = targetNode.getLocalName();
    
      // Both maps are keyed by the element's namespace URI, NS_SEP and local name.
      Document node = (Document)sMap
          .get(nsURI + CacheConstants.NS_SEP + nsLocal);
      
      String rtName = (String)rtMap
          .get(nsURI + CacheConstants.NS_SEP + nsLocal);
      if (node ==  null) {
          results.add(targetNode);
          XMLDocument contentDoc = new XMLDocument();
          Node tmtg = contentDoc.importNode(targetNode, true);
          contentDoc.appendChild(tmtg);
          // Without a mapping stylesheet, the brief pattern is looked up under the element's own
          // qualified name.
          String styleS = getTypeXSLPattern("brief", nsURI 
                                            + CacheConstants.NS_SEP + nsLocal, 
                                            request);
          // With no brief pattern, a deep copy of the node in a new document serves as the brief
          // form.
          if (styleS ==  null) {
              XMLDocument cdoc = new XMLDocument();
              Node cnode = cdoc.importNode(targetNode, true);
              cdoc.appendChild(cnode);
              results.add(cnode);
              return results;
          }
        
          StringReader styleReader = new StringReader(styleS);
          XSLProcessor xslp = new XSLProcessor();
          XSLStylesheet xslS =  xslp.newXSLStylesheet(styleReader);
          XMLDocumentFragment xmldf = xslp.processXSL(xslS,contentDoc);
        
          XMLDocument cdoc = new XMLDocument();
          Node cnode = cdoc.importNode(xmldf, true);
          cdoc.appendChild(cnode);
          results.add((XMLElement)cdoc.getDocumentElement());
        
        
          return results;
      } else {
          // The input is deep-copied into a new document, so the transformation works on a
          // separate tree and targetNode is left unchanged.
          XMLDocument contentDoc = new XMLDocument();
          Node tmtg = contentDoc.importNode(targetNode, true);
          contentDoc.appendChild(tmtg);
        
          // The stylesheet is held as a document, so it is printed as UTF-8 and parsed again to
          // build the XSLStylesheet.
          ByteArrayOutputStream barrayStream = new ByteArrayOutputStream();
          ((XMLDocument)node).print(barrayStream,"UTF-8");
        
          XSLProcessor xslp = new XSLProcessor();
          XSLStylesheet xslS =  xslp
              .newXSLStylesheet(new StringReader(barrayStream.toString()));
          XMLDocumentFragment xmldf = xslp.processXSL(xslS, contentDoc);
          results.add(xmldf);
          // The first result is copied into its own document so the brief stylesheet runs on the
          // mapped record, not on the input node.
          XMLDocument other = new XMLDocument();
          Node otherNode = other.importNode(xmldf, true);
          other.appendChild(otherNode);
          logger.finest(nsURI + CacheConstants.NS_SEP + rtName);
          // Here the brief pattern is looked up under the mapped record type name, still in the
          // input element's namespace.
          String styleS = getTypeXSLPattern("brief", nsURI + 
                                            CacheConstants.NS_SEP + rtName, 
                                            request);
          if (styleS ==  null) {
              XMLDocument cdoc = new XMLDocument();
              Node cnode = cdoc.importNode(xmldf, true);
              cdoc.appendChild(cnode);
              results.add(cnode);
              return results;
          }
          logger.finest(styleS);
          StringReader styleReader = new StringReader(styleS);
          XSLStylesheet xslS1 =  xslp.newXSLStylesheet(styleReader);
          XMLDocumentFragment xmldf1 = xslp.processXSL(xslS1, other);
          XMLDocument cdoc = new XMLDocument();
          Node cnode = cdoc.importNode(xmldf1, true);
          cdoc.appendChild(cnode);
          results.add((XMLElement)cdoc.getDocumentElement());
          return results;
      }
  }

  
  /**
   * This static method transforms the node on top level based on the
   * associated stylesheet
   *
   */
  static Node transformRootNode(Node targetNode, CSWRequest request) 
  throws XSLException,IOException {
        Hashtable sMap = request.getCSWCacheManager().getRecordTypeMap();
        String nsURI = targetNode.getNamespaceURI();
        String nsLocal = targetNode.getLocalName();
    
        Document node = (Document)sMap
            .get(nsURI + CacheConstants.NS_SEP + nsLocal);
      
        // With no stylesheet mapped, the input node is returned as is. Otherwise the caller
        // receives the transformation result as a document fragment.
        if (node ==  null) {
            return targetNode;
        }
    
        // A deep copy in a new document keeps targetNode and its owner document unchanged by the
        // transformation.
        XMLDocument contentDoc = new XMLDocument();
        Node tmtg = contentDoc.importNode(targetNode, true);
        contentDoc.appendChild(tmtg);
    
        ByteArrayOutputStream barrayStream = new ByteArrayOutputStream();
        ((XMLDocument)node).print(barrayStream,"UTF-8");
    
        XSLProcessor xslp = new XSLProcessor();
        XSLStylesheet xslS =  xslp
            .newXSLStylesheet(new StringReader(barrayStream.toString()));
        XMLDocumentFragment xmldf = xslp.processXSL(xslS, contentDoc);
        
        return xmldf;
    
        }

}
