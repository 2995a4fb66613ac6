package oracle.spatial.ws.cache;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.XSLException;

public class CacheManager {
    static Logger logger = Logger.getLogger(CacheManager.class.getName());

    /**
     * Builds a filter of the form "featureTypeId = ? OR featureTypeId = ? ..."
     * with one placeholder per feature type id.
     */
    String getFidWhereClause(int[] fids) {
        StringBuffer fidWhereClause = new StringBuffer("");
        boolean appendWhere = true;
        // An empty array yields an empty string, not a clause that matches nothing.
        for (int i = 0; i < fids.length; i++) {
            if (appendWhere) {
                // Only the first term omits OR, so {3,7} gives two OR-joined terms.
                fidWhereClause.append(" featureTypeId = ? ");
                appendWhere = false;
            } else {
                fidWhereClause.append(" OR featureTypeId = ? ");
            }
        }
        return fidWhereClause.toString();
    }

    /**
     * Binds the feature type ids to the placeholders made by getFidWhereClause.
     */
    void bindFidParams(OraclePreparedStatement stmt, int[] fids) throws SQLException {
        for (int i = 0; i < fids.length; i++) {
            // JDBC indexes are 1-based, so fids[i] goes to placeholder i+1. This only matches
            // getFidWhereClause if its placeholders come first in the statement.
            stmt.setInt(i+1, fids[i]);
            logger.finest("Parameter "+(i+1)+" : "+fids[i]);
        }
    }

    /**
     * Loads the WFS metadata for the given feature type ids, passing true as the flag.
     */
    public void loadWFSMetaData(Connection conn, int[] fids) throws SQLException, XSLException, IOException {
        loadWFSMetaData(conn, fids, true);
    }

}
