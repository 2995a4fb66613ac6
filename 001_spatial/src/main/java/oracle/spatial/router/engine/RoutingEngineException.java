package oracle.spatial.router.engine;

/**
 * Error of the routing engine (codes REE-nnnn). It is unchecked, since it is raised from the
 * network search and from constructors that declare no throws clause for it.
 */
public class RoutingEngineException extends RuntimeException
{
  /**
   * The message is passed to RuntimeException unchanged, so it must already carry the REE code.
   */
  public RoutingEngineException(String message)
  {
    super(message);
  }
}
