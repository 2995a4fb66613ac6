package oracle.spatial.network.lod;

import java.sql.Connection;

import oracle.spatial.network.NetworkMetadata;

/**
 * Reads the user data of one category for nodes, links, paths and
 * partitions.
 */
public interface LODUserDataIO
{
  /**
   * Returns the user data category this IO reads.
   */
  int getCategoryId();

  /**
   * The connection and metadata are set on the IO, not passed per call, so they hold for every
   * read and write until set again.
   */
  void setConnection(Connection conn);

  void setNetworkMetadata(NetworkMetadata metadata);

  /**
   * Reads the user data of the given elements of one kind (NODE, LINK, PATH
   * or SUBPATH); the result is parallel to the ID array.
   */
  UserData[] readUserData(String userDataTableName, long[] ids);

  /**
   * Reads this category's user data into the nodes and links of a partition.
   */
  void readUserData(LogicalPartition partition);

  /**
   * Writes this category's user data of the nodes and links of a partition.
   */
  void writeUserData(LogicalPartition partition);
}
