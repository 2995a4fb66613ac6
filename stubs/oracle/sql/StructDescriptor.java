/*
 * Stand-in for the database vendor's oracle.sql.StructDescriptor (the description of an SQL
 * object type), written from the project's callers for the H2-based database stand-in. It
 * carries the type name; attributes are positional.
 */
package oracle.sql;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    StructDescriptor(String name) { this.name = qualify(name); }

    /**
     * Never checks that the type exists, unlike the vendor's lookup through conn.
     */
    public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        if (name == null || name.trim().isEmpty()) throw new SQLException("invalid name pattern: " + name);
        return new StructDescriptor(name);
    }

    /** Type names are upper case and schema-qualified; unqualified names are MDSYS types here. */
    static String qualify(String name) {
        String n = name.trim().toUpperCase().replace("\"", "");
        return n.indexOf('.') < 0 ? "MDSYS." + n : n;
    }

    public String getName() { return name; }

}
