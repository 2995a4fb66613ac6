package oracle.spatial.rdf.server;

import java.util.List;

/**
 * Generates the SQL of the extension functions of a SPARQL FILTER (text, spatial, ...), keyed by
 * function IRI in SQLGenContext.funcHandMap.
 */
public interface FilterFuncHandler {

  /**
   * @param args         one string array a function argument, as Filter builds them
   * @param functionName the function IRI
   * @param options      handler specific options
   * @return the SQL of the call, "" when the handler does not know the function
   */
  public String genSQL(List<String[]> args, String functionName, String options)
    throws RDFException;
}
