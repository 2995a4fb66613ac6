/*
 * Stand-in for the maker's XML parser class oracle.xml.parser.v2.XMLParser: the settings of a
 * parser (validation mode, whitespace, error stream, entity resolver, schema). DOMParser does
 * the parsing.
 */
package oracle.xml.parser.v2;

import java.io.OutputStream;
import java.io.PrintStream;

import oracle.xml.parser.schema.XMLSchema;

import org.xml.sax.EntityResolver;

public abstract class XMLParser
{
  /** Validation mode: check well-formedness only. Any other mode validates. */
  public static final int NONVALIDATING = 0;

  int validationMode = NONVALIDATING;
  boolean preserveWhitespace = true;
  boolean showWarnings = false;
  PrintStream errorStream = System.err;
  EntityResolver entityResolver;
  XMLSchema schema;

  /**
   * NONVALIDATING, or a validating mode: the document is then checked against the schema set
   * with setXMLSchema, else against its DTD or the schemas it names.
   */
  public void setValidationMode(int mode)
  {
    validationMode = mode;
  }

  /** true: validate against the DTD or the named schemas; false: NONVALIDATING. */
  public void setValidationMode(boolean validate)
  {
    validationMode = validate ? 1 : NONVALIDATING;
  }

  /** false drops the text nodes that hold only whitespace; they are kept by default. */
  public void setPreserveWhitespace(boolean flag)
  {
    preserveWhitespace = flag;
  }

  /** Where warnings and errors are reported. */
  public void setErrorStream(OutputStream out)
  {
    errorStream = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out, true);
  }

  public void showWarnings(boolean flag)
  {
    showWarnings = flag;
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    entityResolver = resolver;
  }

  /** The schema a validating parse checks the document against. */
  public void setXMLSchema(XMLSchema schema)
  {
    this.schema = schema;
  }
}
