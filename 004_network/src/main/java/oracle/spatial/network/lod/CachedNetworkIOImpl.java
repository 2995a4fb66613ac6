/*
 * Wraps the database reader of the superclass with a per-level LeveledNetworkCache. Most reads ask
 * the cache first and, on a miss, call the superclass and store the result. The constructor has to
 * build the cache before any read, because readMaximumLinkLevel and every lookup depend on it.
 * Node and link lookups scan link levels from 1 upward through cached node-to-partition ids and
 * cached partitions. They then gather the misses into one batched superclass read and put the
 * results back in their original slots. In the cache getters used here, -1 (for counts and
 * partition ids) and null (for partitions and id arrays) mean "not cached".
 */
package oracle.spatial.network.lod;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

import oracle.spatial.network.NetworkMetadata;
import oracle.spatial.network.lod.config.CachingPolicy;
import oracle.spatial.util.Logger;

/**
 * Implementation of the CachedNetworkIO interface. Utilizes a cache to avoid
 * wasting time during disk IO.
 */
class CachedNetworkIOImpl extends NetworkIOImpl
    implements CachedNetworkIO {
  private static final Logger logger =
    Logger.getLogger(CachedNetworkIOImpl.class.getName());

  /**
   * Shared by every read method below, built in the constructor and replaceable through
   * setNetworkCache.
   */
  private LeveledNetworkCache cache;

  protected CachedNetworkIOImpl(Connection c, String schema, String network,
                                NetworkMetadata meta,
                                LODUserDataIO[] userDataIOs)
    throws LODNetworkException {
    super(c, schema, network, meta, userDataIOs);
    // create the cache with the appropriate caching policies for each level
    int numLevels = super.readMaximumLinkLevel();
    // The policy map inherited through config is keyed by 1-based link level, while the policies
    // array built below is 0-based.
    HashMap<Integer, CachingPolicy> cps =
      config.getCachingPolicies();

    // Guarantees at least one policy, so the cache is still built when the network reports no link
    // levels.
    if (numLevels < 1) numLevels = 1;

    CachingPolicy[] policies = new CachingPolicy[numLevels];
    CachingPolicy cp= null;
    // A level without its own policy borrows the nearest lower level's first, then the nearest
    // higher one. For example, with 3 levels and policies only for levels 1 and 3, level 2 takes a
    // clone of level 1's. With a policy only for level 3, levels 1 and 2 both take clones of it.
    for (int i = 0; i < numLevels; i++) {
      cp = cps.get(i +1); // gets the caching policy as they are referenced with 1
      if (cp == null) {
        // absence of the caching policy for this level
        // first look to lower levels
        int j = i - 1;
        while (cp == null && j >= 0) {
          cp = cps.get(j + 1);
          j--;
        }

        // go to higher level
        j = i + 1;
        while(cp == null && j < numLevels) {
          cp = cps.get(j + 1);
          j++;
        }

        // A borrowed policy is cloned so the level holds its own instance rather than the map's
        // object. A default policy is used only when the map holds no policy for any level.
        if (cp != null) {
          cp = (CachingPolicy) cp.clone();
        } else
          cp = new CachingPolicy();

      }
      policies[i] =cp;
    }

    // policies[i] governs link level i + 1.
    cache = new LeveledNetworkCache(policies);
  }

  public boolean isNetworkPartitioned(int level)
    throws LODNetworkException {
    // The partitioned flag is read from the database once per level and answered from the cache
    // afterwards.
    if (cache.isNetworkPartitionedSet(level))
      return cache.isNetworkPartitioned(level);
    else {
      boolean partitioned = super.isNetworkPartitioned(level);
      cache.setIsNetworkPartitioned(partitioned, level);
      return partitioned;
    }
  }

  public int readNumberOfNodes(int level)
      throws LODNetworkException {
    int numNodes = cache.getNumberOfNodes(level);
    // -1 marks an unknown count. updateNetworkCache also resets it to -1, so the next call rereads
    // it.
    if(numNodes == -1) {
      numNodes = super.readNumberOfNodes(level);
      cache.setNumberOfNodes(numNodes, level);
    }
    return numNodes;
  }

  public int readMaximumLinkLevel()
      throws LODNetworkException {
    // Answered by the cache, not the database.
    return cache.getNumberOfLinkLevels();
  }

  public LogicalPartition readLogicalPartition(int partitionId, int level,
                                               int[] categories)
  throws LODNetworkException {
    // Defaults the blob flag to the superclass setting.
    return readLogicalPartition(partitionId, level, categories, super.isReadFromBlob());
  }

  public LogicalPartition readLogicalPartition(int partitionId, int level,
                                               int[] categories,
                                               boolean readInBlob)
      throws LODNetworkException {
    // On a cache hit, readInBlob is not used; it only affects the superclass read on a miss.
    LogicalPartition p = cache.getPartition(partitionId, level);
    if(p == null) {
      p = super.readLogicalPartition(partitionId, level, categories,
                                     readInBlob);
      // Stores the new partition, so later calls for the same id and level hit the cache.
      cache.setPartition(partitionId, p, level);
    }
    else {
      // the partition is cached, check if the user data is loaded in order to
      // avoid unecessary disk i/o
      if(categories != null && categories.length > 0) {
        // On a hit, only the requested categories not yet loaded are read. They are loaded into
        // the cached partition p itself, so later readers of that partition see them.
        for(int i = 0; i < categories.length; i++) {
          if(!p.isUserDataCategoryLoaded(categories[i])) {
            logger.debug("Loading user data category " + categories[i] +
            " for partition " + partitionId);
            super.getUserDataIO(categories[i]).readUserData(p);
          }
        }
      }
    }
    return p;
  }

  public LogicalPartition[] readLogicalPartitions(int level, int[] categories,
                                                  boolean readInBlob)
      throws LODNetworkException {
    // Goes through the cached readPartitionIds, so the id list is fetched from the database at
    // most once per level.
    int[] partitionIds = readPartitionIds(level);
    // When a level lists no partition ids, partition 0 is read as the single partition.
    if(partitionIds == null || partitionIds.length == 0) {
      // no partition ids. Try to read the only partition that must exist
      partitionIds = new int[1];
      partitionIds[0] = 0;
    }
    LogicalPartition[] partitions = new LogicalPartition[partitionIds.length];
    // Each partition goes through the cached single-partition read, so already cached ones cost no
    // database access.
    for(int i = 0; i < partitionIds.length; i++)
      partitions[i] = readLogicalPartition(partitionIds[i], level, categories,
                                           readInBlob);
    return partitions;
  }

  public LogicalPartition[] readLogicalPartitions(int level, int[] categories)
      throws LODNetworkException {
    return readLogicalPartitions(level, categories, super.isReadFromBlob());
  }

  public SpatialPartition readSpatialPartition(int partitionId, int level,
                                               int[] categories)
      throws LODNetworkException {
    return readSpatialPartition(partitionId, level, categories,
                                super.isReadFromBlob());
  }

  public SpatialPartition readSpatialPartition(int partitionId, int level,
                                               int[] categories,
                                               boolean readInBlobs)
      throws LODNetworkException {
    // A SpatialPartition satisfies a spatial read directly. A partition cached only as logical is
    // flushed and replaced by a spatial one, and that spatial one then also serves later logical
    // reads of the same id.
    LogicalPartition cached = cache.getPartition(partitionId, level);
    SpatialPartition sPartition = null;
    if(cached == null ||!(cached instanceof SpatialPartition)) {
      if(cached != null)
        // invalidate the cached logical partition
        cache.flushPartition(partitionId, level);

      // The logical partition is read straight from the superclass, bypassing the cache. This
      // avoids putting the logical partition back into the cache before the spatial one replaces
      // it.
      sPartition = super.readSpatialPartition(
          super.readLogicalPartition(partitionId, level, categories,
                               readInBlobs));
      cache.setPartition(partitionId, sPartition, level);
    }
    else
      sPartition = (SpatialPartition)cached;

    // Unlike readLogicalPartition, user data for the given categories is requested on every call,
    // without first checking which categories are already loaded.
    if(sPartition == null)
      return null;
    else if(categories != null && categories.length > 0)
      super.readUserData(sPartition, categories);

    return sPartition;
  }

  public int readPartitionId(long nodeId, int level)
      throws LODNetworkException {
    // Same as readNodePartitionId, including its caching.
    return readNodePartitionId(nodeId, level);
  }

  public int readNodePartitionId(long nodeId, int level)
      throws LODNetworkException {
    // On a miss, a non-partitioned level puts every node in partition 0 without a query. The
    // result is cached in either case.
    int partitionId = cache.getNodePartitionId(nodeId, level);
    if(partitionId == -1) {
      if(isNetworkPartitioned(level))
        partitionId = super.readNodePartitionId(nodeId, level);
      else
        partitionId = 0;
      cache.setNodePartitionId(nodeId, partitionId, level);
    }
    return partitionId;
  }

  public int[] readNodePartitionIds(long[] nodeIds, int level)
      throws LODNetworkException {
    // All or nothing: one uncached id makes the whole array reread. For example, with ids {5, 6,
    // 7} and only 6 uncached, all three go to the superclass, and the cached values already found
    // are replaced.
    boolean partitionIdsCached = true;
    int[] pids = new int[nodeIds.length];
    for(int i = 0; i < nodeIds.length; i++) {
      pids[i] = cache.getNodePartitionId(nodeIds[i], level);
      if(pids[i] == -1) {
        partitionIdsCached = false;
        break;
      }
    }
    if(!partitionIdsCached) {
      // Like readNodePartitionId, a non-partitioned level gives 0 for every node without a query.
      if(isNetworkPartitioned(level))
        pids = super.readNodePartitionIds(nodeIds, level);
      else {
        pids = new int[nodeIds.length];
        for(int i = 0; i < pids.length; i++)
          pids[i] = 0;
      }
    }
    // put the ids into the cache
    for(int i = 0; i < pids.length; i++)
      cache.setNodePartitionId(nodeIds[i], pids[i], level);
    return pids;
  }

  public int[] readLinkPartitionIds(long linkId, int level)
      throws LODNetworkException {
    // The cache is only read here; ids obtained from the superclass or the zero default are
    // returned without being stored. A non-partitioned level gives a two-element array of zeros.
    int[] pids = cache.getLinkPartitionIds(linkId, level);
    if(pids == null) {
      if(isNetworkPartitioned(level)) 
        pids = super.readLinkPartitionIds(linkId, level);        
      else {
        pids = new int[2];
        pids[0] = 0;
        pids[1] = 0;
      }
    }
    return pids;
  }

  public int[] readPartitionIds(int level)
      throws LODNetworkException {
    // null means this level's id list is not cached yet.
    int[] pids = cache.getPartitionIds(level);
    if(pids == null) {
      pids = super.readPartitionIds(level);
      cache.setPartitionIds(pids, level);
    }
    return pids;
  }

  public LogicalNode readLogicalNode(long nodeId, int[] categories)
      throws LODNetworkException {
    // begin from the first link level
    int partitionId = -1;
    // Searches levels from 1 upward and uses the first level where the node's partition id is
    // cached, the partition itself is cached and it contains the node. User data is loaded into
    // that partition before the node is converted.
    for(int level = 1; level <= cache.getNumberOfLinkLevels(); level++) {
      partitionId = cache.getNodePartitionId(nodeId, level);
      if(partitionId != -1) {
        LogicalPartition p = cache.getPartition(partitionId, level);
        if(p != null) {
          if(categories != null && categories.length > 0)
            super.readUserData(p, categories);
          LogicalNetNode n = p.getNode(nodeId);
          if(n != null)
            return n.toStandAloneNode();
        }
      }
    }

    // cannot find it in the cache, read it from disk
    return super.readLogicalNode(nodeId, categories);
  }

  public LogicalNode[] readLogicalNodes(long[] nodeIds, LODUserDataIO[] udios)
      throws LODNetworkException {
    // Results keep the order of nodeIds; a null slot marks a node not found in the cache.
    LogicalNode[] nodes = new LogicalNode[nodeIds.length];

    int partitionId = -1;
    int numberOfLinkLevels = readMaximumLinkLevel();
    int numberFound = 0;
    for(int i = 0; i < nodeIds.length; i++) {
      long nodeId = nodeIds[i];
      // The inner loop stops at the first level holding the node, so each found node is counted
      // once.
      partitionId = -1;

      for(int level = 1; level <= numberOfLinkLevels; level++) {
        partitionId = cache.getNodePartitionId(nodeId, level);
        if(partitionId != -1) {
          LogicalPartition p = cache.getPartition(partitionId, level);
          if(p != null) {
            if(udios != null && udios.length > 0)
              super.readUserData(p, udios);

            LogicalNetNode n = p.getNode(nodeId);
            if(n != null) {
              nodes[i] = n.toStandAloneNode();
              numberFound++;
              break;
            }
          }
        }
      }
    }

    // verify if we read them all
    if(numberFound < nodeIds.length) {
      // Example: with ids {10, 20, 30} and only 20 cached, notFoundIndexes is {0, 2} and
      // notFoundNodes is {10, 30}. fromDisk[0] then fills slot 0 and fromDisk[1] fills slot 2.
      // This requires the superclass to return one node per requested id, in request order.
      int[] notFoundIndexes = new int[nodeIds.length - numberFound];
      int count = 0;
      long[] notFoundNodes = new long[notFoundIndexes.length];
      for(int i = 0; i < nodes.length; i++) {
        if(nodes[i] == null) {
          notFoundIndexes[count] = i;
          notFoundNodes[count] = nodeIds[i];
          count++;
        }
      }

      // read the missing nodes
      LogicalNode[] fromDisk = super.readLogicalNodes(notFoundNodes, udios);
      for(int i = 0; i < fromDisk.length; i++)
        nodes[notFoundIndexes[i]] = fromDisk[i];
    }
    return nodes;
  }

  public SpatialNode readSpatialNode(long nodeId, int[] categories)
      throws LODNetworkException {
    // begins from the first level
    int partitionId = -1;
    // Unlike readLogicalNode, the scan stops at the first level with a cached partition id, even
    // if that partition is not cached. If the loop ends without finding one, partitionId stays -1
    // and level is not used.
    int numberOfLinkLevels = readMaximumLinkLevel();
    int level = 1;
    for(; level <= numberOfLinkLevels; level++) {
      partitionId = cache.getNodePartitionId(nodeId, level);
      if(partitionId != -1) break;
    }

    if(partitionId != -1) {
      LogicalPartition p = cache.getPartition(partitionId, level);
      // Served from the cache only when the cached partition is spatial and the node converts to a
      // SpatialNode; otherwise the node is read from the database.
      if(p != null && p instanceof SpatialPartition) {
        if(categories != null && categories.length > 0)
          super.readUserData(p, categories);
        LogicalNetNode n = p.getNode(nodeId);
        if(n != null) {
          LogicalNode ln = n.toStandAloneNode();
          if(ln instanceof SpatialNode)
            return (SpatialNode)ln;
        }
      }
    }
    return super.readSpatialNode(nodeId, categories);
  }

  public LogicalLink[] readLogicalLinks(long[] linkIds, LODUserDataIO[] udios)
      throws LODNetworkException {
    LogicalLink[] links = new LogicalLink[linkIds.length];

    int numberOfLinkLevels = readMaximumLinkLevel();
    int numberFound = 0;
    for(int i = 0; i < linkIds.length; i++) {
      long linkId = linkIds[i];
      LogicalNetLink ln = null;
      // Levels are tried until the link is found. At each level, every cached partition id listed
      // for the link is checked, and the first cached partition containing it wins.
      for(int level = 1; ln == null && level <= numberOfLinkLevels; level++) {
        int[] pids = cache.getLinkPartitionIds(linkId, level);

        if(pids != null) {
          for(int j = 0; j < pids.length; j++) {
            LogicalPartition p = cache.getPartition(pids[j], level);

            if(p != null) {
              if(udios != null && udios.length > 0)
                super.readUserData(p, udios);
              ln = p.getLink(linkId);
              if(ln != null) {
                links[i] = ln.toStandAloneLink();
                numberFound++;
                break;
              }
            }
          }
        }
      }
    }

    // verify if we read them all
    if(numberFound < linkIds.length) {
      // Same slot reassembly as in readLogicalNodes. It depends on the superclass returning one
      // link per requested id, in request order.
      int[] notFoundIndexes = new int[linkIds.length - numberFound];
      int count = 0;
      long[] notFoundLinks = new long[notFoundIndexes.length];
      for(int i = 0; i < links.length; i++) {
        if(links[i] == null) {
          notFoundIndexes[count] = i;
          notFoundLinks[count] = linkIds[i];
          count++;
        }
      }

      // read the missing links
      LogicalLink[] fromDisk = super.readLogicalLinks(notFoundLinks, udios);
      for(int i = 0; i < fromDisk.length; i++)
        links[notFoundIndexes[i]] = fromDisk[i];
    }
    return links;
  }

  public LogicalHeavyPath[] readLogicalHeavyPaths(LogicalPath[] paths,
                                                  int[] categories)
      throws LODNetworkException {
    // returns the array of logical heavy paths
    LogicalHeavyPath[] lhps = new LogicalHeavyPath[paths.length];

    // read all nodes and links needed from cache and disk
    Object[] nln = readPathNodesLinks(paths, super.getUserDataIOs(categories));
    // Both maps are keyed by id, so nodes and links shared by several paths are fetched once and
    // reused by every path.
    LongHashMap allNodes = (LongHashMap)nln[0];
    LongHashMap allLinks = (LongHashMap)nln[1];

    for(int i = 0; i < paths.length; i++) {
      // read the links for this path
      long[] nodeIds = paths[i].getLinkIds();
      LogicalLink[] links = new LogicalLink[nodeIds.length];
      for(int k = 0; k < nodeIds.length; k++)
        links[k] = (LogicalLink)allLinks.get(nodeIds[k]);

      // read the nodes for the same path
      nodeIds = paths[i].getNodeIds();
      LogicalNode[] nodes = new LogicalNode[nodeIds.length];
      for(int k = 0; k < nodeIds.length; k++)
        nodes[k] = (LogicalNode)allNodes.get(nodeIds[k]);

      // Every id of the path is expected to be in the maps; a missing id leaves a null entry in
      // the heavy path.
      lhps[i] = new LogicalHeavyPathImpl(links, nodes, paths[i].getCosts(),
                                         paths[i].getCategorizedUserData());
    }

    return lhps;
  }

  /**
   * Method used by readLogicalHeavyPaths(). 
   * Reads the nodes and links for the given logical paths. 
   * First search for them in cache, then read them from the database. 
   * @return An array with the nodes and links, i.e.
   * Object[] {allNodes, allLinks}
   * where allNodes is an array of type {@link LongHashMap} containing all nodes 
   * keyed by node ids and allLinks is an array of type {@link LongHashMap} 
   * containing all links keyed by link ids
   */
  private Object[] readPathNodesLinks(LogicalPath[] paths, 
                                      LODUserDataIO[] udios)
      throws LODNetworkException {
   // The two sets collect ids that missed the cache, without duplicates, for one batched
   // superclass read each.
   LongHashMap allNodes = new LongHashMap(); 
   LongHashMap allLinks = new LongHashMap(); 
   LongHashSet nodesToRead = new LongHashSet();
   LongHashSet linksToRead = new LongHashSet();
   
   // search cache first
   
   for(int i = 0; i < paths.length; i++) {
     LogicalPath lp = paths[i];
     long[] nodeIds = lp.getNodeIds();
     long[] linkIds = lp.getLinkIds();
     
     // Each node except the last is paired with the link at the same index, so a path needs one
     // fewer link id than node ids. Each path must also have at least one node, or the last-node
     // lookup below fails.
     for(int j = 0; j < nodeIds.length - 1; j++) {
       long nodeId = nodeIds[j];
       LogicalNetNode n = getCachedNode(nodeId, udios);
       if(n != null) {
         // found it, put it into the map
         allNodes.put(nodeId, n.toStandAloneNode());
         
         // try to find the link
         long linkId = linkIds[j];

         // The link is looked for under the node's partition id at every level from 1 to the
         // node's own maximum link level.
         int partitionId = n.getPartitionId();
         boolean found = false;
         for(int level = 1; level <= n.getMaxLinkLevel(); level++) {
           LogicalPartition p = cache.getPartition(partitionId, level);
           if(p != null) {
             LogicalNetLink l = p.getLink(linkId);
             if(l != null) {
               found  = true;
               allLinks.put(linkId, l.toStandAloneLink());
               break;
             }
           }
         }
         
         // The link is only looked up in cache when its start node was cached; otherwise it is
         // read from disk below.
         if(!found) linksToRead.add(linkId);
       }
       else {
         nodesToRead.add(nodeId);
         linksToRead.add(linkIds[j]);
       }
     }

     // start searching for the last node
     LogicalNetNode n = getCachedNode(nodeIds[nodeIds.length - 1], udios);
     // The last node has no outgoing link, so only the node itself is looked up.
     if(n != null)
       allNodes.put(nodeIds[nodeIds.length - 1], n.toStandAloneNode());
     else nodesToRead.add(nodeIds[nodeIds.length - 1]);
   }

   // these are the remaining nodes that were not found in cache
   LogicalNode[] nodes;
   LogicalLink[] links;
   if(nodesToRead.size() > 0) {
     // Results are stored by their own ids, so the order of the superclass result does not matter
     // here.
     nodes = super.readLogicalNodes(nodesToRead.toArray(), udios);
     for(int i = 0; i < nodes.length; i++){
       LogicalNode n = nodes[i];
       allNodes.put(n.getId(), n);
     }
   }
   
   // Collects links whose start node was not cached, and links not found in any partition of a
   // cached start node.
   if(linksToRead.size() > 0) {
     links = super.readLogicalLinks(linksToRead.toArray(), udios);
     for(int i = 0; i < links.length; i++) {
       LogicalLink l = links[i];
       allLinks.put(l.getId(), l);
     }
   }
    
  return new Object[] {allNodes, allLinks};
  }
  
  private LogicalNetNode getCachedNode(long nodeId, LODUserDataIO[] udios)
    throws LODNetworkException {    
    // Same level scan as readLogicalNode, but it returns the cached net node itself and leaves
    // conversion to the caller. It returns null when no level holds the node.
    int numberOfLinkLevels = readMaximumLinkLevel();
    
    // look into the cache
    int partitionId = -1;
    for(int level = 1; level <= numberOfLinkLevels; level++) {
      partitionId = cache.getNodePartitionId(nodeId, level);
      if(partitionId != -1) {
        LogicalPartition p = cache.getPartition(partitionId, level);
        if(p != null) {
          if(udios != null && udios.length > 0)
            super.readUserData(p, udios);

          LogicalNetNode n = p.getNode(nodeId);
          if(n != null) {
            // found it, return it
            return n;
          }
        }
      }
    }
    return null;
  }
  
  public LeveledNetworkCache getNetworkCache() {
    return cache;
  }
  
  /**
   * Every read method uses the cache set here from then on; the cache built from the constructor's
   * policies is no longer used.
   */
  public void setNetworkCache(LeveledNetworkCache cache) {
    this.cache = cache;
  }

  public void updateNetworkCache(int thisLevel, NetworkUpdate update)
      throws LODNetworkException {
    LeveledNetworkCache linc = getNetworkCache();
    // Only partitions already cached at this level are updated; partitions read later come fresh
    // from the database.
    LongHashMap partitionMap = linc.getPartitions(thisLevel);
    long[] deletedNodes = update.getDeletedNodeIds();
    long[] deletedLinks = update.getDeletedLinkIds();
    // Every deleted node and link id is removed from every cached partition, whichever partition
    // held it.
    for(Iterator i = partitionMap.valuesIterator(); i.hasNext(); ) {
      LogicalPartition lp = (LogicalPartition)i.next();
      int partitionId = lp.getPartitionId();
      // remove nodes / links first
      for(int j = 0; j < deletedNodes.length; j++)
        lp.removeNode(deletedNodes[j]);
      for(int j = 0; j < deletedLinks.length; j++)
        lp.removeLink(deletedLinks[j]);
      // Each partition then applies its own update, looked up by partition id. After the loop, the
      // level's node count is reset to -1, so the next readNumberOfNodes rereads it.
      lp.update(update.getPartitionUpdate(partitionId));
    }
    
    // the number of nodes for this level is not settled any more
    linc.setNumberOfNodes(-1, thisLevel);
  }
}
