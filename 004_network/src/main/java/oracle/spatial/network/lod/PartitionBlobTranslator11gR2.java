/*
 * Serialises a logical partition to and from an object stream that begins with a marker and this
 * translator's name. Reading verifies that header before parsing the counts, node records and link
 * records. When the user-data flag is set, each record is followed by one object. Only user data
 * category 0 is carried: the writer saves it when the partition has that category loaded and the
 * caller asks for it. The reader attaches it only when the caller asks for it and the blob holds
 * it. Any failure is logged and surfaces as LODNetworkException.
 */
package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import oracle.spatial.util.Logger;

/**
 * The partition blob translator class to save and load the partition.
 * This class doesn't have any other knowledge on how the partition is persisted, 
 * i.e. the table, the partition ID, etc.
 * The network partition blob structure format is shown below:
 *  (char *) 'TRANSLATOR'
 *  (int) translator_name_len
 *  (char *) translator_name
 *  (boolean) has_user_data
 *  (int) number_of_internal_nodes
 *  (int) number_of_external_nodes
 *  (int) number_of_internal_links
 *  (int) number_of_boundary_links
 *  (int) number_of_incoming_links
 *  (int) number_of_outgoing_links
 *  for (int i=0; i<numberOfNodes; i++)
 *  {
 *      (long) node_id
 *      (double) base_cost
 *      (boolean) is_active
 *      (int) home_partition_id
 *      (int) max_link_level
 *      (int) number_of_in_links
 *      (int) number_of_out_links
 *      (user_data) object, only if has_user_data
 *  }
 *  for (int i=0; i<numberOfLinks; i++)
 *  {
 *      (long) link_id
 *      (int) link_level
 *      (long) start_node_id
 *      (long) end_node_id
 *      (double) base_cost
 *      (boolean) is_bidirected
 *      (boolean) is_active
 *      (user_data) object, only if has_user_data
 *  }
 */
class PartitionBlobTranslator11gR2 implements PartitionBlobTranslator 
{
    private static final Logger logger = Logger.getLogger(PartitionBlobTranslator11gR2.class.getName());
    /**
     * Created eagerly; the private constructor keeps this the only instance returned by
     * getPartitionBlobTranslator.
     */
    private static PartitionBlobTranslator instance = new PartitionBlobTranslator11gR2();
    /**
     * Written into every blob and compared on read, so changing this text makes blobs already
     * written by this class unreadable.
     */
    private static final String TRANSLATOR_NAME = "PartitionBlobTranslator11gR2";
    /**
     * Its length fixes how many characters are read before the name length field.
     */
    private static final String TRANSLATOR = "TRANSLATOR";
    /**
     * The only user data category this class reads or writes.
     */
    private static final int DEFAULT_USER_DATA_CATEGORY = 0;
    
    private PartitionBlobTranslator11gR2(){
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
            ois = new ObjectInputStream(partitionStream);
            // Reads exactly as many characters as the marker has; a blob that does not start with
            // the marker fails here or on a short read.
            char[] translator = new char[TRANSLATOR.length()];
            for (int i = 0; i < translator.length; i++)
            {
                translator[i] = ois.readChar();
            }
            String trans = new String(translator);
            if (!trans.equalsIgnoreCase(TRANSLATOR))
            {
                // Thrown inside the try, so the catch below wraps it in a second
                // LODNetworkException.
                throw new LODNetworkException("Translator version info not found in BLOB.");                
            }
            // The name is length-prefixed; a zero or negative length reads no characters and the
            // name check then fails.
            int translatorNameSize = ois.readInt();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < translatorNameSize; i++)
            {
                sb.append(ois.readChar());
            }
            String transColl = sb.toString();
            // The comparison ignores case, as does the marker check.
            if (PartitionBlobTranslator11gR2.TRANSLATOR_NAME.equalsIgnoreCase(transColl))
            {
                boolean hasUserData = ois.readBoolean();

                int numberOfInternalNodes = ois.readInt();
                int numberOfExternalNodes = ois.readInt();
                int numberOfInternalLinks = ois.readInt();
                int numberOfBoundaryLinks = ois.readInt();
                // The numbers of incoming and outgoing links are not used.
                ois.readInt();
                ois.readInt();

                int numberOfNodes = numberOfInternalNodes + numberOfExternalNodes;
                int numberOfLinks = numberOfInternalLinks + numberOfBoundaryLinks;

                LogicalPartition partition = LODNetworkFactory.createLogicalPartition(networkName,
                        partitionId, numberOfInternalNodes, numberOfExternalNodes, 
                        numberOfInternalLinks, numberOfBoundaryLinks);

                // Nodes:
                LogicalNetNode node = null;
                CategorizedUserDataImpl categorizedUserDataImpl = null;
                UserData obj = null;
                // User data is attached only when the caller requests it and the blob contains it;
                // the objects are still read whenever the blob has them, to keep the stream
                // aligned.
                boolean loadedUserData = loadUserData && hasUserData;
                
                for (int i=0; i<numberOfNodes; i++)
                {
                    long nodeId = ois.readLong();
                    double cost = ois.readDouble();
                    boolean active = ois.readBoolean();
                    int homePartitionId = ois.readInt();
                    int maxLinkLevel = ois.readInt();
                    int inLinks = ois.readInt();
                    int outLinks = ois.readInt();

                    if (hasUserData)
                    {
                        // The cast fails if the stored object is not UserData, and the error is
                        // wrapped by the catch below.
                        obj = (UserData)ois.readObject();
                    }
                    else
                    {
                        obj = null;
                    }

                    if (loadedUserData)
                    {
                        // A stored object becomes a one-element CategorizedUserDataImpl, which
                        // places it at category 0; a stored null leaves the node without user
                        // data.
                        if (obj != null)
                        {
                            UserData[] objs = new UserData[1];
                            objs[0] = obj;
                            categorizedUserDataImpl = new CategorizedUserDataImpl(objs);
                        }
                        else
                        {
                            categorizedUserDataImpl = null;
                        }
                    }
                    else
                    {
                        categorizedUserDataImpl = null;
                    }
                    // Max link level and in/out link counts from the record go straight into the
                    // node.
                    node = new LogicalNetNodeImpl(nodeId, homePartitionId, cost,
                            active, maxLinkLevel, inLinks, outLinks, categorizedUserDataImpl);

                    // All nodes are added before any link so that getNode can resolve link ends.
                    partition.addNode(node, homePartitionId);
                }

                // Links:
                LogicalNetLink link = null;

                for (int i=0; i<numberOfLinks; i++)
                {
                    long linkId = ois.readLong();
                    int linkLevel = ois.readInt();
                    long startNodeId = ois.readLong();
                    long endNodeId = ois.readLong();
                    double cost = ois.readDouble();
                    boolean bidirected = ois.readBoolean();
                    boolean active = ois.readBoolean();
                    
                    if (hasUserData)
                    {
                        obj = (UserData)ois.readObject();
                    }
                    else
                    {
                        obj = null;
                    }

                    // Same rule as for nodes: the object is wrapped alone at category 0 only when
                    // user data is being loaded and is non-null.
                    if (loadedUserData)
                    {
                        if (obj != null)
                        {
                            UserData[] objs = new UserData[1];
                            objs[0] = obj;
                            categorizedUserDataImpl = new CategorizedUserDataImpl(objs);
                        }
                        else
                        {
                            categorizedUserDataImpl = null;
                        }
                    }
                    else
                    {
                        categorizedUserDataImpl = null;
                    }

                    // End nodes are resolved by ID against the nodes added above.
                    link = new LogicalNetLinkImpl(linkId, linkLevel,
                        partition.getNode(startNodeId), partition.getNode(endNodeId),
                        cost, bidirected, active, 
                        categorizedUserDataImpl);

                    partition.addLink(link);
                }
                if (loadedUserData)
                {
                    // Category 0 is marked loaded only when user data was attached, which is what
                    // lets partitionToBlob save it again.
                    partition.addUserDataCategory(DEFAULT_USER_DATA_CATEGORY);
                }
                return partition;
            }
            else
            {
                // Raised when the header names another translator; the catch below wraps it again.
                throw new LODNetworkException(
                        "Translator mismatch: BLOB was created by a different " +
                        "translator, " + transColl);
            }
        } catch (Exception e) {
            logger.error("Translating partition " + partitionId + " from Blob failed.");
            logger.error(e);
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
            oos = new ObjectOutputStream(partitionStream);
            
            // Header written character by character in the order blobToPartition reads it: marker,
            // name length, then name.
            char[] translator = TRANSLATOR.toCharArray();
            for (int i = 0; i < translator.length; i++)
            {
                oos.writeChar(translator[i]);
            }
            int translatorNameSize = TRANSLATOR_NAME.length();
            oos.writeInt(translatorNameSize);
            char[] translatorName = TRANSLATOR_NAME.toCharArray();
            for (int i = 0; i < translatorNameSize; i++)
            {
                oos.writeChar(translatorName[i]);
            }

            boolean hasSavedUserData = false;
            // Both operands are evaluated, since this uses non-short-circuit &; the result is true
            // only if category 0 is loaded and the caller asked to save. For example, a loaded
            // category with saveUserData false writes no user data objects.
            hasSavedUserData = partition.isUserDataCategoryLoaded(DEFAULT_USER_DATA_CATEGORY) &
                               saveUserData;
            oos.writeBoolean(hasSavedUserData);
            oos.writeInt(partition.getNumberOfInternalNodes());
            oos.writeInt(partition.getNumberOfExternalNodes());
            oos.writeInt(partition.getNumberOfInternalLinks());
            oos.writeInt(partition.getNumberOfBoundaryLinks());
            // Written to keep the six-count layout; the reader skips these two values.
            oos.writeInt(partition.getNumberOfIncomingLinks());
            oos.writeInt(partition.getNumberOfOutgoingLinks());
            
            LogicalNetNode[] nodes = partition.getNodes();
            CategorizedUserData userData = null;
            UserData obj = null;
            
            for(int i=0; i<nodes.length; i++)
            {
                LogicalNetNode node = nodes[i];
                long nodeId =  node.getId();
                oos.writeLong(nodeId);
                oos.writeDouble(node.getCost());
                oos.writeBoolean(node.isActive());
                // The home partition ID comes from the partition's own mapping for this node ID.
                oos.writeInt(partition.getNodePartitionId(nodeId));
                oos.writeInt(node.getMaxLinkLevel());
                oos.writeInt(node.getNumberOfInLinks());
                oos.writeInt(node.getNumberOfOutLinks());

                // One object, possibly null, follows every node record while the flag is set,
                // because the reader reads exactly one object per record.
                if (hasSavedUserData)
                {
                    userData = node.getCategorizedUserData();
                    if (userData != null)
                    {
                        // Only the category 0 entry is saved; other categories are dropped.
                        obj = userData.getUserData(DEFAULT_USER_DATA_CATEGORY);
                    }
                    else
                    {
                        obj = null;
                    }
                    oos.writeObject(obj);
                }
            }
            
            LogicalNetLink[] links = partition.getLinks();
            LogicalNetNode startNode, endNode;

            for(int i=0; i<links.length; i++)
            {
                LogicalNetLink link = links[i];
                oos.writeLong(link.getId());
                oos.writeInt(link.getLevel());
                startNode = link.getStartNode();
                endNode = link.getEndNode();

                oos.writeLong(startNode.getId());
                oos.writeLong(endNode.getId());
                oos.writeDouble(link.getCost());
                oos.writeBoolean(link.isBidirected());
                oos.writeBoolean(link.isActive());

                // Link records follow the same one-object-per-record rule as nodes.
                if (hasSavedUserData)
                {
                    userData = link.getCategorizedUserData();
                    if (userData != null)
                    {
                        obj = userData.getUserData(DEFAULT_USER_DATA_CATEGORY);
                    }
                    else
                    {
                        obj = null;
                    }
                    oos.writeObject(obj);
                }
            }
            // Flushes the buffered object data before the stream is closed in the finally block.
            oos.flush();
            
            // Tells the caller whether user data objects were actually written.
            return hasSavedUserData;
        } catch (Exception e) {
            int partitionId = -1;
            // The ID falls back to -1 when the partition argument itself is null.
            if (partition != null)
                partitionId = partition.getPartitionId();
            
            logger.error("Translating partition " + partitionId + " to Blob failed.");
            logger.error(e);
            throw new LODNetworkException(e);
        }finally{
            // Closing also closes partitionStream; errors from close are ignored.
            try {
                if(oos != null )
                    oos.close();
            } catch (Exception e) {}
        }
    } // end of partitionToBlob
}
