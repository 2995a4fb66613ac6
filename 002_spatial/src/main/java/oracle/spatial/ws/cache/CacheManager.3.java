package oracle.spatial.ws.cache;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSUtil;
import oracle.xdb.XMLType;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

public class CacheManager
{
    /**
    * Logger to report any messages
    */
   static Logger logger = Logger.getLogger(
      "oracle.spatial.ws.cache.CacheManager");

   /**
    * Capabilities documents keyed by version
    */
   Hashtable capabilitiesInfo = new Hashtable();

   /**
    * Capabilities update timestamps keyed by version
    */
   Hashtable capabilitiesUpdateTS = new Hashtable();

   /**
    * Loads the WFS metadata into memory, always doing a fresh read.
    */
   public void loadWFSMetaData(
      Connection connection,
      String schemaName,
      String wfsSpatialServerDBUser)
      throws SQLException,
             XSLException
   {  
      loadWFSMetaData(
         connection, schemaName, wfsSpatialServerDBUser, true);
   }

   /**
    * Reads the capabilities documents and their timestamps, keyed by version
    * (defaulting to 1.1.0 when no version is stored).
    */
   public void loadWFSCapabilities(Connection connection)
      throws SQLException,
             XSLException,
             IOException
   {
      OraclePreparedStatement sqlstmt = null;
      OracleResultSet rset = null;
      XMLDocument dtdList = null;
      Timestamp curTime = null;
      String curCaps = "1.1.0";
      String sql=null;

      try
      {
         sql = "select * from MDSYS.WFS_CapabilitiesInfo$";
         sqlstmt =
            (OraclePreparedStatement)
            connection.prepareStatement(sql);
         logger.finest(" DB Command : " + sql);
         rset = (OracleResultSet) sqlstmt.executeQuery();

         while(rset.next())
         {
            // A row with a null timestamp keeps the previous row's timestamp, because curTime is
            // not reset per row.
            if(rset.getTimestamp(1)!=null)
            {   
               curTime = rset.getTimestamp(1);
            }
            if(rset.getOPAQUE(2)!=null)
            {   
                   
               XMLType xmlTypeObj = 
                  XMLType.createXML(rset.getOPAQUE(2));
               dtdList = (XMLDocument)xmlTypeObj.getDocument();
               if(dtdList.cloneNode(true)==null)
                  logger.finest("docInstanceTmpl.cloneNode(true) is null");
               else
                  logger.finest("docInstanceTmpl.cloneNode(true) is NOT null");
            }
            else
            {
               dtdList = null;
            }
 
            if(rset.getString(3) !=null)
               curCaps = rset.getString(3);
            else
            {
               // Reset on every row so a row without a stored version is filed under 1.1.0, not
               // under the previous row's version.
               curCaps = "1.1.0";
            }
            // A later row for the same version replaces an earlier one.
            capabilitiesInfo.put (curCaps, dtdList);
            capabilitiesUpdateTS.put(curCaps, curTime);
         }
      }
      finally
      {
         if(rset != null)
         {
            rset.close();
         }
         if(sqlstmt != null)
         {
            sqlstmt.close();
         }
         // Runs even when the query fails; sql is already set by then.
         WFSUtil.clearPreparedCallableStatementsfromWLS(connection,sql,true);
      }
   }

   /**
    * Fills the caller's tables with GET and POST URLs keyed by request type name; a repeated name
    * keeps the last row read.
    */
   public void populateRequestTypeUrls(
      Connection connection,  Hashtable htGetUrls, Hashtable htPostUrls)
      throws SQLException
   {
      OraclePreparedStatement sqlstmt = null;
      OracleResultSet rset = null;
      String sql = null;
   
      try
      {
         sql = " select requestTypeName, getUrl, postUrl " +
               "from MDSYS.WFS_RequestTypes$ ";
      
         sqlstmt = (OraclePreparedStatement)
                       connection.prepareStatement(sql);
         logger.finest("DB Command : " + sql);
         rset = (OracleResultSet) sqlstmt.executeQuery();
         String requestTypeName = null;
         String strGetUrl = null;
         String strPostUrl = null;
         while (rset.next())
         {
            requestTypeName = rset.getString(1);
            strGetUrl = rset.getString(2);
            strPostUrl = rset.getString(3);

            htGetUrls.put(requestTypeName, strGetUrl);
            htPostUrls.put(requestTypeName, strPostUrl);
         }
      }
      finally
      {
         if (rset != null)
         {
            rset.close();
         }
         if (sqlstmt != null)
         {
            sqlstmt.close();
         }
         WFSUtil.clearPreparedCallableStatementsfromWLS(connection,sql,true);
      }
   }

   public void setCapabilitiesInfo(
      XMLDocument dtdList,
      String curCaps)
   {
      capabilitiesInfo.put
         (curCaps, dtdList);
   }

   public XMLDocument getCapabilitiesInfo(
      String curCaps)
   {
      return (XMLDocument) 
               capabilitiesInfo.get(curCaps);
   }


   boolean startsWithTypeRootElement(String value, String typeRootElem)
   {
      // The match must start at index 0 and include the separator, so a longer element name that
      // merely begins with typeRootElem does not count.
      if (
          value.indexOf(typeRootElem+CacheConstants.SPATIALPATHELEMSEP) == 0
         )
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   String trimTypeRootElementPrefix(String value, String typeRootElem)
   {
      // Only the prefix length is used, not its text, so value should already have passed
      // startsWithTypeRootElement. For example, with a one-character separator and typeRootElem
      // "Road", len is 5.
      int len = (typeRootElem+
                   CacheConstants.SPATIALPATHELEMSEP).length();
      // A value shorter than the prefix comes back unchanged rather than failing in substring.
      if (value.length() < len)
         return value; 

      return value.substring(len);
   }
}
