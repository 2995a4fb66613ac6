package oracle.spatial.ws.cache;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.wfs.WFSUtil;
import oracle.sql.ARRAY;
import oracle.sql.CHAR;
import oracle.sql.Datum;

/**
 *
 * Manages memory cache for feature table and feature collections
 *
 */
public class CacheManager {
    static Logger logger = Logger.getLogger(CacheManager.class.getName());
    Hashtable featureTypeTable = new Hashtable();
    Hashtable featureTypeTags = new Hashtable();
    Hashtable featureTypeAttrs = new Hashtable();
    Hashtable fIdFtNameMap = new Hashtable();
    Hashtable featureTypeTableMap = new Hashtable();
    Hashtable featureTypeAttrMap = new Hashtable();
    Hashtable featureTypeSRS = new Hashtable();
    Hashtable featuretableColumnIndex = new Hashtable();
    Hashtable featuretableMandatoryTags = new Hashtable();

    Hashtable featuretableMandatoryAttrs = new Hashtable();

    Hashtable ftPrimaryKeyType = new Hashtable();

    Hashtable<String, String> axisOrderGeodetic = new Hashtable<String, String>();

    /**
     * Loading WFS SRS information from DB into the SRS memory variable.
     */
    public void loadWFSSrs(Connection conn) throws SQLException {
        String loadSrsSQL = null;
        OraclePreparedStatement loadSrsStmt = null;
        OracleResultSet loadSrsRS = null;
        String customSrsNamePrefixes = null;
        String defaultSRS = null;
        Integer featureTypeId = null;
        try {
            loadSrsSQL = "SELECT * from MDSYS.WFS_Srs$ ";
            loadSrsStmt = (OraclePreparedStatement)conn.prepareStatement(loadSrsSQL);
            logger.finest("CacheManager.loadWFSSrs DB Command :  " + loadSrsSQL);
            loadSrsRS = (OracleResultSet)loadSrsStmt.executeQuery();
            loadSrsRS.getMetaData();

            String ftName = null;
            while (loadSrsRS.next()) {
                Hashtable srsInformation = new Hashtable();
                featureTypeId = loadSrsRS.getInt(1);
                // The id must already be in fIdFtNameMap. A Hashtable rejects a null key, so an
                // unmapped id makes the put at the end of this row throw.
                ftName = (String)fIdFtNameMap.get(new Integer(featureTypeId));
                logger.finest("CacheManager.loadWFSSrs featureTypeId: " +featureTypeId);
                logger.finest("CacheManager.loadWFSSrs ftName: " + ftName);
                srsInformation.put(CacheConstants.FEATURETYPEID, new Integer(featureTypeId));
                // Hashtable values cannot be null, so a null column leaves its key out and readers
                // must handle a missing key.
                if (loadSrsRS.getString(2) != null) {
                    customSrsNamePrefixes = loadSrsRS.getString(2);
                    logger.finest("CacheManager.loadWFSSrs customSrsNamePrefixes: " + customSrsNamePrefixes);
                    srsInformation.put(CacheConstants.CUSTOMSRSNAMEPREFIXES, customSrsNamePrefixes);
                }
                if (loadSrsRS.getString(3) != null) {
                    defaultSRS = loadSrsRS.getString(3);
                    logger.finest("CacheManager.loadWFSSrs defaultSRS: " + defaultSRS);
                    srsInformation.put(CacheConstants.DEFAULTSRS, defaultSRS);
                }
                if (loadSrsRS.getObject(4) != null) {
                    ARRAY otherSRSs = null;
                    try {
                        otherSRSs = JDBCUtil.safeCastARRAY(loadSrsRS, 4);
                    } catch (Exception se) {
                        logger.error("Exception: " + se.getMessage());
                        se.printStackTrace();
                    }
                    otherSRSs.getDescriptor();
                    Datum[] otherSRSArray = null;
                    String otherSRSstr = null;
                    otherSRSArray = otherSRSs.getOracleArray();
                    ArrayList otherSRSList = new ArrayList();
                    for (int i = 0; i < otherSRSArray.length; i++) {
                        // Every element of the array is read as CHAR; any other element type fails
                        // the cast.
                        otherSRSstr = ((CHAR)otherSRSArray[i]).getString();
                        logger.finest("CacheManager.loadWFSSrs OtherSRS: " + otherSRSstr);
                        otherSRSList.add(otherSRSstr);
                    }
                    srsInformation.put(CacheConstants.OTHERSRSS, otherSRSList);
                }
                // Rows are keyed by feature type name, so a later row for the same type replaces
                // an earlier one.
                featureTypeSRS.put(ftName, srsInformation);
            }

        } catch (SQLException se) {
            throw se;
        } finally {
            if (loadSrsRS != null) {
                loadSrsRS.close();
            }
            if (loadSrsStmt!=null) {
                loadSrsStmt.close();
            }
            // This runs even when the query fails, so the statement for this SQL text is always
            // cleared from the pool.
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,loadSrsSQL,true);
        }
    }


    public void populateAxisOrderGeodetic(Connection conn) throws SQLException{
         String geodeticLongLatSRSsDBSQL = null;
         OraclePreparedStatement geodeticLongLatSRSsDBStmt = null;
         OracleResultSet geodeticLongLatSRSsDBRS = null;
         String srid = null;
       try {
       
      // An SRID is kept only if it is geodetic and reverse_axis_order returns 1 for it.
      geodeticLongLatSRSsDBSQL = "select srid from cs_srs where sdo_cs.reverse_axis_order(srid) = 1 and srid in (select srid from mdsys.geodetic_srids)";
       geodeticLongLatSRSsDBStmt = (OraclePreparedStatement)conn.prepareStatement(geodeticLongLatSRSsDBSQL);
       logger.finest("CacheManager.populateAxisOrderGeodetic DB Command :  " + geodeticLongLatSRSsDBSQL);
       geodeticLongLatSRSsDBRS= (OracleResultSet)geodeticLongLatSRSsDBStmt.executeQuery();
       while (geodeticLongLatSRSsDBRS.next()) {
           if (geodeticLongLatSRSsDBRS.getString(1) != null){
                srid = geodeticLongLatSRSsDBRS.getString(1);
                // The value is always "1", so the map acts as a set of SRIDs. Entries are never
                // removed here, and calling this again only re-adds the same keys.
                axisOrderGeodetic.put(srid,Integer.toString(1));              
                }
       }  
       } catch (SQLException se) {
            throw se;
        } finally {
            if (geodeticLongLatSRSsDBRS != null) {
                geodeticLongLatSRSsDBRS.close();
            }
            if (geodeticLongLatSRSsDBStmt!=null) {
                geodeticLongLatSRSsDBStmt.close();
            }
            WFSUtil.clearPreparedCallableStatementsfromWLS(conn,geodeticLongLatSRSsDBSQL,true);
        }
    
    }

   
    /**
     * Removes all cached metadata of the given feature table / feature type.
     */
    public void unloadFeature(String ownerName, String tableName, String namespace) {
        // The writer lock keeps readers from seeing a feature type that is only partly removed.
        // The finally block releases it even if a removal throws.
        writerMDLock();
        try {
            // Table-level caches are keyed "owner.table", while feature type caches use namespace,
            // NS_SEP and table name.
            String tableFullName = ownerName+"."+tableName;
            featuretableColumnIndex.remove(tableFullName);
            featuretableMandatoryAttrs.remove(tableFullName);
            featuretableMandatoryTags.remove(tableFullName);
            String ftNameFull = namespace + CacheConstants.NS_SEP + tableName;
            featureTypeAttrMap.remove(ftNameFull);
            featureTypeAttrs.remove(ftNameFull);
            featureTypeSRS.remove(ftNameFull);
            featureTypeTable.remove(ftNameFull);
            featureTypeTableMap.remove(ftNameFull);
            featureTypeTags.remove(ftNameFull);
            ftPrimaryKeyType.remove(ftNameFull);
            // Collection.remove on the values view drops only one entry. If several ids map to
            // this name, the others stay.
            fIdFtNameMap.values().remove(ftNameFull);
        } finally {
            writerMDUnLock();
        }

    }

}
