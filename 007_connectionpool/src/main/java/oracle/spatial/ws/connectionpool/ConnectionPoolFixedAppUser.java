package oracle.spatial.ws.connectionpool;

/**
 * Connection pool kind: The connections keep the configured database user; only the workspace is set per request.
 */
public interface ConnectionPoolFixedAppUser extends ConnectionPool
{
}
