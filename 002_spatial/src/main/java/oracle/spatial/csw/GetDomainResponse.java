package oracle.spatial.csw;

import java.util.Hashtable;

import oracle.xml.parser.v2.XMLDocument;

/**
 * The result of a GetDomain request: per domain (record type) the list of
 * values of the parameter, and the document the response is built in.
 */
public class GetDomainResponse
{
  /**
   * The document exists from construction, so response nodes can be created in it before results
   * are set.
   */
  XMLDocument xmlDocument = new XMLDocument();
  /**
   * Stays null until setDomainResults is called.
   */
  Hashtable domainResults = null;

  public XMLDocument getXMLDocument()
  {
    return xmlDocument;
  }

  public void setDomainResults(Hashtable domainResults)
  {
    this.domainResults = domainResults;
  }

  public Hashtable getDomainResults()
  {
    return domainResults;
  }
}
