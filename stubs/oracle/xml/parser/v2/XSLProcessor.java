/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XSLProcessor: compiles XSL
 * stylesheets and applies them to documents, on javax.xml.transform.
 */
package oracle.xml.parser.v2;

import java.io.Reader;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

public class XSLProcessor
{
  public XSLStylesheet newXSLStylesheet(Reader xsl) throws XSLException
  {
    try
    {
      return new XSLStylesheet(TransformerFactory.newInstance().newTemplates(new StreamSource(xsl)));
    }
    catch (TransformerException e)
    {
      throw new XSLException("XSL stylesheet: " + e.getMessageAndLocation(), e);
    }
  }

  /** The result of applying the stylesheet to doc, as a fragment of a new document. */
  public XMLDocumentFragment processXSL(XSLStylesheet xsl, XMLDocument doc) throws XSLException
  {
    XMLDocumentFragment result = (XMLDocumentFragment) new XMLDocument().createDocumentFragment();
    try
    {
      xsl.templates.newTransformer().transform(new DOMSource(doc), new DOMResult(result));
    }
    catch (TransformerException e)
    {
      throw new XSLException("XSL transformation: " + e.getMessageAndLocation(), e);
    }
    return result;
  }
}
