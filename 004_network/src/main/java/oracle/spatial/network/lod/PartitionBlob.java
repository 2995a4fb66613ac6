package oracle.spatial.network.lod;

import java.sql.Blob;

/**
 * One row of the partition BLOB table: the serialized partition. The node and
 * link counts of the row are given too; readers need only the BLOB.
 */
public class PartitionBlob
{
  private int partitionId;
  private Blob blob;

  public PartitionBlob(int partitionId, Blob blob, int numberOfInternalNodes,
                       int numberOfExternalNodes, int numberOfInternalLinks,
                       int numberOfExternalLinks, int numberOfIncomingLinks,
                       int numberOfOutgoingLinks, boolean userDataIncluded)
  {
    this.partitionId = partitionId;
    this.blob = blob;
  }

  public int getPartitionId()
  {
    return partitionId;
  }

  /**
   * Returns the BLOB as passed in; reading it is left to the caller.
   */
  public Blob getBlob()
  {
    return blob;
  }
}
