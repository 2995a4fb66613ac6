/*
 * Picks the WFS protocol version a GetCapabilities request will be answered in. The entry point
 * reads the supported versions from MDSYS.WFS_CapabilitiesInfo$. It turns the request's
 * AcceptVersions list, or failing that its version attribute, into a requested list and hands both
 * lists to the flag-driven overload. That overload rejects any string not of the form N.N.N. It
 * then applies the OWS 1.1 rule when AcceptVersions was given, the older single-version rule when
 * only a version was given, and otherwise returns the highest supported version. Failures surface
 * as VersionNegotiationFailedException, which the entry point may translate into WFS error codes.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.VersionNegotiationFailedException;
import oracle.spatial.util.Logger;
import oracle.spatial.ws.cache.CacheManager;
import oracle.xml.parser.v2.XSLException;

/**
 * Implements version negotiation.
 */
public class VersionNegotiation 
{

  protected WFSRequest input;
  protected Connection conn;
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.VersionNegotiation");

  public VersionNegotiation(WFSRequest input, Connection connection) 
      throws WFSException
  {
    this.input = input;
    this.conn  = connection;
  }
  
  /**
   * @param connection The database connection
   * @param rq GetCapabilities request
   * @param rs GetCapabilities response
   * @param cacheManager the cache manager object
   * @param requestObj the WFS request, used to report negotiation failures
   * @return String containing actual negotiated version number
   * @throws SQLException
   * @throws WFSException
   * @throws XSLException
   * @throws RuntimeException
   */
  public static String negotiateVersion(Connection connection, GetCapabilitiesRequest rq, GetCapabilitiesResponse rs,
                                        CacheManager cacheManager, WFSRequest requestObj) throws SQLException,  XSLException, RuntimeException, WFSException,
                                  OWSException, Exception
  {
    OraclePreparedStatement ms_preparedStatement = null;
    OracleResultSet oracle_rs = null;
    String versionToReturn = null;
    ArrayList temp_requestedVersionList = new ArrayList();
    ArrayList temp_accommodatedVersionList = new ArrayList();
    // Every row of the capabilities table contributes one entry to the supported list, in the
    // order the query returns them, with duplicates kept.
    String selectWFSVersion = " select WFS_VERSION from MDSYS.WFS_CapabilitiesInfo$";
    int index_accp = 0;
    int index_acco = 0;
    try
    {
      
      ms_preparedStatement = (OraclePreparedStatement)connection.prepareStatement(selectWFSVersion);
      logger.finest("DB Command : " + selectWFSVersion);
      oracle_rs = (OracleResultSet)ms_preparedStatement.executeQuery();
      while(oracle_rs.next()) 
      { 
        temp_accommodatedVersionList.add(oracle_rs.getString(1));
      }
    }
    finally
    {
      if(oracle_rs != null)
      {
        oracle_rs.close();
      }
      if(ms_preparedStatement != null)
      {
        ms_preparedStatement.close();
      }
      WFSUtil.clearPreparedCallableStatementsfromWLS(connection, selectWFSVersion, true);
    }
    
    boolean flag_Ver = false;
    boolean flag_AcceptVer = false;
    ArrayList acceptVersionsList = new ArrayList();
    acceptVersionsList = rq.getAcceptVersions();
    String version = rq.getVersion();
    try
    {
      // AcceptVersions takes precedence: when it is non-empty the version attribute is ignored. A
      // version attribute counts as given only if it is non-null and non-empty, because any
      // non-empty string compares greater than "". With neither given, both flags stay false and
      // the overload returns the highest supported version.
      if(acceptVersionsList.size() > 0)
      {
        for(index_acco = 0; index_acco < acceptVersionsList.size(); index_acco++ )
        {
          temp_requestedVersionList.add((String)acceptVersionsList.get(index_acco));
        }
        flag_AcceptVer = true;
      } 
      else if((version != null)&&(version.compareTo("") > 0))
      {      
        temp_requestedVersionList.add(version);
        flag_Ver = true;     
      }
      logger.finest("acceptversions: "+ flag_AcceptVer + " ; version_attr: " + flag_Ver);
      versionToReturn = VersionNegotiation.negotiateVersion(flag_AcceptVer, flag_Ver, 
                           temp_requestedVersionList, temp_accommodatedVersionList);
        
    }
    catch(OWSException pve)
    {
      String excpString = pve.getText();
      String excpCode = null;
      excpCode = pve.getExceptionCode();
      String context = pve.getContext();
      logger.finest("Context of OWSException in VersionNegotiation: " + context);
      // Translation happens only when requestObj is non-null, its BindingType is 3, and the code
      // is VersionNegotiationFailed. The "None of requested versions are supported" message
      // becomes WFS-1050, and an invalid version message becomes WFS-1051. Every other
      // OWSException is rethrown unchanged.
      if(requestObj != null && requestObj.BindingType == 3)
      {
        if(excpCode.equalsIgnoreCase("VersionNegotiationFailed"))
        {
          if(excpString.equalsIgnoreCase("None of requested versions are supported"))
          {
            WFSProcessor.throwWFSException(requestObj, "WFS-1050", null);
          }  
          else if(excpString.indexOf("is not a valid version number") > -1)
          {
            WFSProcessor.throwWFSException(requestObj, "WFS-1051", null);
          } 
          else
          {
            throw pve;
          }
        }
        else
        {
          throw pve;
        }
      }
      else
      {
        throw pve;
      }
    
    }
    return versionToReturn;
  }
  
/**
 * Validates all version numbers and negotiates the version to use.
 *
 * @param acceptVersionsFlag
 * @param versionFlag
 * @param requestedVersionList
 * @param accommodatedVersionsList
 * @return
 * @throws oracle.xml.parser.v2.XSLException
 * @throws WFSException
 * @throws java.lang.RuntimeException
 */
  public static String negotiateVersion(boolean acceptVersionsFlag, boolean versionFlag,ArrayList requestedVersionList, ArrayList accommodatedVersionsList) 
    throws SQLException, oracle.xml.parser.v2.XSLException,RuntimeException, WFSException, OWSException, Exception
    {
      // Both lists are validated before any negotiation. One malformed entry on either side,
      // including a bad row in the capabilities table, therefore fails the whole call with an "is
      // not a valid version number" exception.
      for(String temp : (ArrayList<String>)requestedVersionList)
      {
        validateVersionString(temp);
      }
      for(String temp : (ArrayList<String>)accommodatedVersionsList)
      {
        validateVersionString(temp);
      }
      if(acceptVersionsFlag)
      {
        logger.finest("OWS11_VersionNegotiation is chosen");
        return OWS11_VersionNegotiation(requestedVersionList, accommodatedVersionsList);
      }
      else if(versionFlag)
      {
        logger.finest("PreOWS11_VersionNegotiation is chosen");   
        return PreOWS11_VersionNegotiation(requestedVersionList, accommodatedVersionsList);
      }
      else
      {
        // cand_ver starts as the empty string, so an empty supported list yields "". Otherwise the
        // loop keeps the greatest entry under String.compareTo, which compares character by
        // character, e.g. "1.1.0" beats "1.0.0". Ties replace the candidate because of >= but give
        // an equal string.
        String tmp_ver = "";
        String cand_ver = "";
        Iterator ite1;
        logger.finest("Neither OWS11_VersionNegotiation nor PreOWS11_VersionNegotiation is chosen but return the highest version in accommodatedVersionsList");
        ite1 = (Iterator)accommodatedVersionsList.iterator();
        logger.finest("Get highest version in accommodated list\n");
        while (ite1.hasNext())
        {
          tmp_ver = (String)ite1.next();
          logger.finest("tmp_ver:"+tmp_ver + "; cand_ver:"+cand_ver + "\n");
          if(tmp_ver.compareTo(cand_ver)>= 0)
          {
            cand_ver = tmp_ver.substring(0, tmp_ver.length());
          }
        } 
        return cand_ver.substring(0, cand_ver.length());
      }
    }
  
  /**
   * Follows the client's order: it returns the first requested version the server supports. For
   * example, requested [2.0.0, 1.1.0] with supported [1.0.0, 1.1.0] gives 1.1.0. With no overlap
   * it throws "None of requested versions are supported".
   */
  private static String OWS11_VersionNegotiation(ArrayList requestedVersionList, ArrayList tmp_acceptableVersionsArray) 
    throws OWSException
    {
      String tmpStr = "";
      
      Iterator rq_ite = null;
      rq_ite = ((ArrayList<String>)requestedVersionList).iterator();

      while(rq_ite.hasNext())
      {
        tmpStr = (String)rq_ite.next();
        if((tmp_acceptableVersionsArray.contains(tmpStr))&&(tmpStr.compareTo("")>0))
        {
          return tmpStr;
        }
      }

      throw new VersionNegotiationFailedException("None of requested versions are supported", "wfs.VersionNegotiation.OWS11_VersionNegotiation", null);
    }
    
  /**
   * Works from the first requested entry, which is the lone version attribute: an exact match wins
   * first, scanning in the server's list order. Otherwise the answer is chosen relative to the
   * supported set sorted as strings in a TreeSet, which also drops duplicates.
   */
  private static String PreOWS11_VersionNegotiation(ArrayList requestedVersionList, ArrayList tmp_acceptableVersionsArray) 
    throws OWSException
    {  
      String tmpStr = "";
      Iterator acc_ite = null;
      acc_ite = ((ArrayList<String>)tmp_acceptableVersionsArray).iterator();
      
      while(acc_ite.hasNext())
      {
        tmpStr = (String)acc_ite.next();
        if((requestedVersionList.contains(tmpStr))&&(tmpStr.compareTo("")>0))
        {
          return tmpStr;
        }
      }
      
        TreeSet sortedAccSet = new TreeSet();
      
        for(int i = 0; i < tmp_acceptableVersionsArray.size();i++)
        {
          sortedAccSet.add(tmp_acceptableVersionsArray.get(i).toString());
        }
      
        String candVer = "";
      
        // A request below the lowest supported version gets the lowest one, e.g. supported {1.0.0,
        // 1.1.0} and requested 0.9.0 gives 1.0.0. A request above it walks the sorted set upward
        // and stops before the first version greater than the request, so 1.0.5 gives 1.0.0 and
        // 2.0.0 gives 1.1.0.
        if((((String)requestedVersionList.get(0)).compareTo((String)sortedAccSet.first()))<0)
        {
          return ((String)sortedAccSet.first()).toString(); 
        }
        else if((((String)requestedVersionList.get(0)).compareTo((String)sortedAccSet.first()))>0)
        {
          // highest supported version that is not above the requested one
          Iterator ite = sortedAccSet.iterator();
          candVer = (String)ite.next();
          while(ite.hasNext())
          {
            tmpStr = (String)ite.next();
            if(tmpStr.compareTo((String)requestedVersionList.get(0)) > 0)
            {
              break;
            }
            candVer = tmpStr;
            logger.finest(candVer + " ");
          }
          return candVer.toString();   

        }
        else
        {
          throw new VersionNegotiationFailedException("None of requested versions are supported", "wfs.VersionNegotiation.PreOWS11_VersionNegotiation", null);
        }
      }
      
      /**
       * Version numbers must be of the form N.N.N, each part ranging from 0 to 99.
       */
      public static void validateVersionString(String verStr) throws OWSException
      {
        String regex = "^([0-9]|[1-9][0-9])\\.([0-9]|[1-9][0-9])\\.([0-9]|[1-9][0-9])$";
        if(!verStr.matches(regex))
        {
          throw new VersionNegotiationFailedException(verStr + " is not a valid version number", "wfs.VersionNegotiation.validateVersionString", null);
        }
      }
}
