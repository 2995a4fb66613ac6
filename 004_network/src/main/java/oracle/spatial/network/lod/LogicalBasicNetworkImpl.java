package oracle.spatial.network.lod;

import java.util.HashSet;
import java.util.Iterator;

/**
 * In-memory network: net nodes and net links indexed by ID. Adding a link
 * registers it with its end nodes; removing a node removes its links.
 */
class LogicalBasicNetworkImpl implements LogicalBasicNetwork
{
  private String name;
  private LongHashMap<LogicalNetNode> nodes;
  private LongHashMap<LogicalNetLink> links;

  /**
   * Categories of user data loaded into the nodes and links.
   */
  private HashSet<Integer> userDataCategories;

  protected LogicalBasicNetworkImpl(String name)
  {
    this(name, 16, 32);
  }

  protected LogicalBasicNetworkImpl(String name, int nodeCapacity, int linkCapacity)
  {
    this.name = name;
    // Capacities below 1 become 1, so cloning an empty network still builds valid tables.
    nodes = new LongHashMap<LogicalNetNode>(Math.max(nodeCapacity, 1));
    links = new LongHashMap<LogicalNetLink>(Math.max(linkCapacity, 1));
    userDataCategories = new HashSet<Integer>();
  }

  /**
   * Constructs a network on the nodes and links of the given network; the
   * node and link tables are shared, not copied.
   */
  protected LogicalBasicNetworkImpl(LogicalBasicNetworkImpl network)
  {
    // With shared tables, adding or removing through either network shows in both.
    this.name = network.name;
    this.nodes = network.nodes;
    this.links = network.links;
    this.userDataCategories = network.userDataCategories;
  }

  public String getName()
  {
    return name;
  }

  public int getNumberOfNodes()
  {
    return nodes.size();
  }

  public int getNumberOfLinks()
  {
    return links.size();
  }

  public long[] getNodeIds()
  {
    return nodes.keys();
  }

  public long[] getLinkIds()
  {
    return links.keys();
  }

  public LogicalNetNode getNode(long nodeId)
  {
    return nodes.get(nodeId);
  }

  public LogicalNetLink getLink(long linkId)
  {
    return links.get(linkId);
  }

  /**
   * The array is a SpatialNetNode[] for spatial networks, so that their
   * callers can cast it.
   */
  public LogicalNetNode[] getNodes()
  {
    LogicalNetNode[] result = (this instanceof SpatialBasicNetwork) ?
      new SpatialNetNode[nodes.size()] : new LogicalNetNode[nodes.size()];
    int i = 0;
    for (Iterator<LogicalNetNode> it = nodes.valuesIterator(); it.hasNext(); )
      result[i++] = it.next();
    return result;
  }

  /**
   * The array is a SpatialNetLink[] for spatial networks, so that their
   * callers can cast it.
   */
  public LogicalNetLink[] getLinks()
  {
    LogicalNetLink[] result = (this instanceof SpatialBasicNetwork) ?
      new SpatialNetLink[links.size()] : new LogicalNetLink[links.size()];
    int i = 0;
    for (Iterator<LogicalNetLink> it = links.valuesIterator(); it.hasNext(); )
      result[i++] = it.next();
    return result;
  }

  public void addNode(LogicalNetNode node)
  {
    // A node with an ID already present replaces the earlier one.
    nodes.put(node.getId(), node);
  }

  public void addLink(LogicalNetLink link)
  {
    links.put(link.getId(), link);
    // The end nodes come from the link object itself, not from this network's table, so the link
    // must have both set.
    LogicalNetNode startNode = link.getStartNode();
    LogicalNetNode endNode = link.getEndNode();
    startNode.addOutLink(link);
    endNode.addInLink(link);
    // A bidirected link is both an out link and an in link at each end, so a search finds it from
    // either side.
    if (link.isBidirected())
    {
      startNode.addInLink(link);
      endNode.addOutLink(link);
    }
  }

  public void removeNode(long nodeId)
  {
    LogicalNetNode node = nodes.get(nodeId);
    if (node == null)
      return;
    // The incident links are copied into an array first, because removeLink changes the node's
    // link lists during the loop.
    LogicalNetLink[] incident = node.getIncidentLinks(false);
    for (int i = 0; i < incident.length; i++)
      removeLink(incident[i].getId());
    nodes.remove(nodeId);
  }

  public void removeLink(long linkId)
  {
    LogicalNetLink link = links.remove(linkId);
    if (link == null)
      return;
    LogicalNetNode startNode = link.getStartNode();
    LogicalNetNode endNode = link.getEndNode();
    // Each end is cleared from both lists, since a bidirected link sits in both; end nodes may be
    // null.
    if (startNode != null)
    {
      startNode.removeOutLink(linkId);
      startNode.removeInLink(linkId);
    }
    if (endNode != null)
    {
      endNode.removeInLink(linkId);
      endNode.removeOutLink(linkId);
    }
  }

  public void addUserDataCategory(int category)
  {
    userDataCategories.add(category);
  }

  public boolean isUserDataCategoryLoaded(int category)
  {
    return userDataCategories.contains(category);
  }

  /**
   * Deep copy: nodes and links are cloned and the cloned links are bound to
   * the cloned nodes.
   */
  public Object clone() throws CloneNotSupportedException
  {
    // Sizing to the source avoids growing the tables while copying.
    LogicalBasicNetworkImpl copy = new LogicalBasicNetworkImpl(name, nodes.size(), links.size());
    // Nodes are cloned before links, so the links below can look up their cloned end nodes.
    for (Iterator<LogicalNetNode> it = nodes.valuesIterator(); it.hasNext(); )
      copy.addNode((LogicalNetNode)it.next().clone());
    for (Iterator<LogicalNetLink> it = links.valuesIterator(); it.hasNext(); )
    {
      LogicalNetLink link = it.next();
      LogicalNetLink linkCopy = (LogicalNetLink)link.clone();
      // Binding by ID ties the cloned link to the cloned nodes, so the copy shares no node objects
      // with this network.
      linkCopy.setStartNode(copy.getNode(link.getStartNodeId()));
      linkCopy.setEndNode(copy.getNode(link.getEndNodeId()));
      copy.addLink(linkCopy);
    }
    // The categories are copied, not shared, unlike in the copy constructor.
    copy.userDataCategories.addAll(userDataCategories);
    return copy;
  }
}
