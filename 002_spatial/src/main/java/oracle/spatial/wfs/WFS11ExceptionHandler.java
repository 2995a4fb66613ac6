/*
 * Renders an OWSException as an OWS ExceptionReport XML element through one shared instance;
 * logging does nothing. Both report builders create an ows:ExceptionReport root that declares the
 * ows and xsi namespaces. They point xsi:schemaLocation at owsExceptionReport.xsd under
 * WFSConstants.WFS_EX_XSD_DIR, set version 1.0.0, and attach the ows:Exception child that the
 * exception builds itself.
 */
package oracle.spatial.wfs;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandler;
import oracle.spatial.ws.cache.CacheConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class WFS11ExceptionHandler implements OWSExceptionHandler
{
  /**
   * Created once at class load; the private constructor keeps callers from making others, so
   * getInstance always returns this object.
   */
  private static final WFS11ExceptionHandler INSTANCE =
    new WFS11ExceptionHandler();
  
  private WFS11ExceptionHandler()
  {
    super();
  }
  
  public static WFS11ExceptionHandler getInstance()
  {
    return INSTANCE;
  }
  
  /**
   * Has an empty body, so exceptions passed here are not recorded anywhere.
   */
  public void logException(String servletName, String installId, OWSException owsex)
  {
  }
  
  public XMLElement createExceptionReport(OWSException owsex)
  {
    XMLDocument doc = new XMLDocument();
    doc.setEncoding("UTF-8");
    XMLElement exceptionReportElem = (XMLElement)doc.createElementNS("http://www.opengis.net/ows", "ows:ExceptionReport");
    exceptionReportElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows", "http://www.opengis.net/ows");
    exceptionReportElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", 
      CacheConstants.XSI_URL);
    exceptionReportElem.setAttribute("xsi:schemaLocation",
      "http://www.opengis.net/ows " + WFSConstants.WFS_EX_XSD_DIR + "owsExceptionReport.xsd");
    exceptionReportElem.setAttribute("version", "1.0.0");
    doc.appendChild(exceptionReportElem);
    // The exception builds its ows:Exception element in the same document as the root, so the
    // element can be appended directly without importing it.
    XMLElement exceptionElem = owsex.createExceptionReportElement(doc, "http://www.opengis.net/ows", 
      "ows:Exception");
    exceptionReportElem.appendChild(exceptionElem);
    return exceptionReportElem;
  }
  
  /**
   * Builds the same report, but inside the caller's document, where it becomes the document
   * element. The document must not already have a root, since a DOM document holds only one, and
   * its encoding is overwritten with UTF-8.
   */
  public XMLElement createExceptionReport(OWSException owsex, XMLDocument doc)
  {
    doc.setEncoding("UTF-8");
    XMLElement exceptionReportElem = (XMLElement)doc.createElementNS("http://www.opengis.net/ows", "ows:ExceptionReport");
    exceptionReportElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ows", "http://www.opengis.net/ows");
    exceptionReportElem.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", 
      CacheConstants.XSI_URL);
    exceptionReportElem.setAttribute("xsi:schemaLocation",
      "http://www.opengis.net/ows " + WFSConstants.WFS_EX_XSD_DIR + "owsExceptionReport.xsd");
    exceptionReportElem.setAttribute("version", "1.0.0");
    doc.appendChild(exceptionReportElem);
    XMLElement exceptionElem = owsex.createExceptionReportElement(doc, "http://www.opengis.net/ows", 
      "ows:Exception");
    exceptionReportElem.appendChild(exceptionElem);
    return exceptionReportElem;
  }
}
