/*
 * Stand-in for the application server's weblogic.jdbc.extensions.WLConnection (a pooled
 * connection with a statement cache), written from the project's callers. Connections of the
 * H2-based database stand-in keep no statement cache, so there is nothing to clear.
 */
package weblogic.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

public interface WLConnection extends Connection {
    boolean clearPreparedStatement(String sql) throws SQLException;
    boolean clearCallableStatement(String sql) throws SQLException;
}
