package oracle.spatial.ws.connectionpool;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;

public class ConnectionPoolAppUserMgmImpl extends ConnectionPoolImpl implements ConnectionPoolAppUserMgm
{
    public ConnectionPoolAppUserMgmImpl(String jndi)
    {
        super(jndi);
    }

    /**
     * Builds the comma-separated literal list for the SQL array constructor, e.g. {"a","o'b"}
     * gives 'a', 'o''b'. A null entry becomes the text 'null'; an empty array makes substring(2)
     * throw.
     */
    protected String listUsers(String[] userNames)
    {
        String ret = "";
        for(int i = 0; i < userNames.length; i++)
            // quotes inside a name are doubled so the name stays one SQL string literal
            ret += ", '" + String.valueOf(userNames[i]).replace("'", "''") + "'";
        return ret.substring(2); // trim leading ", "
    }

    public void setUsersForConnection(OracleConnection proxyConn, String[] userName,
                                      String workspaceId) throws SQLException
    {
        OracleStatement stmt = (OracleStatement)proxyConn.createStatement();
        String listUsers = listUsers(userName);
        // Log the given users in on the session and set their roles
        stmt.execute("call login_users_without_pwd(mdsys_security_user.array_of_varchar2("+listUsers+"))");
        stmt.execute("call set_user_role()");
        stmt.close();

        // Roles are set before the workspace switch, which is skipped when workspaceId is null.
        setWorkspaceId(proxyConn, workspaceId);
    }
}
