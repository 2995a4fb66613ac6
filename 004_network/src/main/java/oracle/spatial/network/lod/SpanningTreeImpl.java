/*
 * Collects link IDs in a list and sums their cost vectors element by element. After complete(),
 * the IDs sit in an array that getLinks returns from then on.
 */
package oracle.spatial.network.lod;

import java.util.ArrayList;

public class SpanningTreeImpl implements SpanningTree
{
    private ArrayList<Long> linkList = new ArrayList<Long>();
    private long[] links = null;
    private double[] costs = null;
    private boolean completed = false;
    
    public void addLink(long link, double[] linkCosts) 
    {
        linkList.add(link);
        
        // The cost array is sized by the first vector added, and later vectors must be at least
        // that long. For example, adding {2,5} and then {3,1} gives {5,6}.
        if (this.costs == null)
        {
            this.costs = new double[linkCosts.length];
        }
        for (int i=0; i<this.costs.length; i++)
        {
            costs[i] += linkCosts[i];
        }
    }

    public void complete()
    {
        this.completed = true;
        this.links = new long[linkList.size()];
        for (int i=0; i<this.links.length; i++)
        {
            this.links[i] = linkList.get(i);
        }
        linkList.clear();
    }
    
    public long[] getLinks() 
    {
        // Before complete(), each call builds a fresh array from the list.
        if (!this.completed)
        {
            this.links = new long[linkList.size()];
            for (int i=0; i<this.links.length; i++)
            {
                this.links[i] = linkList.get(i);
            }
        }
        return this.links;
    }
    
    public double[] getCosts() 
    {
        // Null if no link was ever added.
        return this.costs;
    }
}
