package oracle.spatial.wfs;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * A wfs:Update operation of a Transaction request: the feature type, the properties to change (Object[] of name and value node; the wfs:Property nodes), the filter and the srsName of the new geometries.
 */
public class UpdateRequest extends FeatureTypeOperation
{
    /**
     * Each entry is an Object[] of name and value node; the list is null until the first
     * addProperty.
     */
    ArrayList properties = null;
    ArrayList propertyNodes = null;
    String srsName = null;

    public void addProperty(Object[] property)
    {
        if (properties == null)
            properties = new ArrayList();
        properties.add(property);
    }

    public ArrayList getProperties() { return this.properties; }

    public void addPropertyNode(Node propertyNode)
    {
        if (propertyNodes == null)
            propertyNodes = new ArrayList();
        propertyNodes.add(propertyNode);
    }

    /**
     * Throws NullPointerException before any addPropertyNode, and IndexOutOfBoundsException past
     * the end.
     */
    public Node getPropertyNode(int i) { return (Node)this.propertyNodes.get(i); }
    public ArrayList getPropertyNodes() { return this.propertyNodes; }
    public void setSRSName(String srsName) { this.srsName = srsName; }
    public String getSRSName() { return this.srsName; }
}
