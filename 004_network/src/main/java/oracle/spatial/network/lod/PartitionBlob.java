package oracle.spatial.network.lod;

import java.sql.Blob;

/**
 * One row of the partition BLOB table: the serialized partition and its node
 * and link counts.
 */
public class PartitionBlob
{
  private int partitionId;
  private Blob blob;
  private int numberOfInternalNodes;
  private int numberOfExternalNodes;
  private int numberOfInternalLinks;
  private int numberOfExternalLinks;
  private int numberOfIncomingLinks;
  private int numberOfOutgoingLinks;
  private boolean userDataIncluded;

  public PartitionBlob(int partitionId, Blob blob, int numberOfInternalNodes,
                       int numberOfExternalNodes, int numberOfInternalLinks,
                       int numberOfExternalLinks, int numberOfIncomingLinks,
                       int numberOfOutgoingLinks, boolean userDataIncluded)
  {
    this.partitionId = partitionId;
    this.blob = blob;
    this.numberOfInternalNodes = numberOfInternalNodes;
    this.numberOfExternalNodes = numberOfExternalNodes;
    this.numberOfInternalLinks = numberOfInternalLinks;
    this.numberOfExternalLinks = numberOfExternalLinks;
    this.numberOfIncomingLinks = numberOfIncomingLinks;
    this.numberOfOutgoingLinks = numberOfOutgoingLinks;
    this.userDataIncluded = userDataIncluded;
  }

  public int getPartitionId()
  {
    return partitionId;
  }

  public Blob getBlob()
  {
    return blob;
  }

  public int getNumberOfInternalNodes()
  {
    return numberOfInternalNodes;
  }

  public int getNumberOfExternalNodes()
  {
    return numberOfExternalNodes;
  }

  public int getNumberOfInternalLinks()
  {
    return numberOfInternalLinks;
  }

  public int getNumberOfExternalLinks()
  {
    return numberOfExternalLinks;
  }

  public int getNumberOfIncomingLinks()
  {
    return numberOfIncomingLinks;
  }

  public int getNumberOfOutgoingLinks()
  {
    return numberOfOutgoingLinks;
  }

  public boolean isUserDataIncluded()
  {
    return userDataIncluded;
  }
}
