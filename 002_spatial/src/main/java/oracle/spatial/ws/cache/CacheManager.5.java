package oracle.spatial.ws.cache;

import java.sql.Connection;
import java.sql.SQLException;
import oracle.xml.parser.v2.XSLException;

public class CacheManager {

  /**
   * Loads WFS metadata for the given id, passing true as the flag of the
   * three-argument overload.
   */
  public void loadWFSMetaData(Connection connection, int wfsId) throws SQLException, XSLException {
    // Any SQLException or XSLException from the overload reaches the caller unchanged.
    loadWFSMetaData(connection, wfsId, true);
  }

}
