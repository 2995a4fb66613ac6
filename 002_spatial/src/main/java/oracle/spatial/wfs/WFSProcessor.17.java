package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.spatial.ws.cache.DateException;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFSProcessor 
{
	static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSProcessor");

	/**
	 * Returns one entry per arrPaths index, so callers can match rows to arrays by position. An
	 * entry is null where updateArrayMap has no '1' or a partial update has no paths.
	 * updateArrayMap and spatialArrUpdFlags must be at least as long as arrPaths, with one flag
	 * character per index. partialUpdPaths must have an entry at each index flagged for partial
	 * update.
	 */
	public static ArrayList<ArrayList<String>> processSpatialArrUpdPaths(
    XMLDocument doc, ArrayList<ArrayList<String>> arrPaths, 
    String updateArrayMap, String spatialArrUpdFlags, ArrayList<ArrayList<String>> partialUpdPaths) throws XSLException
  {
    ArrayList<ArrayList<String>> rows = null;
    ArrayList<String> sigPaths = null;
    logger.finest("spatialArrPaths size: " + arrPaths.size());
    logger.finest("updArrMap : " + updateArrayMap);
    logger.finest("updFullMap : " + spatialArrUpdFlags);
    if(arrPaths != null) {
      for(int i = 0; i < arrPaths.size(); i++) {
        if(updateArrayMap.charAt(i) == '1') {
					if(spatialArrUpdFlags.charAt(i) == '1') {
						ArrayList<String> paths = arrPaths.get(i);
            sigPaths = new ArrayList<String>();
						for(int j = 0; j < paths.size(); j++) {
							// A fresh namespace map per path, shared by processXPath,
							// enumeratePaths and expandPath for that path only.
							Hashtable<String, String> nsMap = new Hashtable<String, String>();
							// Relies on processXPath returning at least two strings.
							ArrayList<String> tempPaths = processXPath(paths.get(j), nsMap, "");

							ArrayList<String> expandedEnumPaths = WFSUtil.enumeratePaths(doc, 
                                                  tempPaths.get(0), nsMap);
							for(int k = 0; k < expandedEnumPaths.size(); k++) {
                //group of 3
                sigPaths.add(expandedEnumPaths.get(k) + "/*[1]");

								String origPath = expandPath(expandedEnumPaths.get(k), nsMap);
                sigPaths.add(tempPaths.get(1));

                sigPaths.add(origPath + ">*[1]");
							}
						}
            if(rows == null)
              rows = new ArrayList<ArrayList<String>>();
            rows.add(sigPaths);
            logger.finest("Adding4 : i = " + i);            
          }
          else { //partial update
            //group of 3 again
            sigPaths = new ArrayList<String>();
            ArrayList<String> uPaths = partialUpdPaths.get(i);
            if(uPaths != null) {
              // Partial paths are not enumerated against the document, so each path adds exactly
              // one triple. The last string of the triple is built from the path as given.
              for(int j = 0; j < uPaths.size(); j++) {
                String str = uPaths.get(j);
                logger.finest("partialPaths : " + i + " " + str);  
                ArrayList<String> tempPaths = processXPath(str, new Hashtable<String, String>(), "");             
                sigPaths.add(tempPaths.get(0) + "/*[1]");
                sigPaths.add(tempPaths.get(1));

                sigPaths.add(str + ">*[1]");
              }
              if(rows == null)
                rows = new ArrayList<ArrayList<String>>();
              rows.add(sigPaths);
              logger.finest("Adding3 : i = " + i);
            }
            else {
              logger.finest("partialPaths : " + i + " is NULL");
              if(rows == null) {
                rows = new ArrayList<ArrayList<String>>();
              }
              rows.add(null);
              logger.finest("Adding2 : i = " + i);
            }            
          }
        }
        else { //update flag is 0, so add a null entry
          if(rows == null) {
            rows = new ArrayList<ArrayList<String>>();
          }
          rows.add(null);
          logger.finest("Adding1 : i = " + i);
        }        
      }
    }
    logger.finest("Res size : " + rows.size());
    return rows;
  }

	/**
	 * Splits a string into one-character strings, so "101" gives ["1","0","1"]. Returns null, not
	 * an empty list, for null or "". Each UTF-16 char is split separately.
	 */
	public static ArrayList convertStringToArrayList(String str)
	{
		ArrayList arrList = null;
		if (str != null && !str.equals(""))
		{
			arrList = new ArrayList();
			char[] ch = new char[1]; // single char array, reused for each character
			for (int i=0; i<str.length(); i++)
			{
				ch[0] = str.charAt(i);
				arrList.add(new String(ch));
			}
		}
		return arrList;
	}
	
	public static void logArrayList(ArrayList<ArrayList<String>> arrList)
	{
		if(arrList != null)
		{
			for(int i=0; i<arrList.size(); i++)
			{
				ArrayList<String> firstStrList = (ArrayList<String>)arrList.get(i);
				logger.finest(" i = " + i);
        // Null rows are allowed; only their index is logged.
        if(firstStrList != null)
        {
  				for(int j=0; j<firstStrList.size(); j++)
  				{
  					String preStr = firstStrList.get(j);
  				  logger.finest("j = :" + j + " : " + preStr);
  				}				
        }
			}
		}
	}
  
  /**
   * Get the SRID from the GlobalSRSName if there is one.
   * If Global SRSName is not supplied, then get the SRID from the Metadata. 
   * Use Typename, if the SRSNAMe is NULL in the UpdateRequest
   * @param conn Connection
   * @param req WFSRequest
   * @return int
   * @throws SQLException
   */

  private static int getSRIDFromGlobalSrsNameOrMetadata(Connection conn,
      WFSRequest req)
      throws SQLException, WFSException, DateException{
    int srid = 0;
    TransactionRequest trq = (TransactionRequest) req.getRequest();
    ArrayList operations = null;
    if (operations == null) {
      operations = trq.getOperations();
      ListIterator it = trq.getOperationsListIterator();
      int operationsIndx = -1;
      logger.finest("operationsIndx: " + operationsIndx);
      String operationsName = null;
      if (it != null) {
        // The current operation is the one the iterator last returned, so next() must already have
        // been called; before that this index is -1.
        operationsIndx = it.nextIndex() - 1;
        logger.finest("operationsIndx after set: " + operationsIndx);
        // Matches exact class names, so only these two request classes are handled; any other
        // operation leaves srid 0.
        operationsName = operations.get(operationsIndx).getClass().getName();
        if (operationsName.equals("oracle.spatial.wfs.InsertRequest")) {
          InsertRequest ireq = (InsertRequest)operations.get(operationsIndx);
          String handle  = ireq.getHandle();
          logger.finest("Insert request Handle is: " + handle);
          //Check if SRSName is specified in the Insert root element
          String globalSRSName = ireq.getSRSName();
          logger.finest("Insert request SRSName is:" + globalSRSName);
          String surl = "";
          // Keeps the text after the last colon that follows "EPSG". For example,
          // "urn:ogc:def:crs:EPSG::4326" gives "EPSG::4326", then ":4326", then "4326", so srid is
          // 4326. The name must contain "EPSG". If no colon follows it, srid stays 0, and a
          // non-numeric tail throws NumberFormatException.
          if(globalSRSName != null) {
            //If this is supplied, use this to get the SRID
            String substr = globalSRSName.substring(globalSRSName.indexOf("EPSG"));
            if(substr != null) {
              while(substr.indexOf(":") != -1) {
                substr = substr.substring(substr.indexOf(":") + 1);
                if(substr.indexOf(":") == -1) { //Now we have the String
                  surl = substr;
                  srid = Integer.valueOf(surl);
                  break;
                }
              }
            }
            // A supplied srsName never falls back to the metadata table, even when it yields 0.
            return srid;
          }
          else {
            logger.finest("globalSRSName is null in the current InsertRequest");
            //Once we get schemaName and tableName, get this info from the Metadata table
            String typeNSURLStr = null;
            String typeNameStr = null;
            // A single feature is itself the first content node, so its name and namespace give
            // the feature type.
            if(ireq.getInsertContentType() == WFSConstants.GML_FEATURE) {
              Node n = (Node)ireq.getContent().get(0);
              typeNameStr = n.getLocalName();
              typeNSURLStr = n.getNamespaceURI();              
            } else if(ireq.getInsertContentType() == WFSConstants.WFS_FEATURECOLLECTION) {
              Node n = (Node)ireq.getContent().get(0);
              NodeList nl = n.getChildNodes();
              // Every qualifying member overwrites the type, so the last feature member decides
              // which table is looked up.
              for(int i=0; i<nl.getLength(); i++) {
                Node n1 = nl.item(i);
                if(!canIgnoreNode(n1)) {
                  String tempNS = n1.getNamespaceURI();
                  String tempName = n1.getLocalName();
                  if ( (tempNS.equals(CacheConstants.GML_URL)) && (tempName.equals(WFSConstants.FEATURE_MEMBER)) ||
                       (req.getCacheManager().isFeatureMember(n.getNamespaceURI(), n.getLocalName(), tempNS, tempName))) {
                    n1 = getFirstNonWSChildNode(n1);
                    typeNameStr = n1.getLocalName();
                    typeNSURLStr = n1.getNamespaceURI();  
                  }
                }
              }
            }
            String schemaName = null;
            String tableName = null;
            // The cache key is namespace, NS_SEP and local name. The table name is split at its
            // first DOT into owner and table.
            String schema_table = req.getCacheManager().getFeatureTableName(typeNSURLStr + CacheConstants.NS_SEP + typeNameStr);
            if(schema_table != null) {
              schemaName = schema_table.substring(0, schema_table.indexOf(WFSConstants.DOT));
              tableName = schema_table.substring(schema_table.indexOf(WFSConstants.DOT) + 1);
            }
            logger.finest("schema_table : " + schema_table);
            OraclePreparedStatement stmt = null;
            OracleResultSet rset = null;
            String query = null;
            try {

              query = " select srid from all_sdo_geom_metadata where owner =? and table_name=?";
              stmt = (OraclePreparedStatement) conn.prepareStatement(query);
              // If no table was found, both binds are null, which matches no rows, so srid stays
              // 0.
              stmt.setString(1, schemaName);
              stmt.setString(2, tableName);
              rset = (OracleResultSet) stmt.executeQuery();
              // Only the first metadata row is used.
              if (rset.next()) {
                srid = rset.getInt(1);
                return srid;
              } 
            } catch (SQLException sqlex) {
              throw sqlex;
            } finally {
                if(rset != null)
                  rset.close();
                if(stmt != null)
                  stmt.close();
                // Runs on every exit, including the return above and a rethrown SQLException,
                // after the result set and statement are closed.
                WFSUtil.clearPreparedCallableStatementsfromWLS(conn, query, true);
            }
          }
        }
        else if (operationsName.
                 equals("oracle.spatial.wfs.UpdateRequest")) {
          UpdateRequest ureq = (UpdateRequest) operations.get(operationsIndx);
          String handle = ureq.getHandle();
          logger.finest("Update request Handle is: " + handle);
          logger.finest("Update request Typename is:" + ureq.getTypeName());
          //Check if SRSName is specified in the Update root element
          String globalSRSName = ureq.getSRSName();
          logger.finest("Update request SRSName is:" + globalSRSName);
          String surl = "";
          // Same parsing as for inserts, so "EPSG:4326" yields 4326 and a name without "EPSG" is
          // not accepted.
          if (globalSRSName != null) {
            //If this is supplied, use this to get the SRID
            String substr = globalSRSName.substring(globalSRSName.indexOf(
                "EPSG"));
            if (substr != null) {
              while (substr.indexOf(":") != -1) {
                substr = substr.substring(substr.indexOf(":") + 1);
                if (substr.indexOf(":") == -1) { //Now we have the String

                  surl = substr;
                  srid = Integer.valueOf(surl);
                  break;
                }
              }
            }
            return srid;
          }
          else { //Access the ALL_SDO_GEOM_METADATA table to get the SRID
            logger.finest("globalSRSName is null in the current UpdateRequest");
            //Once we get schemaName and tableName, get this info from the Metadata table
            String ftNSUrl = ureq.getTypeNameNSURL();
            String ftName = ureq.getTypeName();
            logger.finest("ftNSUrl : " + ftNSUrl);
            logger.finest("ftName : " + ftName);
            String schemaName = null;
            String tableName = null;
            String schema_table = req.getCacheManager().getFeatureTableName(ftNSUrl +
                CacheConstants.NS_SEP + ftName);
            if (schema_table != null) {
              schemaName = schema_table.substring(0,
                                                  schema_table.indexOf(WFSConstants.DOT));
              tableName = schema_table.substring(schema_table.indexOf(WFSConstants.DOT) +
                                                 1);
            }
            logger.finest("schema_table : " + schema_table);
            OraclePreparedStatement stmt = null;
            OracleResultSet rset = null;
            String query = null;
            try {
              query =
                  " select srid from all_sdo_geom_metadata where owner =? and table_name=?";
              stmt = (OraclePreparedStatement) conn.prepareStatement(query);
              stmt.setString(1, schemaName);
              stmt.setString(2, tableName);
              rset = (OracleResultSet) stmt.executeQuery();
              if (rset.next()) {
                srid = rset.getInt(1);
                return srid;
              }
            } catch (SQLException sqlex) {
              throw sqlex;
            } finally {
              if (rset != null)
                rset.close();
              if (stmt != null)
                stmt.close();
              WFSUtil.clearPreparedCallableStatementsfromWLS(conn, query, true);
            }
          }              
        }
      }
    }
    // 0 means no SRID was found: there was no iterator, another operation type, or no metadata
    // row.
    return srid;
  }

}
