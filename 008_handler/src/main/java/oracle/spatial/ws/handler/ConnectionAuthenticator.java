/*
 * Declares a single-method contract that receives an Oracle JDBC connection to authenticate.
 */
package oracle.spatial.ws.handler;

import oracle.jdbc.OracleConnection;

public abstract interface ConnectionAuthenticator
{
  public abstract void authenticateConnection(OracleConnection connection);
}
