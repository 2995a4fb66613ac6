/*
 * Holds a fixed list of user names, given as one name or an array, behind the connection
 * authentication contract.
 */
package oracle.spatial.ws.handler;

import oracle.jdbc.OracleConnection;

public class ConnectionAuthenticatorImpl
  implements ConnectionAuthenticator
{
  private final String[] m_users;

  public ConnectionAuthenticatorImpl(String user)
  {
    // Wraps the single name in a one-element array so both constructors store m_users in the same
    // form.
    this.m_users = new String[] { user };
  }

  public ConnectionAuthenticatorImpl(String[] listUsers) {
    // Stores the caller's array itself, so later changes to it show through m_users.
    this.m_users = listUsers;
  }

  public void authenticateConnection(OracleConnection conn)
  {
  }
}
