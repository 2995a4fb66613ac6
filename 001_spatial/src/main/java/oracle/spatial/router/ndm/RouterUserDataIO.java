/*
 * Adds trucking restrictions to links of a partition that is already loaded. The data is read from
 * a per-partition BLOB in a table whose name is given to the constructor. readUserData checks the
 * partition's loaded-category flag, then readTruckingData fetches the BLOB through
 * readTruckingBlob and parses it. For each link, the parser folds repeated restrictions into one
 * TruckingLinkUserData, which is stored in category 1 of that link. The BLOB for partition 0 also
 * carries a data version string, which must match the version recorded in the database.
 */
package oracle.spatial.router.ndm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.spatial.network.lod.CategorizedUserData;
import oracle.spatial.network.lod.CategorizedUserDataImpl;
import oracle.spatial.network.lod.LODUserDataIO;
import oracle.spatial.network.lod.LODUserDataIOSDO;
import oracle.spatial.network.lod.LogicalNetLink;
import oracle.spatial.network.lod.LogicalPartition;
import oracle.spatial.network.lod.UserData;
import oracle.spatial.router.server.RouteServerException;
import oracle.spatial.util.Logger;

public class RouterUserDataIO extends LODUserDataIOSDO implements LODUserDataIO {

  private static final Logger logger = Logger.getLogger(RouterUserDataIO.class.getName());
  /**
   * Starting value for the exception fields. These keep the largest value seen, so any real value
   * above -1 replaces it.
   */
  private static final float NOT_SPECIFIED = -1;
  private static final int NUMBER_USER_DATA  = 10;
  /**
   * Restriction type codes as read from the BLOB. The LEGAL_RESTRICTION type is further split by
   * the subtype codes TRUCK_RESTRICTION through PUBLIC_EXCEPTION, which are matched in a separate
   * inner switch.
   */
  private static final int HEIGHT_RESTRICTION  = 10;
  private static final int LENGTH_RESTRICTION  = 30;
  private static final int PER_AXLE_WEIGHT_RESTRICTION  = 21;
  private static final int WEIGHT_RESTRICTION  = 20;
  private static final int WIDTH_RESTRICTION  = 40;
  private static final int LEGAL_RESTRICTION  = 50;
  private static final int TRUCK_RESTRICTION  = 21;
  private static final int TRAILER_RESTRICTION  = 22;
  private static final int RESIDENT_DELIVERY_EXCEPTION  = 26;
  private static final int RESIDENT_EXCEPTION  = 27;
  private static final int DELIVERY_EXCEPTION  = 28;
  private static final int PUBLIC_EXCEPTION  = 29;
  
  /**
   * The trucking data is stored at category index 1, the second slot of a two-slot
   * CategorizedUserDataImpl when one is created here.
   */
  public static final int MAX_USER_DATA_CATEGORY = 2;
  public static final int USER_DATA_CATEGORY_TRUCKING = 1;

  // These indexes are specific for LinkUserData
  public static final int INDEX_TRUCKING_HEIGHT               = 0;
  public static final int INDEX_TRUCKING_LENGTH               = 1;
  public static final int INDEX_TRUCKING_PER_AXLE_WEIGHT      = 2;
  public static final int INDEX_TRUCKING_WEIGHT               = 3;
  public static final int INDEX_TRUCKING_WIDTH                = 4;
  public static final int INDEX_TRUCKING_TRUCK                = 5;
  public static final int INDEX_TRUCKING_DELIVERY             = 6;
  public static final int INDEX_TRUCKING_PUBLIC               = 7;
  public static final int INDEX_TRUCKING_RESIDENT             = 8;
  public static final int INDEX_TRUCKING_TRAILER              = 9;

  /**
   * Inserted into the query text in readTruckingBlob, while the partition id is bound as a
   * parameter.
   */
  private String truckingBlobTableName = null;
  
  /**
   * conn, used by the readers below, is the connection stored through setConnection.
   */
  public RouterUserDataIO(Connection conn, int categoryId, String truckingBlobTableName) {
    super.setConnection(conn);
    super.setCategoryId(categoryId);
    this.truckingBlobTableName = truckingBlobTableName;
  }
  
  @Override
  public void readUserData(LogicalPartition lp) {

    int categoryId = super.getCategoryId();
    
    // Returning here makes repeated calls for the same partition and category do no work.
    if (lp.isUserDataCategoryLoaded(categoryId)) {
      // user data is already in, so it is no need to load again
      return;
    }

    // Only the trucking category is read. For any other id nothing is loaded and the flag is not
    // set, so later calls run this check again.
    if (categoryId == USER_DATA_CATEGORY_TRUCKING) {
      this.readTruckingData(lp);
      // The category is marked loaded even when no BLOB row exists or parsing fails, because
      // readTruckingData logs errors instead of throwing them.
      lp.addUserDataCategory(USER_DATA_CATEGORY_TRUCKING);
    }

  }

  @Override
  public void writeUserData(LogicalPartition lp) {
    // not implemented : dummy method
  }
  
  
  /**
   * Parses the trucking BLOB for one partition and sets category 1 user data on matching links. A
   * missing BLOB leaves the partition unchanged, and any exception is logged and swallowed. Links
   * handled before a failure keep the data they were given.
   */
  @SuppressWarnings("resource")
  private void readTruckingData(LogicalPartition partition) {

    int partitionId = partition.getPartitionId();
    Blob truckBlob = readTruckingBlob (partitionId);
    if (truckBlob == null) return;
    
    try {
      
      long blobLength = truckBlob.length();
      // The buffer is sized to the whole BLOB, cast to int.
      InputStream is = new BufferedInputStream(truckBlob.getBinaryStream(), (int)blobLength);                      
      DataInputStream dis = new DataInputStream(is);           
      // Only partition 0's BLOB begins with a version string: an int length followed by that many
      // two-byte chars from readChar.
      if (partitionId == 0) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sqlString = "SELECT data_version FROM sdo_router_data_version";
        String dataVersion = "Not Found";
        int len = dis.readInt();
        char[] data = new char[len];
        ps = conn.prepareStatement(sqlString);
        rs = ps.executeQuery();
        // Only the first row of the version table is used. If there is no row, "Not Found" is
        // compared instead, and that makes the check fail.
        if (rs.next()) {
          dataVersion = rs.getString(1);
        }
        for (int i = 0; i < len; i++) {
          data[i] = dis.readChar();
        }
        String blobDataVersion = new String(data);
        // The comparison ignores case, so "v1" and "V1" match.
        if (! dataVersion.equalsIgnoreCase(blobDataVersion)) {
          throw new RouteServerException("[RSE-0401: Data version mismatch, router data version("
                          + dataVersion+")/truck data version(" + blobDataVersion +")]");
        }
      }
      
      // After the optional version prefix come the BLOB's partition id and link count. Both are
      // read before the id check.
      int BLOBpartitionId = dis.readInt();
      int numLinks = dis.readInt();
      if (partitionId != BLOBpartitionId) {
        throw new RouteServerException("[RSE-0402: Partition ID mismatch, requested partition ID("
                        + partitionId+")/BLOB partition ID(" + BLOBpartitionId +")]");
      }
      
      // Each link record is a long edge id, an int restriction count, and then that many (int
      // type, int subtype, float value) triples.
      for (int i = 0; i < numLinks; i++) {

        long edgeId = dis.readLong();
        int numRestrictions = dis.readInt();
        int numValidRestrictions = numRestrictions;
        
        // Limits start at Float.MAX_VALUE and keep the smallest value seen. For example, heights
        // 4.2 and then 3.8 leave height at 3.8.
        float weight = Float.MAX_VALUE;
        float height = Float.MAX_VALUE;
        float width = Float.MAX_VALUE;
        float length = Float.MAX_VALUE;
        float perAxleWeight = Float.MAX_VALUE;
        
        float truck = Float.MAX_VALUE;
        float trailer = Float.MAX_VALUE;
        float resident = NOT_SPECIFIED;
        float delivery = NOT_SPECIFIED;
        float publicRestriction = NOT_SPECIFIED;
        
        for (int j = 0; j < numRestrictions; j++) {
          int type = dis.readInt();
          int subType = dis.readInt();
          float value = dis.readFloat();
          switch (type) {
            case HEIGHT_RESTRICTION: 
              // A value that is not lower still counts as a valid restriction; only unknown types
              // or subtypes reduce numValidRestrictions.
              if (value < height) {
                height = value;
              }
              break;
            case LENGTH_RESTRICTION: 
              if (value < length) {
                length = value;
              }
              break;
            case PER_AXLE_WEIGHT_RESTRICTION: 
              if (value < perAxleWeight) {
                perAxleWeight = value;
              }
              break;
              
            case WEIGHT_RESTRICTION: 
              if (value < weight) {
                weight = value;
              }
              break;
              
            case WIDTH_RESTRICTION: 
              if (value < width) {
                width = value;
              }
              break;
              
            // Legal restrictions are split by subtype. Each accepted value also overwrites truck,
            // so truck ends up holding the last accepted legal value, not a minimum.
            case LEGAL_RESTRICTION: 
              switch (subType) {
                case TRUCK_RESTRICTION:
                  if (value < truck) {
                    truck = value;
                  }
                  break;
                // A lower trailer limit updates both trailer and truck.
                case TRAILER_RESTRICTION:
                  if (value < trailer) {
                    trailer = value;
                    truck = value;
                  }
                  break;
                // Raises delivery and resident together when the value exceeds either one. For
                // example, with delivery at 5 and resident at -1, a value of 3 sets both to 3,
                // which lowers delivery.
                case RESIDENT_DELIVERY_EXCEPTION:
                  if ((value > delivery) || (value > resident)) {
                    delivery = value;
                    resident = value;
                    truck = value;
                  }
                  break;
                case RESIDENT_EXCEPTION:
                  // Exception subtypes keep the largest value, the opposite of the limits above.
                  if (value > resident) {
                    resident = value;
                    truck = value;
                  }
                  break;
                case DELIVERY_EXCEPTION:
                  if (value > delivery) {
                    delivery = value;
                    truck = value;
                  }
                  break;
                case PUBLIC_EXCEPTION:
                  if (value > publicRestriction) {
                    publicRestriction = value;
                    truck = value;
                  }
                  break;
                // An unknown subtype under LEGAL_RESTRICTION is counted as invalid, the same as an
                // unknown type.
                default:
                  numValidRestrictions--;
                  break;
              }
              break;
            default:
              numValidRestrictions--;
              break;
          }
        }
        
        // A link whose restrictions were all of unknown types gets no trucking data. Edge ids not
        // found in the partition are skipped without error.
        if (numValidRestrictions > 0) {
          TruckingLinkUserData truckingLinkUserData = new TruckingLinkUserData(delivery, height, length, perAxleWeight, publicRestriction, resident, trailer, truck, weight, width);
          LogicalNetLink edge = partition.getLink(edgeId);
          if (edge != null) {
            CategorizedUserData cud = edge.getCategorizedUserData();
            if (cud == null) {
              // Builds a two-slot array with the default category empty, so the trucking data
              // lands at index 1.
              UserData[] updatedUserData = new UserData[]{null, truckingLinkUserData};
              edge.setCategorizedUserData(new CategorizedUserDataImpl(updatedUserData));
            } else {
              cud.setUserData(USER_DATA_CATEGORY_TRUCKING, truckingLinkUserData);
            }
          }
        }
      }
      
    } catch (Exception ex) {
      logger.error(ex);
    }
    
  }
  
  /**
   * Returns the TRUCKING_DATA BLOB of the first row for the partition. It returns null if no row
   * matches or the query fails, and the error is only logged.
   */
  private Blob readTruckingBlob(int partitionId) {
    Blob truckBlob = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String query;
    try {
      query = "SELECT TRUCKING_DATA FROM " + truckingBlobTableName + " WHERE PARTITION_ID = ?";
      ps = conn.prepareStatement(query);
      ps.setInt(1, partitionId);
      rs = ps.executeQuery();
      if (rs.next()) {
        truckBlob = rs.getBlob(1);
      }
    } catch(Exception ex) {
      logger.error(ex);
    } finally {
      // Closing in finally releases the result set and statement on every path, including after an
      // exception.
      closeResultSet(rs);
      closeStatement(ps);
    }
    return truckBlob;
  }
  
  /**
   * Accepts null and ignores any exception from close, so it can be called in finally blocks.
   */
  protected static void closeStatement(Statement st) {
    if (st != null) try {st.close();} catch(Exception e) {};
  }

  protected static void closeResultSet(ResultSet rs) {
    if (rs != null) try {rs.close();} catch(Exception e) {};
  }

  /**
   * Holds the ten folded trucking values for one link, read and written by the INDEX_TRUCKING_*
   * positions. get returns a boxed Float, and set expects a Float, so any other value type fails
   * the cast.
   */
  private static class TruckingLinkUserData implements UserData {

    private float delivery;
    private float height;
    private float length;
    private float perAxleWeight;
    private float publicTruck;
    private float resident;
    private float trailer;
    private float truck;
    private float weight;
    private float width;

    private TruckingLinkUserData(float delivery, float height, float length, float perAxleWeight, float publicTruck, float resident, float trailer, float truck, float weight, float width) {
      this.delivery = delivery;
      this.height = height;
      this.length = length;
      this.perAxleWeight = perAxleWeight;
      this.publicTruck = publicTruck;
      this.resident = resident;
      this.trailer = trailer;
      this.truck = truck;
      this.weight = weight;
      this.width = width;
    }


    @Override
    public Object get(int attributeId) {
      // Indexes outside 0 to 9 return null.
      switch (attributeId) {
      case INDEX_TRUCKING_HEIGHT: {return height;}
      case INDEX_TRUCKING_LENGTH: {return length;}
      case INDEX_TRUCKING_PER_AXLE_WEIGHT: {return perAxleWeight;}
      case INDEX_TRUCKING_WEIGHT: {return weight;}
      case INDEX_TRUCKING_WIDTH: {return width;}
      case INDEX_TRUCKING_TRUCK: {return truck;}
      case INDEX_TRUCKING_DELIVERY: {return delivery;}
      case INDEX_TRUCKING_PUBLIC: {return publicTruck;}
      case INDEX_TRUCKING_RESIDENT: {return resident;}
      case INDEX_TRUCKING_TRAILER: {return trailer;}
      default: 
        break;
      }
      return null;
    }

    @Override
    public void set(int attributeId, Object value) {
      // Indexes outside 0 to 9 are ignored.
      switch (attributeId) {
      case INDEX_TRUCKING_HEIGHT: {height = (Float)value;break;}
      case INDEX_TRUCKING_LENGTH: {length = (Float)value;break;}
      case INDEX_TRUCKING_PER_AXLE_WEIGHT: {perAxleWeight = (Float)value;break;}
      case INDEX_TRUCKING_WEIGHT: {weight = (Float)value;break;}
      case INDEX_TRUCKING_WIDTH: {width = (Float)value;break;}
      case INDEX_TRUCKING_TRUCK: {truck = (Float)value;break;}
      case INDEX_TRUCKING_DELIVERY: {delivery = (Float)value;break;}
      case INDEX_TRUCKING_PUBLIC: {publicTruck = (Float)value;break;}
      case INDEX_TRUCKING_RESIDENT: {resident = (Float)value;break;}
      case INDEX_TRUCKING_TRAILER: {trailer = (Float)value;break;}
      default: 
        break;
      }
    }

    @Override
    public int getNumberOfUserData() {
      return NUMBER_USER_DATA;
    }

    @Override
    public Object clone() {
      // All fields are primitive floats, so the copy shares no state with the original.
      TruckingLinkUserData copy = new TruckingLinkUserData(delivery, height, length, perAxleWeight, publicTruck, resident, trailer, truck, weight, width);
      return copy;

    }

  }
}
