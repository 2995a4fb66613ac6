/*
 * Maps an OWSExceptionHandlerType to its report handler through one shared factory instance; the
 * WFS 1.1 type yields the handler class's own getInstance result.
 */
package oracle.spatial.ows.exception;

import oracle.spatial.wfs.WFS11ExceptionHandler;

/**
 * Hands out the exception handler of a given report format.
 */
public class OWSExceptionHandlerFactory
{
  private static final OWSExceptionHandlerFactory INSTANCE =
    new OWSExceptionHandlerFactory();

  /**
   * Private, so getInstance is the only way to obtain a factory.
   */
  private OWSExceptionHandlerFactory()
  {
  }

  public static OWSExceptionHandlerFactory getInstance()
  {
    return INSTANCE;
  }

  public OWSExceptionHandler create(OWSExceptionHandlerType type)
  {
    switch (type)
    {
      case WFS11ExceptionHandler:
        return WFS11ExceptionHandler.getInstance();
      default:
        // Reached only by an enum constant without a case here; a null type fails earlier, at the
        // switch, with a NullPointerException.
        throw new IllegalArgumentException("Unknown exception handler type: " + type);
    }
  }
}
