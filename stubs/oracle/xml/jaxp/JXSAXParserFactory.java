/*
 * Stand-in for the maker's XML parser class oracle.xml.jaxp.JXSAXParserFactory: the JAXP
 * SAXParserFactory of the parser, handing on to the JDK's own SAX parser factory.
 */
package oracle.xml.jaxp;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class JXSAXParserFactory extends SAXParserFactory
{
  private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

  public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
  {
    factory.setNamespaceAware(isNamespaceAware());
    factory.setValidating(isValidating());
    return factory.newSAXParser();
  }

  public void setFeature(String name, boolean value)
    throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
  {
    factory.setFeature(name, value);
  }

  public boolean getFeature(String name)
    throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
  {
    return factory.getFeature(name);
  }
  public void setSchema(Schema schema)
  {
    factory.setSchema(schema);
  }

  public Schema getSchema()
  {
    return factory.getSchema();
  }

  public void setXIncludeAware(boolean state)
  {
    factory.setXIncludeAware(state);
  }

  public boolean isXIncludeAware()
  {
    return factory.isXIncludeAware();
  }
}
