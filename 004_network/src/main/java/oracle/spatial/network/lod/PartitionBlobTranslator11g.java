/*
 * Reads and writes a logical partition as a Java object stream of primitives: a user-data flag,
 * six counts, then one fixed record per node and one per link. There is no header, so the reader
 * trusts that the stream starts with this layout. Writing never stores user data. Reading accepts
 * a true flag but reads each record's user data object only to skip past it. Every node it builds
 * gets link level 1, zero link counts and no user data. The reader and writer must keep the same
 * field order, because fields are read back positionally.
 */
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

import oracle.spatial.util.Logger;

/**
 * The partition blob translator class to save and load the 11g partition.
 * This class doesn't have any other knowledge on how the partition is persisted, 
 * i.e. the table, the partition ID, etc.
 */
class PartitionBlobTranslator11g implements PartitionBlobTranslator
{
    private static final Logger logger = Logger.getLogger(PartitionBlobTranslator.class.getName());
    /**
     * Created eagerly; the private constructor keeps this the only instance handed out by
     * getPartitionBlobTranslator.
     */
    private static PartitionBlobTranslator instance = new PartitionBlobTranslator11g();

    /**
     * Max link level given to every node read, since the node record carries no level field.
     */
    private static int MIN_LINK_LEVEL = 1;
    
    private PartitionBlobTranslator11g(){
    };
    
    /**
     * @return the default partition blob translator.
     */
    public static PartitionBlobTranslator getPartitionBlobTranslator(){
        return instance;
    }
    

    public LogicalPartition blobToPartition(
            String networkName, 
            int partitionId,
            InputStream partitionStream,
            boolean loadUserData) throws LODNetworkException
    {
        ObjectInputStream ois = null;
        try {
            // The ObjectInputStream constructor reads the stream header that ObjectOutputStream
            // writes, so the input must have been produced by an object output stream such as the
            // one in partitionToBlob.
            ois = new ObjectInputStream(partitionStream);
            boolean hasUserData = ois.readBoolean();
            
            int numberOfInternalNodes = ois.readInt();
            int numberOfExternalNodes = ois.readInt();
            int numberOfInternalLinks = ois.readInt();
            int numberOfBoundaryLinks = ois.readInt();
            // The numbers of incoming and outgoing links are not used.
            ois.readInt();
            ois.readInt();

            HashMap userData = null;
            // Records are read for all nodes and links, internal and external alike; for example,
            // 5 internal and 2 external nodes mean 7 node records.
            int numberOfNodes = numberOfInternalNodes + numberOfExternalNodes;
            int numberOfLinks = numberOfInternalLinks + numberOfBoundaryLinks;

            // The partition is pre-sized with the four counts read above.
            LogicalPartition partition = new LogicalPartitionImpl(networkName, partitionId,
                numberOfInternalNodes, numberOfExternalNodes, numberOfInternalLinks, numberOfBoundaryLinks);

            LogicalNetNode node = null;
            for(int i=0; i<numberOfNodes; i++){
                long nodeId = ois.readLong();
                double cost = ois.readDouble();
                boolean active = ois.readBoolean();
                int homePartitionId = ois.readInt();
                // Only ID, cost, active flag and home partition come from the blob; link level,
                // in/out link counts and user data are fixed defaults.
                node = new LogicalNetNodeImpl(nodeId, homePartitionId, cost, active, 
                                             MIN_LINK_LEVEL, 0, 0, null);

                // The stored user data is read but not used.
                if (hasUserData) {
                    // Reading the object is still needed to advance the stream to the next record.
                    userData = (HashMap)ois.readObject();
                }
                
                // All nodes are added before any link so that getNode below can resolve both ends
                // of every link.
                partition.addNode(node, homePartitionId);
            }
            
            LogicalNetLink link = null;
            for(int i=0; i<numberOfLinks; i++){
                long linkId = ois.readLong();
                int linkLevel = ois.readInt();
                long startNodeId = ois.readLong();
                long endNodeId = ois.readLong();
                double cost = ois.readDouble();
                boolean bidirected = ois.readBoolean();
                boolean active = ois.readBoolean();

                // Link ends are stored as node IDs and resolved here against the nodes already
                // added; link user data is always null in this format.
                link = new LogicalNetLinkImpl(linkId, linkLevel,
                    partition.getNode(startNodeId), partition.getNode(endNodeId),
                    cost, bidirected, active, (CategorizedUserData)null);

                if (hasUserData) {
                    userData = (HashMap)ois.readObject();
                }

                partition.addLink(link);
            }

            return partition;
        } catch (Exception e) {
            // Any failure, including a truncated stream or a bad cast, is logged with the
            // partition ID and rethrown wrapped in LODNetworkException.
            logger.error("Translating partition " + partitionId + " from Blob failed.");
            throw new LODNetworkException(e);
        }
    }
    
    public boolean partitionToBlob(
            LogicalPartition partition, 
            OutputStream partitionStream,
            boolean saveUserData) throws LODNetworkException
    {
        ObjectOutputStream oos = null;
        try {
            // Writes the object stream header that blobToPartition expects when it constructs its
            // ObjectInputStream.
            oos = new ObjectOutputStream(partitionStream);
            
            // The 11g format never stores user data.
            boolean hasSavedUserData = false;
            // Because the flag is false, no user data objects follow any record, whatever
            // saveUserData says.
            oos.writeBoolean(hasSavedUserData);
            oos.writeInt(partition.getNumberOfInternalNodes());
            oos.writeInt(partition.getNumberOfExternalNodes());
            oos.writeInt(partition.getNumberOfInternalLinks());
            oos.writeInt(partition.getNumberOfBoundaryLinks());
            // The incoming and outgoing counts are written to keep the six-count header layout,
            // even though the reader discards them.
            oos.writeInt(partition.getNumberOfIncomingLinks());
            oos.writeInt(partition.getNumberOfOutgoingLinks());
            
            LogicalNetNode[] nodes = partition.getNodes();
            // Node records are written in getNodes order; the reader expects as many records as
            // internal plus external nodes.
            for(int i=0; i<nodes.length; i++){
                LogicalNetNode node = nodes[i];
                long nodeId =  node.getId();
                oos.writeLong(nodeId);
                oos.writeDouble(node.getCost());
                oos.writeBoolean(node.isActive());
                // The home partition ID is looked up from the partition by node ID, not taken from
                // the node object.
                oos.writeInt(partition.getNodePartitionId(nodeId));
            }
            
            LogicalNetLink[] links = partition.getLinks();
            for(int i=0; i<links.length; i++){
                LogicalNetLink link = links[i];
                oos.writeLong(link.getId());
                oos.writeInt(link.getLevel());
                LogicalNetNode startNode = link.getStartNode();
                LogicalNetNode endNode = link.getEndNode();
                // Only the end node IDs are stored; the reader turns them back into node objects.
                oos.writeLong(startNode.getId());
                oos.writeLong(endNode.getId());
                oos.writeDouble(link.getCost());
                oos.writeBoolean(link.isBidirected());
                oos.writeBoolean(link.isActive());
            }
            oos.flush();
            
            // Always false, matching the flag written at the start of the stream.
            return hasSavedUserData;
        } catch (Exception e) {
            // The ID falls back to -1 when the partition argument itself is null.
            int partitionId = -1;
            if (partition != null)
                partitionId = partition.getPartitionId();
            
            logger.error("Translating partition " + partitionId + " to Blob failed.");
            throw new LODNetworkException(e);
        }finally{
            // Closing the ObjectOutputStream also closes partitionStream; exceptions from close
            // are swallowed so they cannot mask the result or the original error.
            try {
                if(oos != null )
                    oos.close();
            } catch (Exception e) {}
        }
    } // end of partitionToBlob
}
