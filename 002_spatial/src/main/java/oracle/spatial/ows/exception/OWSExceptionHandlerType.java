package oracle.spatial.ows.exception;

/**
 * The exception report formats an OWSExceptionHandlerFactory can create.
 */
public enum OWSExceptionHandlerType
{
  /** The OWS 1.0.0 ExceptionReport of WFS 1.1.0. */
  WFS11ExceptionHandler
}
