/*
 * Records statistics for one distinct term of a basic graph pattern: its position, node type code,
 * in-degree and out-degree, number of occurrences and the indexes of the triples that hold it. The
 * Increment methods and addToAliasList update these as further occurrences are found.
 */
package oracle.spatial.rdf.server;

import java.util.Vector;

public class BGPNodeInfo
{
  public String name;
  String uniqueId;
  public String position;
  public String type;
  public int in_degree;
  public int out_degree;
  public int occurences;
  /**
   * Triple indexes in the order they were added, one entry per occurrence.
   */
  public Vector<Integer> aliases;
  
  public BGPNodeInfo(String name, String set, String position, String type, int in_degree, int out_degree, int occur)
  {
    this.name = name;
    uniqueId = set;
    this.position = position;
    this.type = type;
    this.in_degree = in_degree;
    this.out_degree = out_degree;
    occurences = occur;
    aliases = new Vector();
  }
  
  public void IncrementInDegree()
  {
    in_degree += 1;
  }
  
  public void addToAliasList(int triple)
  {
    aliases.add(new Integer(triple));
  }
  
  public void IncrementOutDegree()
  {
    out_degree += 1;
  }
  
  public void IncrementOccurences()
  {
    occurences += 1;
  }
  
  public static void dumpVector(Vector set)
  {
    for (int i = 0; i < set.size(); i++) {
      System.out.println("Entry#" + i + " =>" + set.elementAt(i) + "\n");
    }
  }
  
  public String toString()
  {
    return name + "," + position + "," + type + "," + in_degree + "," + out_degree + "," + occurences;
  }
}
