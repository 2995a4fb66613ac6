/*
 * Carries a WFS error code and locator alongside a message and an optional wrapped throwable, and
 * turns such an error into an OWS exception report element. The constructors fill the public
 * fields, and getCode and getLocator feed translateWFSErrorResponse. That method maps each known
 * WFS-10xx code to an OWS exception type with a fixed text and passes the result to the WFS 1.1
 * exception handler. The wrapped throwable is kept in a field of its own, not given to the
 * superclass as a cause, so the printStackTrace overrides and toString are what make it appear in
 * printed output.
 */
package oracle.spatial.wfs;

import java.io.PrintStream;
import java.io.PrintWriter;

import oracle.spatial.ows.exception.InvalidParameterValueException;
import oracle.spatial.ows.exception.InvalidUpdateSequenceException;
import oracle.spatial.ows.exception.MissingParameterValueException;
import oracle.spatial.ows.exception.NoApplicableCodeException;
import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.ows.exception.OWSExceptionHandlerFactory;
import oracle.spatial.ows.exception.OWSExceptionHandlerType;
import oracle.spatial.ows.exception.OperationNotSupportedException;
import oracle.spatial.ows.exception.VersionNegotiationFailedException;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.XMLElement;

/**
 * Checked exception, so callers must declare or catch it; the code and locator stay at their empty
 * defaults unless the five-argument constructor is used.
 */
public class WFSException extends Exception
{
  /**
   * Defaults to the empty string, not null, so that translateWFSErrorResponse can call equals on
   * it; an empty code matches no branch and yields the "Undefined Exception" report.
   */
  public String code = "";
  /**
   * Passed through as the OWS locator for the parameter-related codes; for WFS-1017, 1052, 1057
   * and 1058 a null locator is replaced by a fixed parameter name.
   */
  public String locator = "";
  /**
   * Not handed to the Throwable constructor, so getCause() does not return it; only the overrides
   * in this class print or report it.
   */
  public Throwable origException = null;

  /**
   * Shared by all instances and used only to trace the code and locator at finest level during
   * translation.
   */
  static Logger logger = Logger.getLogger("oracle.spatial.wfs.WFSException");

  public WFSException()
  {
    super();
  }

  /**
   * Leaves the message null, so toString on such an instance begins with "Message:null".
   */
  public WFSException(Throwable origException)
  {
    super();
    this.origException = origException;
  }

  public WFSException(String message)
  {
    super(message);
  }

  /**
   * Same as the message-only constructor but also keeps the throwable for printing; code and
   * locator stay empty.
   */
  public WFSException(String message, Throwable origException)
  {
    super(message);

    this.origException = origException;
  }

  /**
   * The only constructor that sets code and locator, and thus the only way to reach a specific
   * branch of translateWFSErrorResponse. A null pCode would make that method fail on its first
   * equals call.
   */
  public WFSException(String pCode, String pLocator, String message,
                      Throwable origException)
  {
    super(message);

    code = pCode;
    locator = pLocator;

    this.origException = origException;
  }

  public String getCode()
  {
    return code;
  }

  public String getLocator()
  {
    return locator;
  }

  /**
   * Routes the no-argument form through the PrintStream override with System.err, so the wrapped
   * throwable also shows up in the default output.
   */
  public void printStackTrace()
  {
    this.printStackTrace(System.err);
  }

  /**
   * Without a wrapped throwable the normal Throwable trace is printed; with one, this exception's
   * own stack frames are replaced by its toString text followed by the wrapped trace.
   */
  public void printStackTrace(PrintWriter p)
  {
    if(origException == null)
      super.printStackTrace(p);
    else
    {
      // Holding the writer's lock keeps the header line and the wrapped trace together when other
      // threads print to the same writer under that lock.
      synchronized(p)
      {
        p.println(this);
        // If the wrapped throwable is itself a WFSException, this dispatches to its override, so a
        // chain of wrapped WFSExceptions prints one header and message per level.
        origException.printStackTrace(p);
      }
    }
  }
  
  /**
   * Mirrors the PrintWriter version for byte streams; both must stay in step so that System.err
   * output and writer output show the same information.
   */
  public void printStackTrace(PrintStream ps)
  {
    if(origException == null)
      super.printStackTrace(ps);
    else
    {
      // Same locking as the writer version, so the two printlns cannot be split by other output
      // made under the stream's lock.
      synchronized(ps)
      {
        ps.println(this);
        origException.printStackTrace(ps);
      }
    }
  }

  /**
   * Used by the println calls above. The text has no class name. For example, a message "bad
   * filter" wrapping an IOException gives "Message:bad filter", a newline, "Original exception :",
   * another newline, then the IOException's toString.
   */
  public String toString()
  {
    String str = "Message:" + this.getMessage() + "\n";

    // Only the wrapped throwable's toString is added, not its trace; callers wanting frames must
    // use printStackTrace.
    if(origException != null)
      str += "Original exception :\n" + origException.toString();

    return str;
  }

  /**
   * Reads the code and locator from the wex argument, not from this instance; the locals below
   * hide the fields of the same names. Each branch builds a single exception and the result is the
   * report element made from it.
   */
  public XMLElement translateWFSErrorResponse(WFSException wex)
  {
    OWSException oex;
    // Dereferenced by equals in every comparison, so a null code throws NullPointerException
    // before any mapping happens.
    String code = wex.getCode();
    String locator = wex.getLocator();

    // Logs the raw values before any null-locator defaulting, so the log can show "locator: null"
    // even where the report carries a fixed name.
    logger.finest("locator: " + locator + " code: " + code);

    // Codes are compared one by one as exact, case-sensitive strings; a code such as "wfs-1001" or
    // "WFS-1065" falls through to the final else. NoApplicableCodeException branches always pass a
    // null locator, even if one was set. Some texts repeat under different codes (1002 and 1030
    // are both "SQL Exception during db processing"), so the code, not the text, tells them apart.
    if (code.equals("WFS-1001"))
      oex = new NoApplicableCodeException("XML Parser Exception",
                                          null, null, null);
    else if (code.equals("WFS-1002"))
      oex = new NoApplicableCodeException("SQL Exception during db processing",
                                          null, null, null);
    else if (code.equals("WFS-1003"))
      oex = new NoApplicableCodeException("IO Exception", 
                                          null, null, null);
    else if (code.equals("WFS-1004"))
      oex = new NoApplicableCodeException("SDO Data Exception", 
                                          null, null, null);
    else if (code.equals("WFS-1005"))
      oex = new NoApplicableCodeException("SAX Exception", 
                                          null, null, null);
    else if (code.equals("WFS-1006"))
      oex = new NoApplicableCodeException(
                 "XSL Exception during processing input", 
                 null, null, null);
    else if (code.equals("WFS-1007"))
      oex = new InvalidParameterValueException(
                 "Invalid propertyName in the filter condition",
                 locator, null, null);
    else if (code.equals("WFS-1008"))
      oex = new InvalidParameterValueException("Invalid spatial operator name",
                                               locator, null, null);
    else if (code.equals("WFS-1009"))
      oex = new InvalidParameterValueException("Invalid Insert parameter", 
                                               locator, null, null);
    else if (code.equals("WFS-1010"))
      oex = new MissingParameterValueException("Internal Error: Tag Metadata not found", 
                                               locator, null, null);
    else if (code.equals("WFS-1011"))
      oex = new NoApplicableCodeException("Internal Error: Number format error", 
                                          null, null, null);
    else if (code.equals("WFS-1012"))
      oex = new NoApplicableCodeException("Internal Error: While Instantiating JGeometry from XML Node", 
                                          null, null, null);
    else if (code.equals("WFS-1013"))
      oex = new NoApplicableCodeException("Internal Error: SQLException during db update/delete",
                                          null, null, null);
    else if (code.equals("WFS-1014"))
      oex = new NoApplicableCodeException("Internal Error: SDO Data Exception "+ 
                                          " during db update/delete", null, null, null);
    else if (code.equals("WFS-1015"))
      oex = new NoApplicableCodeException("Internal Error: SQL Exception "+
                                          " during synchronizing cache", 
                                           null, null, null);
    else if (code.equals("WFS-1016"))
      oex = new NoApplicableCodeException("Internal Error: During WFS Response Generation", 
                                          null, null, null);
    else if (code.equals("WFS-1017"))
      oex = new InvalidParameterValueException("WFS Version not supported", 
                                               (locator == null)? "version" : locator, 
                                               null, null);
    else if (code.equals("WFS-1018"))
      oex = new NoApplicableCodeException("Exception in CacheManager",
                                          null, null, null);
    else if (code.equals("WFS-1019"))
      oex = new InvalidParameterValueException("Unsupported outputFormat", 
                                               locator, null, null);
    else if (code.equals("WFS-1020"))
      oex = new NoApplicableCodeException(
                 "SQL Exception during processing input", 
                 null, null, null);
    else if (code.equals("WFS-1021"))
      oex = new InvalidParameterValueException("Unknown Feature Type", 
                                               locator, null, null);
    else if (code.equals("WFS-1022"))
      oex = new NoApplicableCodeException(
                 "Error while updating XML Content", 
                 null, null, null);
    else if (code.equals("WFS-1023"))
      oex = new MissingParameterValueException(
                 "Document based feature type instances needs to have a fid", 
                 locator, null, null);
    else if (code.equals("WFS-1024"))
      oex = new NoApplicableCodeException(
                 "Exception occured while processing Date field", 
                 null, null, null);
    else if (code.equals("WFS-1025"))
      oex = new OperationNotSupportedException(
                 "Unsupported type in primary key", 
                 locator, null, null);
    else if (code.equals("WFS-1026"))
      oex = new NoApplicableCodeException( 
                  "Date processing exception while processing primary key", 
                   null, null, null);
    else if (code.equals("WFS-1027"))
      oex = new NoApplicableCodeException( 
                  "Requested Feature instances cannot be locked", 
                   null, null, null);
    else if (code.equals("WFS-1028"))
      oex = new NoApplicableCodeException( 
                  "Exception occured during locking feature instances", 
                   null, null, null);
    else if (code.equals("WFS-1029"))
      oex = new NoApplicableCodeException( 
                  "All requested feature instances cannot be locked", 
                   null, null, null);
    else if (code.equals("WFS-1030"))
      oex = new NoApplicableCodeException( 
                  "SQL Exception during db processing", 
                   null, null, null);
    else if (code.equals("WFS-1031"))
      oex = new NoApplicableCodeException( 
                  "Client does not have necessary privileges to execute this request",
                   null, null, null);
    else if (code.equals("WFS-1032"))
      oex = new NoApplicableCodeException( 
                  "XSL Exception during processing database information", 
                   null, null, null);
    else if (code.equals("WFS-1033"))
      oex = new NoApplicableCodeException("Exception during processing gml node", 
                                           null, null, null);
    else if (code.equals("WFS-1034"))
      oex = new NoApplicableCodeException("Exception during extracting srsName", 
                                          null, null, null);
    else if (code.equals("WFS-1035"))
      oex = new NoApplicableCodeException("Runtime Exception during parsing input", 
                                          null, null, null);
    else if (code.equals("WFS-1036"))
      oex = new NoApplicableCodeException("Exception during parsing input", 
                                          null, null, null);
    else if (code.equals("WFS-1037"))
      oex = new NoApplicableCodeException("Runtime Exception during processing DB content", 
                                          null, null, null);
    else if (code.equals("WFS-1038"))
      oex = new NoApplicableCodeException("Exception during processing DB content",
                                          null, null, null);
    else if (code.equals("WFS-1039"))
      oex = new NoApplicableCodeException("Runtime Exception during generating output",
                                          null, null, null);
    else if (code.equals("WFS-1040"))
      oex = new NoApplicableCodeException("Exception during generating output",
                                          null, null, null);
    else if (code.equals("WFS-1041"))
      oex = new OperationNotSupportedException("Exception No featureType declared in this WFS Server",
                                               locator, null, null);
    else if (code.equals("WFS-1042"))
      oex = new NoApplicableCodeException("Exception during processing request",
                                          null, null, null);

    else if (code.equals("WFS-1043"))
      oex = new NoApplicableCodeException("Need to drop existing xmltable index on feature type before changing index metadata information",
                                           null, null, null);
    else if (code.equals("WFS-1044"))
      oex = new InvalidParameterValueException("Invalid Path provided",
                                               locator, null, null);
    else if (code.equals("WFS-1045"))
      oex = new InvalidParameterValueException("Invalid FeatureType metadata provided",
                                               locator, null, null);

    else if (code.equals("WFS-1046"))
      oex = new OperationNotSupportedException("Cannot Query GML2 and GML3 type instances together.",
                                               locator, null, null);
    else if (code.equals("WFS-1047"))
      oex = new NoApplicableCodeException("Primary spatial column objects cannot have different number of dimensions.",
                                          null, null, null);
    else if (code.equals("WFS-1048"))
      oex = new NoApplicableCodeException("Exception during processing insert statement.",
                                           null, null, null);
    else if (code.equals("WFS-1049"))
      oex = new NoApplicableCodeException("No version attribute is specifed for the request",
                                           null, null, null);
    else if (code.equals("WFS-1050"))
      oex = new VersionNegotiationFailedException("None of requested versions are supported",
                                           null, null, null);
    else if (code.equals("WFS-1051"))
      oex = new VersionNegotiationFailedException("Specified version is not a valid version number",
                                           null, null, null);
    else if (code.equals("WFS-1052"))
      oex = new InvalidParameterValueException("Service attribute is not specified as WFS",
                                               (locator == null)? "service": locator, null, null);
    else if (code.equals("WFS-1053"))
      oex = new OperationNotSupportedException("Operation is not supported",
                                               locator, null, null);

    else if (code.equals("WFS-1054"))
      oex = new MissingParameterValueException("Correct namespace is missing",
                                               locator, null, null);
    else if (code.equals("WFS-1055"))
      oex = new InvalidParameterValueException("Query tag is not found",
                                               locator, null, null);
    else if (code.equals("WFS-1056"))
     oex = new NoApplicableCodeException("All of the <_Id> elements in a <Filter> must be either GmlObjectIds or FeatureIds",
                                           null, null, null); 
    else if (code.equals("WFS-1057"))
      oex = new InvalidUpdateSequenceException("UPDATESEQUENCE parameter (long) value in the request is greater than the one in the service metadata",
                                               (locator == null)? "updatesequence" : locator,
                                               null, null); 
    else if (code.equals("WFS-1058"))
      oex = new InvalidParameterValueException("UPDATESEQUENCE parameter must be a long number",
                                               (locator == null)? "updatesequence" : locator,
                                               null, null); 
    else if (code.equals("WFS-1059"))
      oex = new InvalidParameterValueException("Invalid datatype for the table",
                                               locator, null, null); 
    else if (code.equals("WFS-1060"))
      oex = new InvalidParameterValueException("Invalid parameter for wfs:Native",
                                               locator, null, null); 
    else if (code.equals("WFS-1061"))
      oex = new MissingParameterValueException("Transaction Delete request schema requires exactly one filter element",
                                               locator, null, null); 
    else if (code.equals("WFS-1062"))
      oex = new NoApplicableCodeException("GML Converter needs a valid connection for deciding on whether to reorder coordinate axis sequence",
                                           null, null, null); 
    else if (code.equals("WFS-1063"))
      oex = new NoApplicableCodeException("wfs:Update/wfs:Property/wfs:Name node value's (Geometry) type (from ft XSD stored in cache) does not match GML Geometry type in the node value of wfs:Value",
                                          null, null, null); 
    else if (code.equals("WFS-1064"))
      oex = new NoApplicableCodeException("SQL Exception while releasing all locks matching lockId during processing Input, or the lockId was expired or does not match",           
                                          null, null, null);
    else
      oex = new NoApplicableCodeException("Undefined Exception",
                                          null, null, null);
    
    // Every branch ends here: the WFS 1.1 handler is obtained through the factory and turns the
    // chosen exception into the XMLElement that is returned. The message of wex itself is not
    // passed on; only the fixed text chosen by code and the locator reach the report.
    return OWSExceptionHandlerFactory.getInstance().
               create(OWSExceptionHandlerType.WFS11ExceptionHandler).
               createExceptionReport(oex);
  }
}
