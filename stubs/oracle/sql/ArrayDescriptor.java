/*
 * Stand-in for the database vendor's oracle.sql.ArrayDescriptor (the description of an SQL
 * collection type), written from the project's callers for the H2-based database stand-in.
 * It carries the collection type name.
 */
package oracle.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    ArrayDescriptor(String name) { this.name = StructDescriptor.qualify(name); }

    /**
     * The name is never looked up, so an unknown type gives no error, unlike the vendor's class.
     */
    public static ArrayDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        if (name == null || name.trim().isEmpty()) throw new SQLException("invalid name pattern: " + name);
        return new ArrayDescriptor(name);
    }

    public String getName() { return name; }

}
