/*
 * Holds the default and named graph IRIs of a SPARQL query's dataset in two lists, and prints them
 * for debugging.
 */
package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A SPARQL 1.1 Source Descriptor.
 */
public class SparqlSourceDescriptor {

  private Collection<String> defaultGraphs;
  private Collection<String> namedGraphs;

  public SparqlSourceDescriptor() {
    defaultGraphs = new ArrayList<String>();
    namedGraphs = new ArrayList<String>();
  }

  public SparqlSourceDescriptor(Collection<String> defaultGraphList,
      Collection<String> namedGraphList) {
    // The given collections are copied into new lists, so later changes to them don't reach this
    // descriptor; clone relies on this to give the copy its own lists.
    defaultGraphs = new ArrayList<String>();
    defaultGraphs.addAll(defaultGraphList);

    namedGraphs = new ArrayList<String>();
    namedGraphs.addAll(namedGraphList);
  }

  protected Object clone() throws CloneNotSupportedException {
    return new SparqlSourceDescriptor(defaultGraphs, namedGraphs);
  }

  /**
   * Duplicates are kept: adding the same IRI twice lists it twice.
   */
  public void addDefaultGraph(String iri) {
    defaultGraphs.add(iri);
  }

  public void addNamedGraph(String iri) {
    namedGraphs.add(iri);
  }

  /**
   * Returns the live list, so changes a caller makes alter this descriptor.
   */
  public Collection<String> getDefaultGraphs() {
    return defaultGraphs;
  }

  public Collection<String> getNamedGraphs() {
    return namedGraphs;
  }

  /**
   * Build a string with the source descriptor
   * @param prefix prefix
   * @return String of graphs
   */
  public String toString(String prefix) {
    String srcDescBuf = prefix + "====== Source Desc ========\n";

    srcDescBuf += prefix + "Default Graphs [";
    for (String graph: defaultGraphs)
      srcDescBuf += " " + graph;
    srcDescBuf += "]\n";

    srcDescBuf += prefix + "Named Graphs [";
    for (String namedGraph: namedGraphs)
      srcDescBuf += " " + namedGraph;
    srcDescBuf += "]\n";

    srcDescBuf += prefix + "============================\n";
    return srcDescBuf;
  }
}
