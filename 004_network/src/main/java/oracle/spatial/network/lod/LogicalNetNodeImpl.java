/*
 * Keeps a node's incoming and outgoing links in two arrays that fill from index zero, with a
 * last-used index for each array that tracks how many slots hold links. Adding a link appends it
 * and grows a full array by one slot. Removing a link shifts the later links left and shrinks the
 * array to the remaining count. Link and neighbour queries scan these arrays, skip empty slots,
 * can drop inactive entries, and remove duplicates through a map keyed by link id or a set of node
 * ids.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import oracle.spatial.util.Logger;

public class LogicalNetNodeImpl extends LogicalNodeImpl implements LogicalNetNode {

	private static final Logger logger = Logger.getLogger(LogicalNetNodeImpl.class.getName());
	
	/**
	 * Direction codes for neighbour lookups; BOTH is the sum of IN and OUT, and it merges the
	 * results of the two.
	 */
	private static final int DIRECTION_IN      = 1;
	private static final int DIRECTION_OUT     = 2;
	private static final int DIRECTION_BOTH    = DIRECTION_IN + DIRECTION_OUT;
	
	private int partitionId = 0;
	
	private LogicalNetLink[] inLinks;

	private LogicalNetLink[] outLinks;
	
	// index of last non null value in inLinks
	private int currInLinkIdx = -1;
	
	// index of last non null value in outLinks
	private int currOutLinkIdx = -1;
	
	/**
	 * The estimated counts only size the starting arrays; any slots beyond the links actually
	 * added stay null.
	 */
	public LogicalNetNodeImpl(long id, int partitionId, double cost, boolean isActive, int maxLinkLevel, int estimatedIncomingLinks, int estimatedOutgoingLinks, CategorizedUserData cud) {
                super(id, cost, isActive, maxLinkLevel, cud);
		this.partitionId = partitionId;
		this.inLinks = new LogicalNetLink[estimatedIncomingLinks];
		this.outLinks = new LogicalNetLink[estimatedOutgoingLinks];
	}

	// from LogicalNetNode interface
	public int getPartitionId() {
		return this.partitionId;
	}

	public void setPartitionId(int partitionId) {
		this.partitionId = partitionId;
	}

	public LogicalNetLink[] getInLinks(boolean isActiveOnly) {
		// Without filtering, the backing array itself is returned, including unused null slots
		// past the last link, and writing to it changes this node.
		if (!isActiveOnly) {
			return this.inLinks;
		}
	
		if (this.inLinks == null) {
			return null;
		}
	
		// Filtering builds a new array that holds only the non-null active links, in the order
		// they are stored.
		ArrayList list = new ArrayList(this.inLinks.length);
		for (int idx = 0; idx < this.inLinks.length; ++idx) {
			LogicalNetLink link  = this.inLinks[idx];
			if (link != null && link.isActive()) {
				list.add(link);
			}
		}
	
		return (LogicalNetLink[])list.toArray(new LogicalNetLink[0]);	
	}
	
	public LogicalNetLink[] getOutLinks(boolean isActiveOnly) {
		if (!isActiveOnly) {
			return this.outLinks;
		}

		if (this.outLinks == null) {
			return null;
		}
	
		ArrayList list = new ArrayList(this.outLinks.length);
		for (int idx = 0; idx < this.outLinks.length; ++idx) {
			LogicalNetLink link  = this.outLinks[idx];
			if (link != null && link.isActive()) {
				list.add(link);
			}
		}
	
		return (LogicalNetLink[])list.toArray(new LogicalNetLink[0]);	
	}

	public LogicalNetLink[] getIncidentLinks(boolean isActiveOnly) {
		// Keying by link id means that a link stored in both the in and out arrays is returned
		// only once.
		LongHashMap map = new LongHashMap(this.getNumberOfInLinks() + this.getNumberOfOutLinks());

		// add in links to hash map
		if (this.inLinks != null) {
			for (int idx = 0; idx < this.inLinks.length; ++idx) {
				LogicalNetLink link = this.inLinks[idx];
				if (link != null) {
					if (!isActiveOnly || link.isActive()) {
						map.put(link.getId(), link);
					}
				}
			}
		}
		
		// add out links to hash map
		if (this.outLinks != null) {
			for (int idx = 0; idx < this.outLinks.length; ++idx) {
				LogicalNetLink link = this.outLinks[idx];
				if (link != null) {
					if (!isActiveOnly || link.isActive()) {
						map.put(link.getId(), link);
					}
				}
			}
		}

		return mapToArray(map);
	}

	/**
	 * Copies the map's values into an array; a null map gives an empty array.
	 */
	private LogicalNetLink[] mapToArray(LongHashMap map) {
		LogicalNetLink[] links = null;
		
		if (map != null) {
			// link map to array
			ArrayList linkList = new ArrayList();
			Iterator iter = map.valuesIterator();
			while (iter.hasNext()) {
				LogicalNetLink link = (LogicalNetLink)iter.next();
				linkList.add(link);
			}
			
			links = new LogicalNetLink[linkList.size()];
			links = (LogicalNetLink[])linkList.toArray(links);
		} else {
			links = new LogicalNetLink[0];
		}

		return links;
	}

	/**
	 * Counts the links added, which can be smaller than the array length when the starting
	 * estimate was larger.
	 */
	public int getNumberOfInLinks() {
		return this.currInLinkIdx + 1;
	}

	public int getNumberOfOutLinks() {
		return this.currOutLinkIdx + 1;
	}

	/**
	 * Returns the same array when it is already long enough; otherwise it copies into a new array
	 * of exactly the requested length.
	 */
	private LogicalNetLink[] extendArray(LogicalNetLink[] oldArray, int requestedMinLength) {
		if (requestedMinLength <= oldArray.length) {
			return oldArray;
		}

		LogicalNetLink[] newArray = new LogicalNetLink[requestedMinLength];
		System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
		return newArray;
	}
	
	public void addInLink(LogicalNetLink link) {
		// if inLinks is full, extend it
		if (this.currInLinkIdx == this.inLinks.length - 1) {
			this.inLinks = extendArray(this.inLinks, this.inLinks.length + 1);
		}
		this.inLinks[++this.currInLinkIdx] = link;
	}
	
	public void addOutLink(LogicalNetLink link) {
		// if outLinks is full, extend it
		if (this.currOutLinkIdx == this.outLinks.length - 1) {
			this.outLinks = extendArray(this.outLinks, this.outLinks.length + 1);
		}
		this.outLinks[++this.currOutLinkIdx] = link;
	}

	public long[] getPreviousNodeIds(boolean isActiveOnly) {		
		return getAdjacentNodeIds(isActiveOnly, DIRECTION_IN);
	}
	
	public long[] getNextNodeIds(boolean isActiveOnly) {
		return getAdjacentNodeIds(isActiveOnly, DIRECTION_OUT);
	}

	public long[] getAdjacentNodeIds(boolean isActiveOnly) {
		return getAdjacentNodeIds(isActiveOnly, DIRECTION_BOTH);
	}

	/**
	 * Unpacks the set of neighbour ids into a primitive array, in the set's iteration order.
	 */
	private long[] getAdjacentNodeIds(boolean isActiveOnly, int direction) {
		long[] ids = null;

		HashSet adjacentNodeIdSet = getAdjacentNodeIdSet(isActiveOnly, direction);
		if (adjacentNodeIdSet != null) {
			ids = new long[adjacentNodeIdSet.size()];
			int d = 0;
			Iterator iter = adjacentNodeIdSet.iterator();
			while (iter.hasNext()) {
				Long id = (Long)iter.next();
				ids[d++] = id.longValue();
			}
		} else {
			ids = new long[0];
		}

		return ids;
	}

	/**
	 * For BOTH, the out-neighbours are added into the in-neighbour set, so a node reached both
	 * ways appears once. An unknown direction returns null, and the caller turns that into an
	 * empty array.
	 */
	private HashSet getAdjacentNodeIdSet(boolean isActiveOnly, int direction) {
		HashSet prevNodeIdSet = null;
		HashSet nextNodeIdSet = null;
		HashSet adjacentNodeIdSet = null;
		
		switch (direction) {
			case DIRECTION_IN:
				adjacentNodeIdSet = getAdjacentNodeIdSet(isActiveOnly, getInLinks(isActiveOnly));
				break;
			case DIRECTION_OUT:
				adjacentNodeIdSet = getAdjacentNodeIdSet(isActiveOnly, getOutLinks(isActiveOnly));
				break;
			case DIRECTION_BOTH:
				prevNodeIdSet = getAdjacentNodeIdSet(isActiveOnly, DIRECTION_IN);
				nextNodeIdSet = getAdjacentNodeIdSet(isActiveOnly, DIRECTION_OUT);
				adjacentNodeIdSet = prevNodeIdSet;
				if (adjacentNodeIdSet != null) {
					adjacentNodeIdSet.addAll(nextNodeIdSet);
				} else {
					adjacentNodeIdSet = nextNodeIdSet;
				}
				break;
			default:
				break;
		}

		return adjacentNodeIdSet;
	}

	private HashSet getAdjacentNodeIdSet(boolean isActiveOnly, LogicalNetLink[] links) {
		HashSet nodeIdSet = new HashSet();

		if (links != null) {
			for (int idx = 0; idx < links.length; ++idx) {
				LogicalNetLink link = links[idx];
				if (link == null) {
					continue;
				}
				
				if (isActiveOnly && !link.isActive()) {
					continue;
				}
					
				// Takes the end that is not this node; for a self-loop both ends are this node, so
				// its own id is added.
				LogicalNetNode node = link.getStartNode();
				if (node.getId() == this.getId()) {
					node = link.getEndNode();
				}
					
				// With filtering on, an inactive neighbour is skipped even when the link itself is
				// active.
				if (isActiveOnly && !node.isActive()) {
					continue;
				}
					
				nodeIdSet.add(Long.valueOf(node.getId()));
			}
		}

		return nodeIdSet;
	}

	public void removeInLink(long linkId) {
		if (removeLink(linkId, inLinks, this.currInLinkIdx)) {
			// Example: with links a, b, c and a last index of 2, removing b shifts them to a, c,
			// c. The first two are then copied into a new array of length 2, and the index drops
			// to 1.
			LogicalNetLink[] newLinks = new LogicalNetLink[this.currInLinkIdx];
			System.arraycopy(inLinks, 0, newLinks, 0, this.currInLinkIdx);
			this.inLinks = newLinks;
			--this.currInLinkIdx;
		}
	}
	
	public void removeOutLink(long linkId) {
		if (removeLink(linkId, outLinks, this.currOutLinkIdx)) {
			LogicalNetLink[] newLinks = new LogicalNetLink[this.currOutLinkIdx];
			System.arraycopy(outLinks, 0, newLinks, 0, this.currOutLinkIdx);
			this.outLinks = newLinks;
			--this.currOutLinkIdx;
		}
	}

	/**
	 * Searches only the filled slots up to the last index and removes the first link with a
	 * matching id. It returns false when no link matches, and the array is then left as it was.
	 */
	private static boolean removeLink(long linkId, LogicalNetLink[] links, int linksLastIndex) {
		if (links == null) {
			return false;
		}
		
		LogicalNetLink link = null;
		int idx = 0;
		for (link = null; idx <= linksLastIndex; ++idx) {
			link = links[idx];
			if (link != null) {
				if (link.getId() == linkId) {
					shiftLeft(links, idx, linksLastIndex);
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Moves each later link one slot left, which leaves a duplicate in the last filled slot; the
	 * caller drops that slot when it copies into a shorter array.
	 */
	private static void shiftLeft(LogicalNetLink[] links, int fromIndex, int linksLastIndex) {
		for (int index = fromIndex; index < linksLastIndex; ++index) {
			links[index] = links[index + 1];
		}
	}

	/**
	 * Keeps the id, cost, activity, maximum link level and user data, but drops the partition and
	 * the links.
	 */
	public LogicalNode toStandAloneNode() {
	    return new LogicalNodeImpl(getId(), getCost(), isActive(), getMaxLinkLevel(), getCategorizedUserData());
	}

	public Object clone() throws CloneNotSupportedException {
            CategorizedUserData clonedCud = null;
            CategorizedUserData cud = getCategorizedUserData();
            if (cud != null) {
                clonedCud = (CategorizedUserData) cud.clone();
            }
            // The copy has cloned user data and arrays sized to the current link counts, but it
            // holds no links.
            LogicalNetNodeImpl clone = new LogicalNetNodeImpl(getId(), getPartitionId(), getCost(), isActive(), getMaxLinkLevel(), getNumberOfInLinks(), getNumberOfOutLinks(), clonedCud);
            return clone;
    }
}
