package oracle.spatial.network.lod;

/**
 * The class that represents a point on a logical network. The PointOnNet is 
 * either a node, or described by link ID and percentage offset, measured 
 * from the start node of the link.
 */
public class PointOnNet {
    /**
     * This holds either a node ID or a link ID, depending on isNode. getNodeId and getLinkId both
     * return it unchanged.
     */
    private long id;
    private double percentage;
    private boolean isNode;
    private UserData userData;
        
    /**
     * Constructs a "PointOnNet" object. This constructor is used when
     * the point is a node.
     *
     * @param nodeId the ID of a node on a network
     */
    public PointOnNet (long nodeId)
    {
        // percentage keeps its default of 0.0 for nodes.
        this.id = nodeId;
        this.isNode = true;
    }
    
    /**
     * Constructs a "PointOnNet" object. This constructor is used when
     * the point is specified by link ID and offset.
     *
     * @param linkId the link ID
     * @param pctOffset the percentage offset from start node of the link
     */
    public PointOnNet (long linkId, double pctOffset)
    {
        this.id = linkId;
        // pctOffset is stored as given, with no range check.
        this.percentage = pctOffset;
        this.isNode = false;
    }

    /**
     * Constructs a "PointOnNet" object. This constructor is used when
     * the point is a node.
     *
     * @param nodeId the ID of a node on a network
     * @param userData the user data associated with this point on net.
     */
    public PointOnNet (long nodeId, UserData userData)
    {
        this.id = nodeId;
        this.isNode = true;
        this.userData = userData;
    }
    
    /**
     * Constructs a "PointOnNet" object. This constructor is used when
     * the point is specified by link ID and offset.
     *
     * @param linkId the link ID
     * @param pctOffset the percentage offset from start node of the link
     * @param userData the user data associated with this point on net.
     */
    public PointOnNet (long linkId, double pctOffset, UserData userData)
    {
        this.id = linkId;
        this.percentage = pctOffset;
        this.isNode = false;
        this.userData = userData;
    }

    /**
     * Identifies whether the point is a node on a network. 
     *
     * @return true if the point is a node on a network, false if the
     * point is a point on a link. 
     */
    public boolean isNode()
    {
        return this.isNode;
    }  

    /**
     * Identifies whether the point is a point on a link on a network. 
     *
     * @return true if the point is a point on a link, false if the
     * point is a node on a network.
     */
    public boolean isPointOnLink()
    {
        return !this.isNode();
    }  
    

    /**
     * Returns the node ID of this point. The value is meaningful only
     * when the point is a node on a network; otherwise the link ID is
     * returned.
     *
     * @return the node ID when the point is a node on a network.
     */
    public long getNodeId() 
    {
        return this.id;
    }
    
    /**
     * Returns the link ID of this point. The value is meaningful only
     * when the point is a point on a link; otherwise the node ID is
     * returned.
     *
     * @return the link ID when the point is a point on a link.
     */
    public long getLinkId()
    {
        return this.id;
    }  

    /**
     * Returns the percentage offset of this point, measured from the link
     * start node. The value is meaningful only when the point is a point
     * on a link.
     *
     * @return the percentage offset when the point is a point on a link.
     */

    public double getPercentage() 
    {
        return this.percentage;
    }  

    /**
     * Returns the user data associated with the point on net. If a user
     * data was previously associated with the point on net, it will be
     * returned here. Otherwise, null will be returned.
     *
     * @return the user data object associated with the point on net.
     */
    public UserData getUserData() 
    {
        return this.userData;
    }  

    /**
     * Updates the user data associated with the point on net. If a user
     * data was previously associated with the point on net, it will be
     * replaced with the new user data.
     *
     * @param userData the user data object to be associated with this point on net.
     */
    public void setUserData(UserData userData) 
    {
        this.userData = userData;
    }  

    /**
     * Removes the user data associated with the point on net. 
     */
    public void removeUserData() 
    {
        this.userData = null;
    }  

    /** Compares this PointOnNet with obj.
     *  This will compare the base object (point on link or node),
     *  not the userData object associated with the PointOnNet object.
     *
     * @return true if the point on net is equal to the specified object,
     * and false otherwise.
     */
    public boolean equals(Object obj) {
        // userData is ignored. A node and a link point never compare equal, even when they share
        // an ID.
        if (obj == null || !(obj instanceof PointOnNet))
            return false;
        
        PointOnNet pt = (PointOnNet)obj;
        
        if(isNode)
            return pt.isNode && this.id == pt.id;
        else
            return !pt.isNode && this.id == pt.id && this.percentage == pt.percentage;
    }

    /**
     * This uses only id and percentage, so points that are equal always get the same hash. For
     * example, link 10 at 0.25 gives (int)2.5 = 2, and node 2147483648 gives 2147483648 %
     * 2147483647 = 1.
     */
    public int hashCode()
    {
        long result;
        
        if(isNode)
            result = this.id;
        else
            result = (int)(this.id * this.percentage);
        
        return (int)(result % Integer.MAX_VALUE);
    }
    
    /**
     * Returns the string description of this point object.
     *
     * @return the string representation of this point object.
     */
    public String toString()
    {
        // This returns null if building the string throws.
        try
        {
            if (this.isNode())
            {
                return this.getNodeId() + "";
            }
            else
            {
                return this.getLinkId() + "@" + this.getPercentage();
            }
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
