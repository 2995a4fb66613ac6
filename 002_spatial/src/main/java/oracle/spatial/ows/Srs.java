/*
 * Validates the srsName attribute of a request node in two stages. First it parses the name's
 * prefix and numeric SRID from the string, then it looks that SRID up in MDSYS.SDO_COORD_REF_SYS
 * through the caller's connection. validateSrs drives both stages and calls validateSRID for the
 * lookup, and normalize strips the text up to the first colon. Rejections are reported as WFS-1034
 * through WFSProcessor.throwWFSException, except SQL errors raised while closing the statement or
 * result set, which report WFS-1020.
 */
package oracle.spatial.ows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSConstants;
import oracle.spatial.wfs.WFSException;
import oracle.spatial.wfs.WFSProcessor;
import oracle.spatial.wfs.WFSUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Srs
{
  static Logger logger = Logger.getLogger("oracle.spatial.ows.Srs");

  public static void validateSrs( Node pNode,
                                  Connection pConnection,
                                  String[] psValidity ) throws WFSException,
                                                               Exception
  {
    psValidity[0] = "TRUE";
    NamedNodeMap attrDefs = pNode.getAttributes();
    String srsName = "";
    for (int i = 0; i < attrDefs.getLength(); i++)
    {
      Node attr = attrDefs.item(i);
      if (attr.getNodeName().equals("srsName"))
      {
        srsName = attr.getNodeValue();
      }
    }
    logger.finest("srsName in checkSrsName: " + srsName);
    // A node with no srsName attribute, or an empty one, returns here with psValidity[0] still
    // "TRUE" and no database lookup.
    if (srsName.equals("") || srsName == null)
    {
      return;
    }
    int srid = 0;
    try
    {
      // For "EPSG:4326" the normalized form is "4326". For "urn:ogc:def:crs:EPSG::4326" it is
      // everything after the first colon.
      String srsNameN = Srs.normalize(srsName);
      //srsname should be prefixed
      //get the prefix part from srsname.
      String prefix = null;
      try
      {
        // A name with no colon makes indexOf return -1, so substring throws and WFS-1034 is
        // reported.
        prefix = srsName.substring(0, srsName.indexOf(":"));
      }
      catch (Exception frstIndxExp)
      {
        WFSProcessor.throwWFSException( "", //pRequestID
                                        "WFS-1034", //pExceptionCode
                                        null ); //pCause
      }
      logger.finest("Srs.validateSrs srsNameSt: " + prefix);
      //prefix should be "SDO" or "EPSG" or "URN"
      if (!prefix.equalsIgnoreCase("SDO") && 
          !prefix.equalsIgnoreCase("EPSG") && 
          !prefix.equalsIgnoreCase("URN"))
      {
        WFSProcessor.throwWFSException( "",        //pRequestID
                                        "WFS-1034", //pExceptionCode
                                        null );    //pCause        
      }
      else
      {
        try
        {
          // A purely numeric remainder, as in "SDO:8307", is the SRID itself.
          srid = Integer.parseInt(srsNameN);
          psValidity[0] = "FALSE";
        }
        catch (Exception ex)
        {
          try{
            // Otherwise the SRID is the last colon-separated field after "EPSG". For
            // "urn:ogc:def:crs:EPSG::4326" the search starts at "EPSG::4326", strips to ":4326"
            // and then to "4326", which is parsed once no colon remains. A remainder without
            // "EPSG", or with a non-numeric last field, reports WFS-1034.
            String postPartPrefix = srsNameN.substring(srsNameN.indexOf("EPSG"));
            while(postPartPrefix.indexOf(":") != -1 )
            {
              postPartPrefix = postPartPrefix.substring(postPartPrefix.indexOf(":") + 1);
              if(postPartPrefix.indexOf(":") == -1)
              {              
               srid = Integer.valueOf(postPartPrefix);
              }
            }
          }
          catch (Exception otherExp)
          {
            WFSProcessor.throwWFSException( "", //pRequestID
                                            "WFS-1034", //pExceptionCode
                                            null ); //pCause
          }
        }
      }
    }
    catch (Exception parserExp)
    {
      WFSProcessor.throwWFSException( "", //pRequestID
                                      "WFS-1034", //pExceptionCode
                                      null ); //pCause
    }
    // check the validity of the SRID in the database
    String lSridValidity = Srs.validateSRID( srid, pConnection );
    
    logger.finest("Srs.validateSrs sridValidity: " + lSridValidity);
  }

  /**
   * Returns "TRUE" only when the SRID has a row whose IS_VALID equals WFSConstants.TRUE, ignoring
   * case; a missing row or any other value reports WFS-1034. The parameter named srsName holds the
   * numeric SRID.
   */
  public static String validateSRID( int srsName,
                                     Connection pConnection ) 
    throws WFSException, Exception
  {
    String isValid = null;
    try
    {
      logger.finest("srid in checkSrsName: " + srsName);
      PreparedStatement lStmt = null;
      ResultSet rset = null;
      String sqlCmd = null;
      try
      {
        sqlCmd = "select IS_VALID from MDSYS.SDO_COORD_REF_SYS where SRID = ?";
        lStmt = pConnection.prepareStatement( sqlCmd );
        lStmt.setInt(1, srsName);
        logger.finest("DB Command in checksrsName: " + sqlCmd);
        logger.finest("Parameter 1 : "+srsName);
        rset = lStmt.executeQuery();
        if (rset.next())
        {
          isValid = rset.getString(1);
        }
      }
      catch (SQLException sqlEx)
      {
        WFSProcessor.throwWFSException( "",        //pRequestID
                                        "WFS-1034", //pExceptionCode
                                        null );    //pCause
      }
      finally
      {
        // Both JDBC objects are closed, and the statement text is handed to
        // WFSUtil.clearPreparedCallableStatementsfromWLS, even when the query failed.
        if ( rset != null )
        {
          rset.close();
        }
        if ( lStmt != null )
        {
          lStmt.close();
        }
        WFSUtil.clearPreparedCallableStatementsfromWLS(pConnection, sqlCmd, true);
      }
    }
    catch (SQLException sqle)
    {
      // A SQLException thrown while closing lands here and is reported as WFS-1020, with the
      // exception as cause.
      logger.finest("Parser Exception in checkSrsName: " + sqle.getMessage());
      WFSProcessor.throwWFSException( "",       //pRequestID
                                      "WFS-1020", //pExceptionCode
                                      sqle );    //pCause
    }
    if (isValid == null)
    {
       WFSProcessor.throwWFSException( "",        //pRequestID
                                       "WFS-1034", //pExceptionCode
                                       null );  //pCause
    }
    else
    {
      if (!isValid.equalsIgnoreCase(WFSConstants.TRUE))
      {
        WFSProcessor.throwWFSException( "",        //pRequestID
                                        "WFS-1034", //pExceptionCode
                                        null );  //pCause
      }
    }
    return "TRUE";    
  }
  
  /**
   * Drops everything up to and including the first colon: "EPSG:4326" gives "4326", a name without
   * a colon comes back unchanged, and null gives null.
   */
  protected static String normalize(String srsName)
  {
    if (srsName == null)
    {
      return null;
    }
    if (srsName.indexOf(":") >= 0)
    {
      return srsName.substring(srsName.indexOf(":") + 1);
    }
    return srsName;
  }
}
