package oracle.spatial.ws.cache;

import java.util.ArrayList;
import oracle.spatial.wfs.WFSException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Helper methods that find and classify OGC filter operator nodes (logical, spatial, comparison
 * and feature id) among the child nodes of a given XML node.
 */
public class CacheManager {

  /**
   * Returns the first child, in document order, for which isNotWSNode holds.
   */
  Node getFirstNonWSChildNode(Node node) {
    NodeList youngers = node.getChildNodes();
    for (int i = 0; i < youngers.getLength(); i++) {
      Node child = youngers.item(i);
      if (isNotWSNode(child))
        return child;
    }
    // Null when the node has no children or none of them passes isNotWSNode.
    return null;
  }

  Node getSecondNonWSChildNode(Node node) {
    // hit starts at 1 and drops to 0 at the first non-WS child, so the next non-WS child is the
    // one returned.
    int hit = 1;
    NodeList youngers = node.getChildNodes();
    for (int i = 0; i < youngers.getLength(); i++) {
      Node child = youngers.item(i);
      if (isNotWSNode(child)) {
        if (hit == 0)
          return child;
        hit = 0;
      }
    }
    // Null when the node has fewer than two non-WS children.
    return null;
  }

  /**
   * With check set, tests the node itself and returns it or null. Otherwise looks among the first
   * two non-WS children for ogc:And, Or or Not, returning the first match or null.
   */
  Node getLogicOpNode(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    int hit = 0;
    // In this mode the children are not consulted at all.
    if (check) {
      Node q = node;
      // Matching uses the namespace URI and local name, never the prefix, so any prefix bound to
      // OGC_URL matches. getNamespaceURI() is dereferenced directly, so every tested node must
      // carry a namespace URI.
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.AND_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.OR_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.NOT_TAG)))
        return q;
      else
        return null;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.AND_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.OR_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.NOT_TAG)))
          return child;
      }
      // The match test above runs before this bound, so either the first or the second non-WS
      // child can still be returned. The scan stops with null before a third is examined. Example:
      // children [PropertyIsEqualTo, Or] return the Or node.
      if (hit > 1)
        return null;
    }
    return null;
  }

  /**
   * With check set, tests the node itself against the eleven spatial operator names and returns it
   * or null. Otherwise returns the first matching child among the first two non-WS children.
   */
  Node getSpatialOpNode(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    int hit = 0;
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.BBOX_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.BEYOND_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.CONTAINS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.CROSSES_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.DWITHIN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.DISJOINT_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.EQUALS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.INTERSECTS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.OVERLAPS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.TOUCHES_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.WITHIN_TAG)))
        return q;
      else
        return null;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.BBOX_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.BEYOND_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.CONTAINS_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.CROSSES_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.DWITHIN_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.DISJOINT_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.EQUALS_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.INTERSECTS_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.OVERLAPS_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.TOUCHES_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.WITHIN_TAG)))
          return child;
      }
      // Same bound as in getLogicOpNode: a matching second non-WS child is still returned, and a
      // third is never examined.
      if (hit > 1)
        return null;
    }
    // Null for a node with no non-WS children or no match among the first two.
    return null;
  }

  /**
   * With check set, tests the node itself against the nine comparison operator names and returns
   * it or null. Otherwise returns the first matching child among the first two non-WS children.
   */
  Node getComparisonOpNode(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    int hit = 0;
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISBETWEEN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISEQUALTO_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLIKE_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISNULL_TAG)))
        return q;
      else
        return null;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISBETWEEN_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISEQUALTO_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLIKE_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISNULL_TAG)))
          return child;
      }
      // Same bound as in getLogicOpNode: a matching second non-WS child is still returned, and a
      // third is never examined.
      if (hit > 1)
        return null;
    }
    // Null for a node with no non-WS children or no match among the first two.
    return null;
  }

  /**
   * Returns false at the first non-WS child that is neither FeatureId nor GmlObjectId. A list
   * mixing both kinds throws WFS-1056.
   */
  boolean isFeatureIdList(Node node, ArrayList ogcPrefixList) throws WFSException {
    boolean isGmlId = false;
    boolean isFtId = false;
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        if (((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.FEATUREID_TAG)) 
            || ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.GMLOBJECTID_TAG))) {
          // Both flags stay set once seen, so the mix is caught whatever order the two kinds
          // appear in.
          if ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.GMLOBJECTID_TAG))
            isGmlId = true;
          if ((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.FEATUREID_TAG))
            isFtId = true;
          // Throws as soon as both Id kinds have been seen. A non-Id element later in the list is
          // never reached, so the exception wins over returning false.
          if (isGmlId == true && isFtId == true)
            throw new WFSException("WFS-1056", null, "All of the <_Id> elements in a <Filter> must be either " +
                "GmlObjectIds or FeatureIds", null);
        } else
          return false;
      }
    }
    // Also true when the node has no non-WS children at all.
    return true;
  }

  /**
   * With check set, only the node's own name is tested and its children are ignored. Otherwise the
   * node must have at most one non-WS child, and that child must be ogc:And, Or or Not.
   */
  boolean islogicalOps(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    int hit = 0;
    NodeList children = node.getChildNodes();
    // The node itself must carry a namespace URI here, since it is dereferenced directly.
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.AND_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL)
            && (q.getLocalName()).equals(CacheConstants.OR_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.NOT_TAG)))
        return true;
      else
        return false;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (!((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.AND_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.OR_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.NOT_TAG)))
          return false;
      }
      // A second non-WS child makes the result false even when it is a logical operator. So true
      // means zero or exactly one qualifying child.
      if (hit > 1)
        return false;
    }
    // Reached with true when the node has no non-WS children.
    return true;
  }

  /**
   * With check set, only the node's own name is tested. Otherwise the node must have at most one
   * non-WS child, and it must be one of the nine comparison operators.
   */
  boolean isComparisonOps(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    int hit = 0;
    NodeList children = node.getChildNodes();
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISBETWEEN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISEQUALTO_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISLIKE_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISNOTEQUAL_TAG))
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.PROPERTYISNULL_TAG)))
        return true;
      else
        return false;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (!((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISBETWEEN_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISEQUALTO_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHAN_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISGREATERTHANOREQUAL_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHAN_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLESSTHANOREQUAL_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISLIKE_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISNOTEQUAL_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.PROPERTYISNULL_TAG)))
          return false;
      }
      // A second non-WS child makes the result false even when it is a comparison operator.
      if (hit > 1)
        return false;
    }
    // Reached with true when the node has no non-WS children.
    return true;
  }

  /**
   * With check set, only the node's own name is tested. Otherwise the node must have at most one
   * non-WS child, and it must be one of the eleven spatial operators.
   */
  boolean isSpatialOps(Node node, ArrayList ogcPrefixList, boolean check) {
    getOGCAlias(ogcPrefixList);
    NodeList children = node.getChildNodes();
    int hit = 0;
    if (check) {
      Node q = node;
      if (((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.BBOX_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.BEYOND_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.CONTAINS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL)
            && (q.getLocalName()).equals(CacheConstants.CROSSES_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL)
            && (q.getLocalName()).equals(CacheConstants.DWITHIN_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.DISJOINT_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.EQUALS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.INTERSECTS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.OVERLAPS_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.TOUCHES_TAG)) 
          || ((q.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
            && (q.getLocalName()).equals(CacheConstants.WITHIN_TAG)))
        return true;
      else
        return false;
    }
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (isNotWSNode(child)) {
        hit++;
        if (!((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.BBOX_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.BEYOND_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.CONTAINS_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.CROSSES_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.DWITHIN_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.DISJOINT_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.EQUALS_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.INTERSECTS_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.OVERLAPS_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.TOUCHES_TAG)) 
            && !((child.getNamespaceURI()).equals(CacheConstants.OGC_URL) 
              && (child.getLocalName()).equals(CacheConstants.WITHIN_TAG)))
          return false;
      }
      // A second non-WS child makes the result false even when it is a spatial operator.
      if (hit > 1)
        return false;
    }
    // Reached with true when the node has no non-WS children.
    return true;
  }
}
