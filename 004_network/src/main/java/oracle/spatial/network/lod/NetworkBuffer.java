/*
 * Holds the nodes and partial links reached within a radius of a set of central points, with cost
 * arrays per node and per link direction, and answers cost questions about them. Elements stores
 * the nodes and each link's covered intervals, the LongHashMaps store cost arrays keyed by id, and
 * central points are kept as node ids or as link positions between 0 and 1. Element 0 of every
 * cost array is the primary cost: it alone picks between candidates and is compared against
 * limits, while the other elements follow the chosen candidate. Nodes and links must be added
 * before positions on them are costed, and subSet builds a new buffer trimmed to a lower cost
 * limit.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Network buffer
 * 
 */
public class NetworkBuffer 
{
  private Elements elements;

  private double radius;
  private int direction;

  /**
   * Cost array per node id as passed to addNode; a node added without costs maps to null.
   */
  private LongHashMap<double[]> nodeCosts;
  /**
   * Per-link cost of traversing the whole link from start to end; the cost of part of the link is
   * this array scaled by the fraction covered.
   */
  private LongHashMap<double[]> forwardLinkCosts;
  /**
   * Same as forwardLinkCosts, for traversal from the end toward the start.
   */
  private LongHashMap<double[]> backwardLinkCosts;
  private LongHashSet centralNodes;
  /**
   * Link id to the distinct positions of central points on that link.
   */
  private LongHashMap<ArrayList<Double>> centralPointsOnLink;

  /**
   * Length of the cost arrays, fixed by the first non-null array given to addLinkIntervals or
   * addNode and used to size the results of getPointOnLinkCosts.
   */
  private int numCosts = -1;

  public NetworkBuffer(double radius, int direction) 
  {
	this.radius = radius;
	this.direction = direction;
	this.elements = new Elements();
	this.nodeCosts = new LongHashMap();
	this.forwardLinkCosts = new LongHashMap();
	this.backwardLinkCosts = new LongHashMap();
	// LongHashMap(1) starts with one bucket and threshold 0, so its first put grows it to three
	// buckets.
	this.centralNodes = new LongHashSet(1);
	this.centralPointsOnLink = new LongHashMap(1);
  }

  public double getRadius() { return radius; }

  public int getDirection() { return direction; }

  public void addCentralPoint(PointOnNet point) 
  {
    if (point.isNode())
      centralNodes.add(point.getNodeId());
    else 
	{
      long id = point.getLinkId();
      ArrayList<Double> entry = centralPointsOnLink.get(id);
      if (entry==null) 
	  {
        entry = new ArrayList<Double>();
        centralPointsOnLink.put(id, entry);
      } 
	  else 
	  {
        // Positions on a link are deduplicated by exact double equality.
        for (int j = 0; j < entry.size(); j++) 
          if (entry.get(j).doubleValue() == point.getPercentage()) return;
      }

      entry.add(point.getPercentage());
    }
  }
  
  /**
   * Node points come first, then link points grouped by link in the order of keys(); a new
   * PointOnNet is built for each.
   */
  public PointOnNet [] getCentralPoints()
  {
    ArrayList<PointOnNet> list = new ArrayList<PointOnNet>();
    
    if (this.centralNodes!=null)
    {
      long[] nodes = this.centralNodes.toArray();
      for (int i=0;i<nodes.length;i++)
      {
        PointOnNet point = new PointOnNet(nodes[i]);
        list.add(point);
      }
    }
    if (this.centralPointsOnLink!=null)
    {
      long [] links =this.centralPointsOnLink.keys();
      for (int i=0; i<links.length;i++)
      {
        long linkId = links[i];
        ArrayList<Double> perc=this.centralPointsOnLink.get(linkId);
        for (double p:perc)
        {
          PointOnNet point = new PointOnNet(linkId,p);
          list.add(point);
        }
      }
    }
    return list.toArray(new PointOnNet[0]);
  }


  public void removeCentralPoint(PointOnNet point) 
  {
    if (point.isNode()) 
	{
      centralNodes.remove(point.getNodeId());
    } 
	else 
	{
      long id = point.getLinkId();
      ArrayList<Double> entry = centralPointsOnLink.get(id);
      if (entry!=null) 
	  {
        for (int j = 0; j < entry.size(); j++) 
          if (entry.get(j).doubleValue() == point.getPercentage()) entry.remove(j);
        // An emptied list is removed, so the map holds only links with at least one central
        // position.
        if (entry.size() == 0) centralPointsOnLink.remove(id);
      }
    }
  }

  /**
   * Intervals are merged into any already held for the link, while a non-null cost array replaces
   * the stored one for that direction; a null array leaves the earlier one in place.
   */
  public void addLinkIntervals(LinkIntervals intervals, double[] costsForward, double[] costsBackward) 
  {
    elements.addLinkIntervals(intervals);
    long id = intervals.getLink().getId();
    if (costsForward!=null) 
	{
      if (this.numCosts == -1) this.numCosts = costsForward.length;
      forwardLinkCosts.put(id, costsForward);
    }
    if (costsBackward != null) 
	{
      if (this.numCosts == -1) this.numCosts = costsBackward.length;
      backwardLinkCosts.put(id, costsBackward);
    }
  }

  protected double[] getForwardLinkCosts(long id) 
  {
	  return this.forwardLinkCosts.get(id);
  }

  protected double[] getBackwardLinkCosts(long id) { return this.backwardLinkCosts.get(id); }

  /**
   * Only element 0 decides. If the node cost plus the scaled first cost is below the current
   * minimum, every element becomes the node cost plus the scaled link cost.
   */
  private static void replaceMinCosts(double[] minCosts, 
									  double[] costs, 
									  double factor,
									  double[] nodeCosts) 
  {
    // A node the buffer did not reach gives no candidate.
    if (nodeCosts == null) return;
    double v = nodeCosts[0] + costs[0] * factor;
    if (v < minCosts[0]) 
	{
      minCosts[0] = v;
      // The other elements are taken from the same candidate rather than minimized separately, so
      // all elements describe one candidate.
      for (int j = 1; j < minCosts.length; j++) 
        minCosts[j] = nodeCosts[j] + costs[j] * factor;
    }
  }

  private static void replaceMaxCosts(double[] maxCosts, 
									  double[] costs, 
									  double factor) 
  {
    double v = costs[0] * factor;
    if (v > maxCosts[0]) 
	{
      maxCosts[0] = v;
      for (int j = 1; j < maxCosts.length; j++) 
        maxCosts[j] = costs[j] * factor;
    }
  }

  /**
   * Node costs are the stored array; a position on a link is computed on each call and may be
   * null.
   */
  public double[] getCosts(PointOnNet point) 
  {
    if (point.isNode()) return this.nodeCosts.get(point.getNodeId());
    else 
	  return getPointOnLinkCosts(point.getLinkId(), point.getPercentage());
  }

  /**
   * Cost at a position on a link. If the link carries central points, the cheapest one that
   * reaches the position along the link's costs is used. Otherwise the start or end node cost is
   * extended along the link.
   * Returns null when no candidate was found. Example: forward cost 10, a central point at 0.2 and
   * position 0.5 give 10 * 0.3 = 3.
   */
  private double[] getPointOnLinkCosts(long linkId, double percentage) 
  {
    double[] forward = forwardLinkCosts.get(linkId);
    double[] backward = backwardLinkCosts.get(linkId);

    // Element 0 starts at +infinity, so the first candidate always wins in replaceMinCosts; the
    // other elements start at 0 and are overwritten together with it.
    double[] maxCosts = new double[this.numCosts];
    maxCosts[0] = Double.POSITIVE_INFINITY;

    // A central point starts at cost zero, so a candidate from it is just the link cost times the
    // distance.
    double[] zeroCosts = new double[this.numCosts];

    ArrayList<Double> entries = this.centralPointsOnLink.get(linkId);
    if (entries != null && entries.size() > 0) 
	{
      for (double entry : entries) 
	  {
        // A central point at or before the position reaches it with forward costs; one after it is
        // used with backward costs only when the link has no forward costs.
        if (entry <= percentage) 
		{
          if (forward != null) 
            replaceMinCosts(maxCosts, forward, percentage - entry, zeroCosts);
        }
		else if (forward == null && backward != null) 
            replaceMinCosts(maxCosts, backward, entry - percentage, zeroCosts);
      }
      // A candidate from a central point is returned at once; the node-based candidates below are
      // not compared with it.
      if (maxCosts[0] < Double.POSITIVE_INFINITY) return maxCosts;
    }
	
    double[] nodeCosts = null;
    // The link must be in elements, which supplies its start and end node ids.
    LogicalLink link = this.elements.getLinkIntervals(linkId).getLink();
    // Example: start node cost 4, forward cost 10 and position 0.5 give 9; end node cost 2 and
    // backward cost 10 give 2 + 5 = 7, so 7 wins on element 0.
    if (forward != null) 
    	replaceMinCosts(maxCosts, forward, percentage, getNodeCosts(link.getStartNodeId()));
    if (backward != null)
    	replaceMinCosts(maxCosts, backward, 1.d - percentage, getNodeCosts(link.getEndNodeId()));
    // Null means no central point and no reached end node gave a candidate.
    if (maxCosts[0] < Double.POSITIVE_INFINITY) return maxCosts;
    return null;
  }

  /**
   * Returns one DoubleInterval per cost element, holding the cost at the interval's start and at
   * its end. Forward intervals use forward costs from the start node; backward ones use backward
   * costs from the end node with positions mirrored, e.g. 0.8 to 0.3 becomes s = 0.2, e = 0.7.
   */
  public DoubleInterval[] getLinkIntervalCosts(long linkId, DoubleInterval interval) 
  {
    double[] forward = forwardLinkCosts.get(linkId);
    double[] backward = backwardLinkCosts.get(linkId);
	DoubleInterval[] result = null;

    LogicalLink link = this.elements.getLinkIntervals(linkId).getLink();
    
    double[] linkCosts = null;
    double[] defaultCosts = null;
    double s = 0, e = 0;
    if (interval.isForward()) 
	{
      linkCosts = forward;
      defaultCosts = getNodeCosts(link.getStartNodeId());
      s = interval.start;
      e = interval.end;
    } 
	else 
	{
      linkCosts = backward;
      defaultCosts = this.getNodeCosts(link.getEndNodeId());
      s = 1.d-interval.start;
      e = 1.d-interval.end;
    }
	
    // No cost array for the interval's direction gives null.
    if (linkCosts == null) return result;

	result = new DoubleInterval[linkCosts.length];
    ArrayList<Double> entries = this.centralPointsOnLink.get(linkId);

    if (entries != null && entries.size() > 0) 
	{
      // Picks the central point that reaches the interval's start at the lowest primary cost: one
      // before it via forward costs, one after it via backward costs; one exactly at it ends the
      // search.
      double pc = interval.start;
      // get closest starting point
	  double startPointOnLink = pc;
	  double distToStartPoint = Double.MAX_VALUE;

      for (double entry : entries) 
	  {
        if (entry == pc) 
		{
		  distToStartPoint = 0;
          startPointOnLink = entry;
          break;
        }
		else if  (entry > pc)
        {
          if (backward!=null)
          {
        	double d = backward[0] * (entry - pc);
  		    if (d<distToStartPoint)
  		    {
  		      distToStartPoint = d;
  		      startPointOnLink = entry;
  		    }
          }
        }
		else
        {
          if (forward!=null)
          {  		  
          	double d = forward[0] * (pc - entry);
  		    if (d<distToStartPoint)
  		    {
  		      distToStartPoint = d;
  		      startPointOnLink = entry;
  		    }
          }
        }
      }
      // Example: forward interval 0.4 to 0.9, a central point at 0.2 and forward cost 10 give min
      // 10 * 0.2 = 2 and max 2 + 10 * 0.5 = 7.
      for (int i = 0; distToStartPoint < Double.MAX_VALUE && i < linkCosts.length; i++) 
	  {
        double minBound;
        // startPointOnLink <= pc; a central point at pc itself costs nothing
        if (startPointOnLink==pc)
          minBound = 0;
        else if (startPointOnLink<pc)
          minBound = forward[i] * (pc-startPointOnLink);
        else // pc < startPointOnLink
          minBound = backward[i] * (startPointOnLink-pc);
		double maxBound = minBound + linkCosts[i] * Math.abs(interval.end - pc);
        result[i] = new DoubleInterval(minBound, maxBound);
      }			
	  // When no central point was usable, the node-based bounds below are used instead.
	  if (distToStartPoint < Double.MAX_VALUE) return result;
    }
	
	// return from/to node cost interval
    if (defaultCosts != null)
    {
      // Example: start node cost 3, forward cost 10 and interval 0.2 to 0.6 give [5, 9]. Without
      // node costs the result keeps null entries.
      for (int i = 0; i < linkCosts.length; i++) 
	  {
	    double minBound = defaultCosts[i] + linkCosts[i] * s;
        double maxBound = defaultCosts[i] + linkCosts[i] * e;
        result[i] = new DoubleInterval(minBound, maxBound);
      }
    }
	return result;
  }

  /**
   * Only the first add of a node id counts; a later call with other costs is ignored. The caller's
   * array is stored, not a copy.
   */
  public void addNode(LogicalNode node, double[] costsNode) 
  {
    if (this.elements.hasNode(node.getId())) return;
    elements.addNode(node);
    if (this.numCosts == -1 && costsNode != null) this.numCosts = costsNode.length;
    this.nodeCosts.put(node.getId(), costsNode);
  }  

  public double[] getNodeCosts(long nodeId) { return this.nodeCosts.get(nodeId); }

  public Elements getElements() { return elements; }
		
  /**
   * Removes the link's intervals and both cost arrays; central points on the link stay.
   */
  public void removeLink(long id) 
  {
    this.elements.removeLink(id);
    this.forwardLinkCosts.remove(id);
    this.backwardLinkCosts.remove(id);
  }
  
  /**
   * Removes the node and its costs; links touching it and their costs are left in place.
   */
  public void removeNode(long id) 
  {
    this.elements.removeNode(id);
    this.nodeCosts.remove(id);
  }
  
	/**
	 * Builds a buffer with radius costLimit and the same direction. It holds the nodes whose
	 * primary cost is below the limit and the parts of link intervals whose start cost is below
	 * it. Cost arrays are copied, so the two buffers do not share them, and central points are not
	 * carried over.
	 */
	public NetworkBuffer subSet(double costLimit) 
	{
		NetworkBuffer subSet = new NetworkBuffer(costLimit, this.direction);
		LogicalNode[] nodes = this.elements.getNodes();

		if (nodes != null) 
		{
			for (int i = 0; i < nodes.length; i++) 
			{
				LogicalNode node = nodes[i];
				long id = node.getId();
				double[] costs = this.nodeCosts.get(id);

				if (costs[0] < costLimit) 
				{
					LogicalNodeImpl newNode = new LogicalNodeImpl( node.getId(), 
																   node.getCost(), 
																   node.isActive(),
																   node.getMaxLinkLevel(), 
																   node.getCategorizedUserData());
					
					double[] costs1 = new double[costs.length];
					System.arraycopy(costs, 0, costs1, 0, costs.length);
					subSet.addNode(newNode, costs1);
				}
			}
		}

		LinkIntervals[] linkIntervals = this.elements.getLinkIntervals();

		for (int i = 0; i < linkIntervals.length; i++) 
		{
			LinkIntervals link = linkIntervals[i];
			long id = link.getLink().getId();
			double[] forward = cloneArray(this.forwardLinkCosts.get(id));
			double[] backward = cloneArray(this.backwardLinkCosts.get(id));
			DoubleInterval[] intervals = link.getIntervals();

			double from = 0;
			double end = 0;
			ArrayList<DoubleInterval> linkIntervls = new ArrayList<DoubleInterval>();

			for (int j = 0; j < intervals.length; j++) 
			{
				DoubleInterval interval = intervals[j];
				// Interval costs are computed in this buffer, which still holds all nodes and
				// central points.
				DoubleInterval[] costsInterval = this.getLinkIntervalCosts(id, interval);
				double s1 = costsInterval[0].start;
				double s2 = costsInterval[0].end;

				from = interval.start;

				// An interval whose start cost already reaches the limit is dropped.
				if (s1 >= costLimit) continue;

				if (costsInterval[0].end <= costLimit)
					end = interval.end;
				else 
				{
					// Cost grows linearly along the interval, so the cut point is interpolated:
					// interval 0.2 to 0.6 with costs [5, 9] and limit 7 is cut at 0.2 + (2 / 4) *
					// 0.4 = 0.4.
					end = from + ((costLimit - s1) / (s2 - s1)) * (interval.end - interval.start);
				}

				linkIntervls.add(new DoubleInterval(from, end));
			}

			// A link enters the subset only when at least one of its intervals survives.
			if (linkIntervls.size() > 0) 
			{
				subSet.addLinkIntervals(  new LinkIntervals(link.getLink(), 
						                                      linkIntervls.toArray(new DoubleInterval[0])),
																	    forward, 
																	    backward );
			}
		}

		return subSet;
	}

  private double[] cloneArray(double[] costs) 
  {
	if (costs==null) return null;
	
	double[] costs1 = new double[costs.length];
    System.arraycopy(costs, 0, costs1, 0, costs.length);
	
	return costs1;
  }
  
  /**
   * Positions along a link as fractions from its start; start and end may come in either order,
   * and the order gives the direction.
   */
  public static class DoubleInterval 
  {
    private double start;
    private double end;

    public DoubleInterval(double start, double end) 
    {
      this.start = start;
      this.end = end;
    }

    public double getStart() { return start; }

    public double getEnd() { return end; }

    public double length() { return Math.abs(end-start); }

    /**
     * A zero-length interval counts as forward.
     */
    public boolean isForward() { return end >= start; }
  }
  
  /**
   * Covered intervals of one link; the list is null until some interval is added.
   */
  public static class LinkIntervals 
  {
    LogicalLink link;
    ArrayList<DoubleInterval> intervals = null;

    public LinkIntervals(LogicalLink link, DoubleInterval[] intervals) 
    {
      this.link = link;
      if (intervals != null && intervals.length > 0)
      {
        this.intervals	= new ArrayList(intervals.length);
        for (int i=0; i<intervals.length;i++)
          this.intervals.add(intervals[i]);
      }
    }
    
    public LogicalLink getLink() { return link; }

    /**
     * Returns a new array on each call, or null when there are no intervals.
     */
    public DoubleInterval[] getIntervals() 
    { 
      if (this.intervals==null) return null;
      return intervals.toArray(new DoubleInterval[0]);
    }

    /**
     * Exact duplicates by start and end are skipped; the list is created first so hasInterval has
     * a list to walk.
     */
    public void addIntervals(DoubleInterval[] intervals) 
    {
      if (intervals==null) return;
      if (this.intervals==null) this.intervals = new ArrayList<DoubleInterval>();
      
      for (int i=0;i<intervals.length;i++)
        if (!this.hasInterval(intervals[i]))
          this.intervals.add(intervals[i]);
    }
    
    public boolean hasInterval(DoubleInterval interval)
    {
      for (DoubleInterval i:this.intervals)
      {
        if (i.start==interval.start && i.end==interval.end)
          return true;
      }
      return false;
    }
  }
  
  /**
   * Nodes and link intervals keyed by id; the array getters return fresh arrays in HashMap order.
   */
  public static class Elements 
  {
    private Map<Long, LogicalNode> nodes = new HashMap<Long, LogicalNode>();
    private Map<Long, LinkIntervals> links = new HashMap<Long, LinkIntervals>();

    /**
     * A second call for the same link merges its intervals into the stored LinkIntervals, which
     * stays the object kept in the map.
     */
    public void addLinkIntervals(LinkIntervals intervals) 
    {
      long id = intervals.getLink().getId();
      LinkIntervals current = this.links.get(id);
      if (current != null) 
      {
        current.addIntervals(intervals.getIntervals());
        intervals = current;
      }
      this.links.put(id, intervals);
    }
    
    public void addNode(LogicalNode node) { this.nodes.put(node.getId(), node); }
    
    public LinkIntervals [] getLinkIntervals() 
    {
      if (this.links==null) return null;
      return this.links.values().toArray(new LinkIntervals [0]);
    }
    
    public LinkIntervals getLinkIntervals(long id)
    {
      return this.links.get(id);
    }
    
    public LogicalNode [] getNodes() 
    {
      if (this.nodes==null) return null;
      return this.nodes.values().toArray(new LogicalNode [0]);
    }
    
    public LogicalNode getNode(long id)
    {
      return this.nodes.get(id);
    }
     
    public int getNumberOfNodes() 
    { 
      if (this.nodes!=null) return this.nodes.size();
      return 0;
    }
    
    public int getNumberOfLinks() 
    { 
      if (this.links!=null) return this.links.size();
      return 0;
    }    
    
    public boolean hasLink(long id)
    {
      return this.links.containsKey(id);
    }
    
    public boolean hasNode(long id) 
    {
      return this.nodes.containsKey(id);
    }
    
    public void removeLink(long id) 
    {
      this.links.remove(id);
    }
    
    public void removeNode(long id) 
    {
      this.nodes.remove(id);
    }
  }
  
}
