/*
 * Static database helpers for WFS that work on a caller-owned JDBC Connection. One renews a lock
 * token's expiry through a PL/SQL call. The other reprojects a JGeometry to a target SRID with a
 * SQL query. Each closes its statements in finally and then passes the statement text to
 * WFSUtil.clearPreparedCallableStatementsfromWLS: false for the call and true for the query.
 */
package oracle.spatial.wfs;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.sql.STRUCT;

public class WFSUtilDAO
{
	static Logger logger = Logger.getLogger(WFSUtilDAO.class.getName());
    /**
     * lockId is bound as the only parameter. Any SQLException propagates after cleanup, and the
     * connection is left open for the caller.
     */
    public static void resetTokenExpiry(Connection con, String lockId)
               throws SQLException
     {
                OracleCallableStatement cstmt= null;
                String  stmtstr = null;
                try
                {
                    stmtstr = "begin MDSYS.SDO_WFS_LOCK.resetTokenExpiry(?); end; ";
                    cstmt = (OracleCallableStatement) con.prepareCall(stmtstr);
                    cstmt.setString(1, lockId);
    	            logger.finest("DB Command: " + stmtstr);
                    logger.finest("Parameter 1: " + lockId);
                    cstmt.execute();
              }
              finally
              {
	               if (cstmt != null)
	                 cstmt.close();

                   // Runs even when execute fails. stmtstr is assigned before prepareCall, so the
                   // statement text is always available here.
                   WFSUtil.clearPreparedCallableStatementsfromWLS(con, stmtstr, false);
              }    
    }

    /**
     * destsrid may be a bare number or carry a prefix; only the text after the first colon is
     * parsed. For example, "EPSG:4326" gives 4326. Non-numeric text throws NumberFormatException
     * before any database work.
     */
    public static JGeometry transformGeom(Connection con, JGeometry geom, String destsrid)
                throws SQLException
    {
	    logger.finest("destsrid: " + destsrid);
        int srid = -1;

        if (destsrid.indexOf(":") < 0)
                        srid = (new Integer(destsrid)).intValue();
                else {
        	 		String strSrid = destsrid.substring(destsrid.indexOf(":") + 1);
                    srid = (new Integer(strSrid)).intValue();
                }
    	logger.finest("srid: " + srid);
 	    logger.finest("j_geom.getSRID(): " + geom.getSRID());

        // When the SRIDs already match, the same object is returned and no query runs.
        if (srid == geom.getSRID())
    	                return geom;

    	logger.finest("SRID : ********* : " + srid);
        logger.finest("destSRID : ********* : " + destsrid);
    	logger.finest("geom: " + geom.toString());
    	logger.finest("geom full: " + geom.toStringFull());

        OraclePreparedStatement  ps= null;
        JGeometry                retGeom = null;
        OracleResultSet          ors = null;
        String                   stmtstr = null;
       
        try
    	{                
          stmtstr = "select mdsys.sdo_cs.transform(?, ?) from dual";
          ps = (OraclePreparedStatement) con.prepareStatement(stmtstr);

          // The geometry is converted to a database object on this connection and bound as the
          // first parameter, with the target SRID as the second.
          ps.setObject(1, JGeometry.store(geom, con));
          ps.setInt(2, srid);
        
          ors = (OracleResultSet) ps.executeQuery();

          // With no result row, retGeom stays null and null is returned.
          if (ors.next())
          {
            STRUCT geomObj = null;

            try
            {
              // A failure to read the column is logged, not rethrown, and geomObj is left null for
              // the load below.
              geomObj = JDBCUtil.getOracleSTRUCT(ors, 1);
            }
            catch(Exception e)
            {
        	  logger.error("Exception: " + e.getMessage());
        	  e.printStackTrace();
            }

            retGeom = JGeometry.load(geomObj);
          }
        }
        finally
        {
      		if (ors != null)
    		  ors.close();

      	       if (ps != null)
                   ps.close();

      	       // Runs after both the result set and the statement are closed, whether or not the
      	       // query succeeded.
      	       WFSUtil.clearPreparedCallableStatementsfromWLS(con, stmtstr, true);
        }
        return retGeom; 
    }
}
