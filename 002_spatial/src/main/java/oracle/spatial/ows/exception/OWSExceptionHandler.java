package oracle.spatial.ows.exception;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Turns an OWSException into the exception report of one service version.
 */
public interface OWSExceptionHandler
{
  /**
   * Logs the exception together with the servlet name and install id it is given.
   */
  void logException(String servletName, String installId, OWSException owsex);

  /** Builds the report in a new document and returns its root. */
  XMLElement createExceptionReport(OWSException owsex);

  /** Builds the report as the root of doc and returns it. */
  XMLElement createExceptionReport(OWSException owsex, XMLDocument doc);
}
