package oracle.spatial.network.util;

import java.sql.Connection;

/** 
 *  This is the interface for Network Data Model format transformation.
 *  FormatTransformerMetis transforms from the schema required by
 *  Oracle Spatial Network Data Model to METIS file format.
 *
 *  You can also implement your own FormatTransformer class based on
 *  your input data schema. 
 */

interface FormatTransformer {

  /**
   *  Converts from the third-party format to Oracle Spatial Network
   *  Data Model.
   *  @param conn The database connection.
   *  @param netName The name of the network.
   *  @param srcFileName The name of the input metis file.
   *       Some implements of this interface may use it as database table
   *       name depending on the format.  
   *  @param mapFileName The filename of output node to sequence mapping.
   *       Some implements of this interface may use it as table name depending
   *       on the format.
   *  @return True if this method is successful. Or if there is a 
   *       non-fatal error, it may return such as false, which should be 
   *       handled by caller.
   */
  public boolean toNDM(Connection conn, 
                       String netName, 
                       String srcFileName, 
                       String mapFileName) 
    throws java.sql.SQLException;

  /**
   *  Converts from Oracle Spatial Network Data Model to the third-
   *  party format. 
   *  @param conn The database connection.
   *  @param netName The name of the network.
   *  @param destFileName The name of the output Metis file.
   *  @param mapFileName The filename of output node to sequence mapping.
   *       Some implements of this interface may use it as table name depending
   *       on the format.
   *  @return True if this method is successful. Or if there is a 
   *       non-fatal error, it may return such as false, which should be 
   *       handled by caller.
   */
  public boolean fromNDM(Connection conn, 
                         String netName,
                         String destFileName, 
                         String mapFileName)
    throws java.sql.SQLException, java.io.FileNotFoundException,
           java.io.IOException;

}
