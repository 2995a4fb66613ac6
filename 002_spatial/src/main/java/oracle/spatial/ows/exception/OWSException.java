package oracle.spatial.ows.exception;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Base class of the OGC Web Services (OWS 1.0.0) exceptions. Each subclass
 * names one exceptionCode of the OWS exception report; the text, the locator
 * (the request parameter at fault) and the context (where it was raised) are
 * carried for the report and for logging.
 */
public abstract class OWSException extends Exception
{
  private String text;
  private String locator;
  private String context;

  protected OWSException(String text, String locator, String context,
                         Throwable cause)
  {
    // The text is also the Throwable message, so getMessage and getText return the same string.
    super(text, cause);
    this.text = text;
    this.locator = locator;
    this.context = context;
  }

  /**
   * The exceptionCode value of the OWS exception report, e.g.
   * "InvalidParameterValue".
   */
  public abstract String getExceptionCode();

  public String getText()
  {
    return text;
  }

  public String getLocator()
  {
    return locator;
  }

  public String getContext()
  {
    return context;
  }

  /**
   * Builds the exception element (qualified name qName in namespace nsUrl) in
   * doc: the exceptionCode attribute, the locator attribute when there is one,
   * and the text as an ExceptionText child in the same namespace.
   */
  public XMLElement createExceptionReportElement(XMLDocument doc, String nsUrl,
                                                 String qName)
  {
    XMLElement exceptionElem = (XMLElement)doc.createElementNS(nsUrl, qName);
    exceptionElem.setAttribute("exceptionCode", getExceptionCode());
    // A null locator leaves the attribute out rather than writing an empty one.
    if (locator != null)
      exceptionElem.setAttribute("locator", locator);
    if (text != null)
    {
      // The prefix of qName, colon included, so ExceptionText gets the same prefix:
      // "ows:Exception" gives "ows:ExceptionText". An unprefixed name, or one starting with a
      // colon, gives none.
      int colon = qName.indexOf(':');
      String prefix = (colon > 0) ? qName.substring(0, colon + 1) : "";
      XMLElement textElem =
        (XMLElement)doc.createElementNS(nsUrl, prefix + "ExceptionText");
      textElem.appendChild(doc.createTextNode(text));
      exceptionElem.appendChild(textElem);
    }
    return exceptionElem;
  }

  public String toString()
  {
    // Example: "...: InvalidParameterValue: bad value (locator: typeName) [ctx]". The locator and
    // context parts are left out when null.
    return getClass().getName() + ": " + getExceptionCode() + ": " + text +
      (locator != null ? " (locator: " + locator + ")" : "") +
      (context != null ? " [" + context + "]" : "");
  }
}
