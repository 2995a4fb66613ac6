package oracle.spatial.ws.connectionpool;

/**
 * Connection pool kind: Each connection opens a proxy session as the requesting user.
 */
public interface ConnectionPoolProxyAuth extends ConnectionPool
{
}
