/*
 * Keeps an ordered list of triple blocks plus a map of per-term statistics derived from it. Each
 * way of adding triples appends to the list and then calls populateElements to rebuild the map.
 * SPARQLTriplesBlock inputs are first converted through their subject, predicate and object nodes.
 * Equality and hash code depend only on the triple list, while toString prints both the triples
 * and the statistics.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BasicGraphPattern
{
  List<TriplesBlock> TBList;
  /**
   * Keyed by term text, a comma and the position digit (0 subject, 1 predicate, 2 object), so a
   * term used both as subject and as object gets two separate entries.
   */
  Map<String, BGPNodeInfo> BGPelements;
  
  public BasicGraphPattern()
  {
    TBList = new ArrayList();
    BGPelements = new HashMap();
  }
  
  public void populateTriplesList(List<TriplesBlock> l)
  {
    TBList.addAll(l);
    populateElements();
  }
  
  public void addTriplesBlock(TriplesBlock t)
  {
    TBList.add(t);
    // Cleared first because populateElements only adds to existing entries; without this, every
    // earlier triple would be counted again.
    BGPelements.clear();
    populateElements();
  }
  
  private static TriplesBlock toTriplesBlock(SPARQLTriplesBlock ttb, SQLGenContext ctx)
  {
    SimpleNode[] nodes = new SimpleNode[3];
    nodes[0] = ttb.getSubject();
    nodes[1] = ttb.getPredicate();
    nodes[2] = ttb.getObject();
    return new TriplesBlock(nodes, ctx);
  }
  
  public void addTriplesBlock(SPARQLTriplesBlock ttb, SQLGenContext ctx)
  {
    addTriplesBlock(toTriplesBlock(ttb, ctx));
  }
  
  public void addAll(List<? extends SPARQLTriplesBlock> l, SQLGenContext ctx)
  {
    for (SPARQLTriplesBlock ttb : l) {
      TBList.add(toTriplesBlock(ttb, ctx));
    }
    BGPelements.clear();
    populateElements();
  }
  
  public List<TriplesBlock> getTriplesList()
  {
    return Collections.unmodifiableList(TBList);
  }
  
  /**
   * Scans triples from last to first, and within each triple takes object, then predicate, then
   * subject. ctr counts new keys, so uniqueId numbers follow that reverse order. For a single
   * triple, the object key gets "0", the predicate "1" and the subject "2".
   */
  private void populateElements()
  {
    int ctr = 0;
    for (int i = TBList.size() - 1; i >= 0; i--)
    {
      TriplesBlock tb = (TriplesBlock)TBList.get(i);
      for (int j = 2; j >= 0; j--)
      {
        String element = null;
        switch (j)
        {
        case 0: 
          element = tb.getSubject().toString();
          break;
        case 1: 
          element = tb.getPredicate().toString();
          break;
        case 2: 
          element = tb.getObject().toString();
          break;
        default: 
          element = "";
        }
        element = element + "," + new Integer(j).toString();
        if (!BGPelements.containsKey(element))
        {
          BGPNodeInfo node = null;
          // A first sighting starts with occurrences 1. A subject has out-degree 1 and in-degree
          // 0, an object the reverse, and a predicate -1 for both, since its degrees are never
          // incremented.
          if (j == 0)
          {
            node = new BGPNodeInfo(element, new Integer(ctr).toString(), "subject", Integer.toString(tb.getSubject().getType()), 0, 1, 1);
            
            node.addToAliasList(i);
          }
          if (j == 1)
          {
            node = new BGPNodeInfo(element, new Integer(ctr).toString(), "predicate", Integer.toString(tb.getPredicate().getType()), -1, -1, 1);
            
            node.addToAliasList(i);
          }
          if (j == 2)
          {
            node = new BGPNodeInfo(element, new Integer(ctr).toString(), "object", Integer.toString(tb.getObject().getType()), 1, 0, 1);
            
            node.addToAliasList(i);
          }
          BGPelements.put(element, node);
          ctr++;
        }
        else
        {
          // A repeat sighting records the triple index and bumps the occurrence count, plus the
          // out-degree for a subject or the in-degree for an object. A term that is subject of
          // triples 0 and 1 ends with out-degree 2, occurrences 2 and aliases [1, 0].
          BGPNodeInfo begpnode = (BGPNodeInfo)BGPelements.get(element);
          begpnode.addToAliasList(i);
          if (j == 0)
          {
            begpnode.IncrementOutDegree();
            begpnode.IncrementOccurences();
          }
          if (j == 1) {
            begpnode.IncrementOccurences();
          }
          if (j == 2)
          {
            begpnode.IncrementInDegree();
            begpnode.IncrementOccurences();
          }
        }
      }
    }
  }
  
  public int numTriples()
  {
    return TBList.size();
  }
  
  @Override
  public int hashCode()
  {
    int result = 17;
    result = 31 * result + (getTriplesList() == null ? 0 : getTriplesList().hashCode());
    return result;
  }
  
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if ((obj instanceof BasicGraphPattern))
    {
      BasicGraphPattern bgp = (BasicGraphPattern)obj;
      if ((getTriplesList() == null) && (bgp.getTriplesList() == null)) {
        return true;
      }
      if ((getTriplesList() != null) && (bgp.getTriplesList() != null) && (getTriplesList().equals(bgp.getTriplesList()))) {
        return true;
      }
    }
    return false;
  }
  
  public String toString()
  {
    String bgp = new String();
    for (TriplesBlock tb : TBList) {
      bgp = bgp + tb.toString() + "\n";
    }
    // HashMap iteration order is unspecified, so the statistics lines follow no fixed order.
    Iterator iter = BGPelements.keySet().iterator();
    String key;
    while (iter.hasNext())
    {
      key = (String)iter.next();
      bgp = bgp + ((BGPNodeInfo)BGPelements.get(key)).toString() + "\n";
    }
    return bgp;
  }
  
  public String toString(String indent)
  {
    String bgp = new String();
    for (TriplesBlock tb : TBList) {
      bgp = bgp + indent + tb.toString() + "\n";
    }
    Iterator iter = BGPelements.keySet().iterator();
    String key;
    while (iter.hasNext())
    {
      key = (String)iter.next();
      bgp = bgp + indent + ((BGPNodeInfo)BGPelements.get(key)).toString() + "\n";
    }
    return bgp;
  }
}
