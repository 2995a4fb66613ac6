/*
 * Stand-in for the database vendor's oracle.sql.OpaqueDescriptor (the description of an opaque
 * SQL type), written from the project's callers for the H2-based database stand-in. The only
 * opaque type of the stand-in is XMLType.
 */
package oracle.sql;

import java.io.Serializable;

public class OpaqueDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    OpaqueDescriptor(String name) { this.name = name; }

    /** The qualified SQL type name, e.g. SYS.XMLTYPE. */
    public String descType() { return name; }

}
