package oracle.spatial.wfs;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
This document defines an XML element of type InsertRequest.
*/

public class InsertRequest
{
    String handle;
    /**
     * This is 0 until setInsertContentType is called.
     */
    int insertContentType;
    ArrayList content;
    String srsName;
    
    /**
     * Set the handle.
     * This is used to carry application-generated identifiers.
     */
    public void setHandle(String handle) {
        this.handle = handle;
    }
    
    /**
     * Get the handle.
     * This is used to carry application-generated identifiers.
     */
    public String getHandle() {
        return this.handle;
    }
    
    /**
     * Set the insert content type.
     */
    public void setInsertContentType(int insertContentType) {
        this.insertContentType = insertContentType;
    }
    
    /**
     * Get the insert content type.
     */    
    public int getInsertContentType() {
        return this.insertContentType;
    }

    /**
     * Add a content node to the request.
     * The content is another XML document.
     * (Ordinarily this is a GML Feature or a collection of GML Features.)
     * 
     */
    public void addContent(Node content) {
        // The list is created on the first add, so getContent() returns null until content
        // arrives.
        if (this.content == null) {
            this.content = new ArrayList();
        }
        this.content.add(content);
    }

    /**
     * Get a content node at a given index.
     */
    public Node getContent(int index) {
        // This returns null while nothing has been added; otherwise an out-of-range index throws
        // IndexOutOfBoundsException rather than returning null.
        if (content == null) return null;
        return (Node)content.get(index);
    }
    
    
    /**
     * Get an arrayList of all the content nodes.
     */
    public ArrayList getContent() {
        return this.content;
    }
    
    /**
     * Set the srsName that is allowed for the inserted data.
     */
    public void setSRSName(String srsName) {
        this.srsName = srsName;
    }

    /**
     * Get the srsName that is allowed for the inserted data.     
     */
    public String getSRSName() {
        return this.srsName;
    }
   
}
