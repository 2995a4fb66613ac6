package oracle.spatial.csw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.Util;
import oracle.spatial.ws.WSProperties;
import oracle.spatial.ws.WSStringTokenizer;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.CacheItem;
import oracle.sql.ARRAY;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Processes incoming CSW requests.
 */
public class CSWProcessor {

	static Logger logger = Logger.getLogger("oracle.spatial.csw.CSWProcessor");

	/*
	 * Insert processing.
	 */
	static void processInsert (Connection dbConnection,
			InsertRequest insertRequest,
			CSWRequest cswRequest,
			CSWResult cswRes,
			ArrayList dbOpList)
	throws CSWException
	{
		// Every failure below, including a missing type entry, ends in the catch at the bottom and
		// is reported as CSW-1019.
		TransactionResponse txnRes = (TransactionResponse) cswRes.getResult();
		try {

		ArrayList insertNodes = insertRequest.getContent();
		Node rtNode = null;
		Node insertNode = null;
		    
		Hashtable rtRows = new Hashtable();
		Hashtable rtTIs = new Hashtable();

		insertRequest.getHandle();
		((TransactionRequest) cswRequest.getRequest()).getVerboseResponse();
		((TransactionRequest) cswRequest.getRequest()).getRequestId();

		CSWCacheManager cswCache = cswRequest.getCSWCacheManager();
		Hashtable typeInfo = cswCache.getTypeInfo();
		Hashtable mapTypeName = cswCache.getMapTypeNameMap();
		
		ArrayList insertedNodes = new ArrayList();

		for (int i = 0; i < insertNodes.size(); i++)
		{
				// Need to get the record type name and NSUrl from the namespace
				// and local name on the element.
				// The URI has to be looked up from the locally defined NS on the element
				// and the reprocessed URI and local name should be passed in
				// to the database.

				rtNode = (Node) insertNodes.get(i);
				insertNode = (Node) insertNodes.get(i);

				String rtName = rtNode.getLocalName();
				logger.finest("rtName : " + rtName);
				String rtNSUrl = rtNode.getNamespaceURI();
				logger.finest("rtNSUrl : " + rtNSUrl);

				// Looked up with the name and namespace as received, before the root node is
				// transformed. Only when found is it passed to the database and kept per inserted
				// row.
				String reprocessedRTURI = (String)mapTypeName.get(rtNSUrl+CacheConstants.NS_SEP+rtName);

				// Index 0 holds the node that is stored and index 1 the node echoed in a verbose
				// response. The type keys below use the transformed root's name, so it is read
				// again here.
				ArrayList retValues = transformRootNodeInsert(rtNode,cswRequest);
				rtNode = (Node) retValues.get(0);
				insertNode = (Node) retValues.get(1);

				rtName = rtNode.getLocalName();
				logger.finest("rtName : " + rtName);
				rtNSUrl = rtNode.getNamespaceURI();
				logger.finest("rtNSUrl : " + rtNSUrl);

				XMLDocument xmldoc = new XMLDocument();
				xmldoc.appendChild(xmldoc.importNode(rtNode,true));

				Node myRootNode = xmldoc.getDocumentElement();
				rtName = myRootNode.getLocalName();
				logger.finest("rtName : " + rtName);
				rtNSUrl = myRootNode.getNamespaceURI();
				logger.finest("rtNSUrl : " + rtNSUrl);				

				StringWriter sw1 = new StringWriter();
				PrintWriter w1 = new PrintWriter(sw1);
				xmldoc.print(w1);
				String outXMLStr = sw1.toString();
				logger.finest("outXML : " + outXMLStr);

				XMLType xml = new XMLType(dbConnection,outXMLStr);

				if ((rtNSUrl != null) &&
					(!rtNSUrl.equals(CSWConstants.NULL)))
				{
					// The type key must exist in typeInfo. A null entry throws
					// NullPointerException here and fails the whole insert request.
					int recordTypeId = ((Integer) ((Hashtable) typeInfo.get(rtNSUrl+CacheConstants.NS_SEP+rtName)).
						get(CSWConstants.RECORDTYPEID)).intValue();
					cswRes.getTypeHt().put(""+recordTypeId,rtNSUrl);
				}

				String dataPtr = (String) ((Hashtable) typeInfo.get(rtNSUrl+CacheConstants.NS_SEP+rtName)).
						get(CSWConstants.DATAPOINTER);

				logger.finest("tableName : " + dataPtr);

				ArrayList idPaths = (ArrayList) ((Hashtable) typeInfo.get(rtNSUrl+CacheConstants.NS_SEP+rtName)).
						get(CSWConstants.IDPATHS);
				ArrayList spatialPaths = (ArrayList) ((Hashtable) typeInfo.get(rtNSUrl+CacheConstants.NS_SEP+rtName)).
						get(CSWConstants.SPATIALCOLS);

				// Bind parameters of this record's preProcessInsert call
				ArrayList dbInputParams = new ArrayList();

			// Call preProcessInsert in the database.
			String dbCommand = "begin mdsys.sdo_csw_process.preProcessInsert ( ";
			OracleCallableStatement ocs = null;
			String resultStr = null;

		    try {
				if (xml != null)
				{
					// Bind the XML document as input
					CacheItem ci = new CacheItem();
					ci.setContent(xml);
					ci.setType(CacheConstants.XML_TYPE);
					dbInputParams.add(ci);
					dbCommand += " ?";
				}
				else
				{
					dbCommand += " null";
				}

				// Record type id paths
			        ARRAY recIdArray = null;
			        ARRAY idPathsNSArray = null;
				ArrayList pathList = cswRequest.getCSWCacheManager().getRecordTypeIdPathList(rtNSUrl+CacheConstants.NS_SEP+rtName);
				String pathListType = cswRequest.getCSWCacheManager().getRecordTypeIdExtractorType(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (pathList != null) {
				    CacheItem ciIdPaths = new CacheItem();
				    // pathListType must be non-null whenever pathList is. For XPATH types the
				    // first array holds the processed paths and the second the raw ones; otherwise
				    // both hold the raw paths.
				    if (pathListType.equals("XPATH")) {
					idPathsNSArray = convertArrayListToStringList(processIdPaths(pathList),dbConnection);
					recIdArray = convertArrayListToStringList(pathList,dbConnection);
				    } else {
					idPathsNSArray = convertArrayListToStringList(pathList,dbConnection);
					recIdArray = convertArrayListToStringList(pathList,dbConnection);
				    }

			        ciIdPaths.setContent(idPathsNSArray);
				ciIdPaths.setType(Types.ARRAY);
				    dbInputParams.add(ciIdPaths);
				    dbCommand += ", ?";
			        CacheItem ci = new CacheItem();
			        ci.setContent(recIdArray);
				ci.setType(Types.ARRAY);
				    dbInputParams.add(ci);
				    dbCommand += ", ?";
				}
				else
				{
				    dbCommand += ", null";
				    dbCommand += ", null";
				}

				if (pathListType == null) {
				    dbCommand += ", null";
				} else {
				    dbCommand += ", ?";
				    CacheItem ciIdPathType = new CacheItem();
				    ciIdPathType.setContent(pathListType);
				    ciIdPathType.setType(Types.VARCHAR);
				    dbInputParams.add(ciIdPathType);
				}

				// Non-Filterable spatial elements and their SRIDs
				ArrayList   origSpatialCol = cswRequest.getCSWCacheManager().getRecordTypeOrigSpatialColList(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (origSpatialCol != null && origSpatialCol.size() > 0 ) {
				    CacheItem ciSpatialElemArr = new CacheItem();
				    ciSpatialElemArr.setContent(convertArrayListToStringList(origSpatialCol,dbConnection));
					ciSpatialElemArr.setType(Types.ARRAY);
					dbInputParams.add(ciSpatialElemArr);
					dbCommand += ", ?";
				} else {
					dbCommand += ", null";
				}

				if (origSpatialCol != null && origSpatialCol.size() > 0 ) {
				    CacheItem ciSpatialElemPathArr = new CacheItem();
					ArrayList processedSpatialPaths = processSpatialPaths(origSpatialCol, rtNSUrl, rtName);
					logger.finest("processedSpatialPaths BEG");
					print(processedSpatialPaths);
					logger.finest("processedSpatialPaths END ");
				    ciSpatialElemPathArr.setContent(convertArrayListToStringListList(processedSpatialPaths,dbConnection));
					ciSpatialElemPathArr.setType(Types.ARRAY);
					dbInputParams.add(ciSpatialElemPathArr);
					dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}
				// Pass in the local and foreign SRIDs.
				ArrayList localForeignSRIDs = cswRequest.getCSWCacheManager().getRecordTypeSpatialSrsInfo(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (localForeignSRIDs != null && localForeignSRIDs.size() > 0 ) {
					CacheItem ciSridsArr = new CacheItem();
					ciSridsArr.setContent(convertArrayListToStringListList(localForeignSRIDs,dbConnection));
					ciSridsArr.setType(Types.ARRAY);
					dbInputParams.add(ciSridsArr);
					dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}
					ArrayList genericSpatialCollInfo = cswRequest.getCSWCacheManager().getGenericSpatialCollPathList(rtNSUrl+CacheConstants.NS_SEP+rtName);
					if ( genericSpatialCollInfo != null && genericSpatialCollInfo.size() > 0 ) {
						CacheItem ciGenericSpatialCollInfo = new CacheItem();
						// Spatial collection paths are resolved against the document built from
						// this record, not against the cached type alone.
						ciGenericSpatialCollInfo.setContent(convertArrayListToStringListList(processSpatialArrPaths((XMLDocument)xml.getDocument(),genericSpatialCollInfo,rtNSUrl,rtName),dbConnection));
						ciGenericSpatialCollInfo.setType(Types.ARRAY);
						dbInputParams.add(ciGenericSpatialCollInfo);
						dbCommand += ", ?";
					} else {
						dbCommand += ", null";
					}	
					ArrayList genericSpatialsrsInfo = cswRequest.getCSWCacheManager().getRecordTypeSpatialArrSrsInfo(rtNSUrl+CacheConstants.NS_SEP+rtName);
					if ( genericSpatialsrsInfo != null && genericSpatialsrsInfo.size() > 0 ) {
						CacheItem ciGenericSridInfo = new CacheItem();
						ciGenericSridInfo.setContent(convertArrayListToStringListList(genericSpatialsrsInfo,dbConnection));
						ciGenericSridInfo.setType(Types.ARRAY);
						dbInputParams.add(ciGenericSridInfo);
						dbCommand += ", ?";
					} else {
						dbCommand += ", null";
					}	

				// The namespace slot is always bound, using CSWConstants.NULL when there is no
				// URL, so the procedure never gets SQL NULL here.
				if ((rtNSUrl != null) &&
					(!rtNSUrl.equals(CSWConstants.NULL)))  {
					CacheItem ciRecordTypeNS = new CacheItem();
					ciRecordTypeNS.setContent(rtNSUrl);
					ciRecordTypeNS.setType(Types.VARCHAR);
					dbInputParams.add(ciRecordTypeNS);
					dbCommand += ", ?";
				} else {
					CacheItem ciRecordTypeNS = new CacheItem();
					ciRecordTypeNS.setContent(CSWConstants.NULL);
					ciRecordTypeNS.setType(Types.VARCHAR);
					dbInputParams.add(ciRecordTypeNS);
					dbCommand += ", ?";
				}

				if (rtName != null) {
					CacheItem ciRecordTypeName = new CacheItem();
					ciRecordTypeName.setContent(rtName);
					ciRecordTypeName.setType(Types.VARCHAR);
					dbInputParams.add(ciRecordTypeName);
					dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}

				// recordTypeId
				CacheItem ciRecordTypeId = new CacheItem();
				// Always bound, even when the cache has no usable id for the key.
				int recTypeId = cswRequest.getCSWCacheManager().getRecordTypeId(rtNSUrl+CacheConstants.NS_SEP+rtName);
				ciRecordTypeId.setContent(new Integer(recTypeId));
				ciRecordTypeId.setType(Types.NUMERIC);
				dbInputParams.add(ciRecordTypeId);
				dbCommand += ", ?";

				// tblOwner
				// tblName
				CacheItem ciTblOwner = new CacheItem();
				String tmpStr = cswRequest.getCSWCacheManager().getRecordTableName(rtNSUrl+CacheConstants.NS_SEP+rtName);
				// The table name must be OWNER.TABLE. For "OWNER.RECORDS" this binds "OWNER" and
				// then "RECORDS". With no dot, substring(0, -1) throws and the insert fails.
				ciTblOwner.setContent(tmpStr.substring(0,tmpStr.indexOf(".")));
				ciTblOwner.setType(Types.VARCHAR);
				dbInputParams.add(ciTblOwner);
				dbCommand += ", ?";
				CacheItem ciTblName = new CacheItem();
				ciTblName.setContent(tmpStr.substring(tmpStr.indexOf(".")+1,tmpStr.length()));
				ciTblName.setType(Types.VARCHAR);
				dbInputParams.add(ciTblName);
				dbCommand += ", ?";

				// Add SRS name space
				tmpStr = cswRequest.getCSWCacheManager().getRecordTypeSRSNS(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (tmpStr != null) {
					CacheItem ciSRSNS = new CacheItem();
					ciSRSNS.setContent(tmpStr);
					ciSRSNS.setType(Types.VARCHAR);
					dbInputParams.add(ciSRSNS);
					dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}

				// Add GML3 flag
				// default: N
				String gml3 = "N";
				boolean isGml3 = cswRequest.getCSWCacheManager().isGML3(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (isGml3) {
					gml3 = "Y";
				}
				// Only "Y" is ever bound. A non-GML3 type gets SQL NULL, not "N".
				if (isGml3) {
					CacheItem ciIsGML3 = new CacheItem();
					ciIsGML3.setContent(gml3);
					ciIsGML3.setType(Types.VARCHAR);
					dbInputParams.add(ciIsGML3);					
					dbCommand += ", ?";
				} else {
					dbCommand += ", null";
				}

				//SRIDs of spatial columns for filterable elements
				ArrayList sridCol = cswRequest.getCSWCacheManager().getRecordTypeSpatialColSRIDList(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if (sridCol != null && sridCol.size() > 0 ) {
				    CacheItem ciSpatialColSridArr = new CacheItem();
				    logger.finest("getRecordTypeSpatialColSRIDList");
				    ciSpatialColSridArr.setContent(convertArrayListToSDONUMLIST(sridCol,dbConnection));
				    ciSpatialColSridArr.setType(Types.ARRAY);
				    dbInputParams.add(ciSpatialColSridArr);
				    dbCommand += ", ?";
				} else {
				    dbCommand += ", null";
				}

				ArrayList genericSpatialColinfo = cswRequest.getCSWCacheManager().getRecordTypeSpatialArrColSRIDList(rtNSUrl+CacheConstants.NS_SEP+rtName);
				if ( genericSpatialColinfo != null && genericSpatialColinfo.size() > 0 ) {
					CacheItem ciGenericSpatialColinfo = new CacheItem();
					logger.finest("getRecordTypeSpatialArrColSRIDList");
					ciGenericSpatialColinfo.setContent(convertArrayListToSDONUMLIST(genericSpatialColinfo,dbConnection));
					ciGenericSpatialColinfo.setType(Types.ARRAY);
					dbInputParams.add(ciGenericSpatialColinfo);
					dbCommand += ", ?";
				} else {
					dbCommand += ", null";
				}

				if (reprocessedRTURI == null) {
					dbCommand += ", null";
				} else {
					dbCommand += ",?";
					CacheItem ciReprocessedRTURI = new CacheItem();
					ciReprocessedRTURI.setContent(reprocessedRTURI);
					ciReprocessedRTURI.setType(Types.VARCHAR);
					dbInputParams.add(ciReprocessedRTURI);
				}

				// Add the final parameter here.
				dbCommand += ", ?";
				dbCommand += "); end;";

				// Register the result parameter here for now.
				logger.finest(" insertStr : " + dbCommand);
				ocs = (OracleCallableStatement) dbConnection.prepareCall(dbCommand);
				bindInputParams(dbConnection, ocs, dbInputParams);				
				// Inputs take bind indexes 1..size, so the OUT parameter is size+1. This holds
				// only while every "?" added above has one entry in dbInputParams.
				ocs.registerOutParameter(dbInputParams.size()+1,Types.VARCHAR);

				logger.finest("DB Command :" + dbCommand);
				WSProperties.logBindParams(logger, dbInputParams);
				ocs.execute();

				// This is for the resource id here
				resultStr = ocs.getString(dbInputParams.size()+1);
		    }
		    finally {
			    if (ocs != null) {
				    ocs.close();
			    }
			    // Runs even when execute fails, so the statement is closed and cleared before the
			    // exception reaches the outer catch.
			    Util.WLSClearStatement(dbConnection,dbCommand,false);
		    }

				// Counted only after the procedure returned. Records inserted earlier in this loop
				// stay counted if a later one fails.
				txnRes.incTotalInserted();
				insertedNodes.add(insertNode);

				// Collect the inserted rows per record type.
				Hashtable rowHt = (Hashtable) rtRows.get(rtNSUrl+CacheConstants.NS_SEP+rtName);
				Hashtable tiHt = (Hashtable) rtTIs.get(rtNSUrl+CacheConstants.NS_SEP+rtName);

				if (rowHt == null) {
					rowHt = new Hashtable();
					rtRows.put(rtNSUrl+CacheConstants.NS_SEP+rtName,rowHt);
				}

				if (tiHt == null) {
					tiHt = new Hashtable();
					rtTIs.put(rtNSUrl+CacheConstants.NS_SEP+rtName, tiHt);
				}

				String idStr = resultStr;
				// Rows are keyed by the id returned from the database, so a repeated id replaces
				// the earlier row for that type.
				rowHt.put(idStr,xml);

				if (reprocessedRTURI != null) {
					tiHt.put(idStr, reprocessedRTURI);
				}
		}

		// Only the exact, case-sensitive string "true" makes the response verbose. A handle entry
		// is added even when it is null.
		if (((TransactionRequest) cswRequest.getRequest()).getVerboseResponse() != null && 
			((TransactionRequest) cswRequest.getRequest()).getVerboseResponse().equals("true")) {
		    txnRes.addOpResult(insertedNodes);
			if (insertRequest.getHandle() != null) {
				txnRes.addInsertHandle(insertRequest.getHandle());
			} else {
				txnRes.addInsertHandle(null);
			}
		}

		// Rows are grouped per record type, and an operation entry is queued only for types whose
		// data pointer has a recordInfo entry.
		Enumeration keys = rtRows.keys();
		while (keys.hasMoreElements()){
			String curRT = (String)keys.nextElement();
			Hashtable rowHt = (Hashtable) rtRows.get(curRT);
			Hashtable tiHt = (Hashtable) rtTIs.get(curRT);

			String dpFromHT = (String) ((Hashtable) cswCache.getTypeInfo().get(curRT)).get(CSWConstants.DATAPOINTER);
				
			// Look for recordInfo
			if (cswCache.getRecordInfo().get(dpFromHT) != null) {
				DBOperationMetaData meta = new DBOperationMetaData();
				meta.setOpType(1);
				meta.setRecordTypeNameNS(getNsUrlSegment(curRT));
				meta.setRecordTypeName(getNameSegment(curRT));
				meta.setRowContent(rowHt);
				meta.setRowContentTypeInfo(tiHt);
				dbOpList.add(meta);
			}
		}

		txnRes.setStatusSuccess(true);

		}
		catch (Exception e) {
			logger.error(e);
			// The request handle is attached to the failed response before the error is rethrown.
			txnRes.setStatusSuccess(false);
			txnRes.setHandle(insertRequest.getHandle());
			throwCSWException(cswRequest, "CSW-1019", e);
		}

	}

	/**
	 * Builds a prefixed path from the tokens of a spatial path and declares
	 * a namespace prefix on the element for each token.
	 **/
	public static String processPath(String path, XMLElement xl) {
		// Each token carries a namespace URL and a local name. Prefixes are numbered from 1 on
		// every call, so calling again on the same element rebinds sal1, sal2 and so on to the new
		// URLs.
		WSStringTokenizer st = new WSStringTokenizer(path,CacheConstants.SPATIALPATHELEMSEP);
		String tmpToken = "";
		String tmpNSUrl = "";
		String tmpLocalName = "";
		int prefixCount = 1;
		int tokenCount = 1;
		String prefix = "sal";
		String newPath = "";
		while (st.hasMoreTokens()) {
			if (tokenCount == 1) {
				tokenCount++;
			} else {
				tmpToken = st.nextToken();
				tmpNSUrl = getNsUrlSegment(tmpToken);
				tmpLocalName = getNameSegment(tmpToken);
				xl.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+prefix+prefixCount, tmpNSUrl);
				// For tokens (ns1, a) and (ns2, b) the result is "sal1:a/sal2:b", with
				// xmlns:sal1=ns1 and xmlns:sal2=ns2 declared on xl. An empty path returns "".
				if (newPath.equals("")) {
					newPath = newPath+prefix+prefixCount+":"+tmpLocalName;
				} else {
					newPath = newPath+"/"+prefix+prefixCount+":"+tmpLocalName;
				}
				prefixCount++;
			}
		}
		return newPath;
	}

	/**
	 * Add namespace for shortform prefix and corresponding url.
	 */
	public static void addAttrNSDesc(CSWRequest cswRequest, XMLElement element) {
		ArrayList nsList = cswRequest.getNSList();
		for (int nsCount=0;nsCount<nsList.size();nsCount++) {
			// Each entry is {prefix, namespace URL}. A later entry with the same prefix overwrites
			// the earlier declaration.
			String[] arr = (String[])nsList.get(nsCount);
			element.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:"+arr[0], arr[1]);
		}
	}

	/**
	 * Add XMLNS namespace decl for DC and DCT.
	 **/
	public static void addNSAttributes(XMLElement xmlElem)
	{
		xmlElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dc", CSWConstants.DC_URL);
		xmlElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dct", CSWConstants.DCT_URL);
		return;
	}

    /**
     * Returns the XSL pattern of the given record type for the element set
     * type, or null if there is none.
     */
	static String getTypeXSLPattern(String elemSetType,
									  String rtUrl,
									  CSWRequest request)
	throws CSWException
	{
		Document xslDoc = null;
		try {

			// Matching is exact and case-sensitive. Any other value, such as "full", leaves xslDoc
			// null, and the method returns null. A null elemSetType throws NullPointerException.
			if (elemSetType.equals("brief")) {
				// rtUrl must be a key in typeInfo. Otherwise this throws NullPointerException,
				// which the catch below does not handle.
				xslDoc = (Document) ((Hashtable)request.getCSWCacheManager().getTypeInfo().get(rtUrl)).get(CSWConstants.BRIEFXSLPATTERN);
			}
			else if (elemSetType.equals("summary")) {
				xslDoc = (Document) ((Hashtable)request.getCSWCacheManager().getTypeInfo().get(rtUrl)).get(CSWConstants.SUMMARYXSLPATTERN);
			}
			else if (elemSetType.equals("dcmi")) {
				xslDoc = (Document) ((Hashtable)request.getCSWCacheManager().getTypeInfo().get(rtUrl)).get(CSWConstants.DCMIXSLPATTERN);
			}

			if (xslDoc == null) {
				return null;
			}

			ByteArrayOutputStream resultOS = new ByteArrayOutputStream();
			((XMLDocument) xslDoc).print(resultOS, "UTF-8");
			resultOS.close();
			return resultOS.toString();
		}
		catch (IOException e) {
			throwCSWException(request, "CSW-1007", e);
		}
		return null;
	}
	
}
