/*
 * Keeps the router and routing-data version strings in static fields that all callers share. The
 * constructor reads SDO_ROUTER_DATA_VERSION if that table exists and replaces the static data
 * version with its first row. It throws RoutingEngineException for a major version other than 10
 * or 11, or for a table with more than one row. Without that table the built-in default data
 * version stays in effect.
 */
package oracle.spatial.router.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.router.engine.RoutingEngineException;

public class RouterVersion {
    private static String routerVersion = "11.2.0.4.2";
    private static String dataVersion = "10.2.0.4.0";

    public RouterVersion(RouterDataSource rds) {
        Connection conn = null;
        Statement stmt = null;
        Statement ps = null;
        ResultSet rs = null;
        String e = null;
        try {
            conn = rds.getConnection();
            stmt = conn.createStatement();            
            // Checks the catalog first so that a missing version table is not an error.
            rs = stmt.executeQuery("SELECT COUNT(*) FROM TAB where TNAME='SDO_ROUTER_DATA_VERSION'");
            if (rs.next() && rs.getInt(1) > 0) {
                rs = stmt.executeQuery("SELECT data_version FROM SDO_ROUTER_DATA_VERSION");
                if (rs.next()) {
                    dataVersion = rs.getString(1);
                }
                // The major version is the text before the first dot, e.g. "10" from "10.2".
                String majorVersion = dataVersion.substring(0, dataVersion.indexOf("."));
                if (majorVersion.compareTo("11") != 0 &&
                    majorVersion.compareTo("10") != 0) {
                    e = "unsupported data version " + dataVersion;
                }
                if (rs.next() && e == null) {
                    e = "muliple data versions found";
                }                    
            }
            rs.close();
            stmt.close();
            conn.close();
        } catch (Exception exp) {
        }
        // Any SQL or parsing exception above is discarded, so only the two version checks can make
        // construction fail.
        if (e != null) {
            throw new RoutingEngineException ("[REE-0140: Routerserver data version table corrupted: " + e);            
        }
    }
        
    public static String getRouterVersion() { return routerVersion; }
    public static String getRouterDataVersion() { return dataVersion; }
    /**
     * Compares the major part of the current static data version, so the answer reflects the most
     * recent constructor run.
     */
    public boolean is10g() { 
       return dataVersion.substring(0, dataVersion.indexOf(".")).compareTo("10") == 0; 
    }
}
