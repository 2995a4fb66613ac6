package oracle.spatial.network.lod;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interface to translate a partition to and from Blob objects.
 * The classes that implement this interface should have a static
 * getPartitionBlobTranslator() method to return the default partition
 * blob translator.
 */
public interface PartitionBlobTranslator {
    /**
     Translates the content of a physical partition Blob into a logical partition.
     @param networkName The name of the network to which the partition belongs.
     @param partitionId The ID of the partition that is being converted from a Blob.
     @param dbPartition The Blob that represents the partition content. 
     @param loadUserData true if the user data should be loaded, or false otherwise.
     @exception LODNetworkException Thrown if any error occurred during the conversion.
     */
    public LogicalPartition blobToPartition(String networkName, int partitionId, 
                                   InputStream dbPartition, boolean loadUserData) 
                                    throws LODNetworkException;
    /**
     Translates the content of this logical partition into a physical partition Blob.
     @param partition The logical partition to convert to a Blob.
     @param dbPartition The Blob output stream that would hold the binary of the partition.
     @param saveUserData true if the user data should be saved, or false otherwise.
     @return <code>true</code> if the user data was saved, <code>false</code> otherwise.
     @exception LODNetworkException Thrown if any error occurred during the conversion.
     */
    public boolean partitionToBlob(LogicalPartition partition, OutputStream dbPartition, 
                                   boolean saveUserData) throws LODNetworkException;
}
