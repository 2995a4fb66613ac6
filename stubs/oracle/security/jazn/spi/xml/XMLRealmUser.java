/*
 * Stand-in for the application server's oracle.security.jazn.spi.xml.XMLRealmUser (the principal
 * of a user of the server's XML user realm), written from the project's callers, which look it up
 * by name and read the user's Principal from a Subject.
 */
package oracle.security.jazn.spi.xml;

import java.security.Principal;

public class XMLRealmUser implements Principal, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public XMLRealmUser(String name) { this.name = name; }

    public String getName() { return name; }

    public boolean equals(Object o) { return o instanceof XMLRealmUser && name.equals(((XMLRealmUser) o).name); }
    public int hashCode() { return name.hashCode(); }
    public String toString() { return name; }
}
