/*
 * Stand-in for the database vendor's oracle.xdb.XMLType (an XML document value), written from
 * the project's callers for the H2-based database stand-in. The stand-in stores XMLType values
 * as objects of this class (H2 domain XMLTYPE over JAVA_OBJECT); getDocument parses the text with the XML parser
 * stand-in (oracle.xml.parser.v2.DOMParser), so the document is an XMLDocument.
 */
package oracle.xdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.OPAQUE;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;

public class XMLType extends OPAQUE {
    private static final long serialVersionUID = 1L;

    public XMLType(Connection conn, String xml) throws SQLException {
        super(xml);
        if (xml == null) throw new SQLException("XMLType: null document text");
    }

    public static XMLType createXML(Connection conn, InputStream in) throws SQLException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new XMLType(conn, out.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SQLException("XMLType: cannot read the document: " + e.getMessage(), e);
        }
    }

    /** The XMLType value that an OPAQUE read from an XMLTYPE column holds. */
    public static XMLType createXML(OPAQUE opq) throws SQLException {
        if (opq == null) return null;
        if (opq instanceof XMLType) return (XMLType) opq;
        return new XMLType(null, opq.stringValue());
    }

    public String getStringVal() { return stringValue(); }


    public Document getDocument() throws SQLException {
        try {
            DOMParser parser = new DOMParser();
            parser.parse(new StringReader(stringValue()));
            return parser.getDocument();
        } catch (Exception e) {
            throw new SQLException("XMLType: the document does not parse: " + e.getMessage(), e);
        }
    }
}
