package oracle.spatial.ws.connectionpool;

/**
 * Connection pool kind: The requesting users are logged in as application users of the session.
 */
public interface ConnectionPoolAppUserMgm extends ConnectionPool
{
}
