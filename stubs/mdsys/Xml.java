/*
 * Part of the H2-based stand-in for the database the project targets (no counterpart in the
 * vendor's client libraries): the database's XML functions, published as H2 aliases by
 * mdsys/aliases.sql. XMLType values are oracle.xdb.XMLType objects (stored in XMLTYPE columns,
 * an H2 domain over JAVA_OBJECT); the functions evaluate XPath 1.0 (javax.xml.xpath) on the
 * parsed document. A namespace argument is written as in the database:
 * 'xmlns:a="uri" xmlns:b="uri2"'.
 */
package mdsys;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import oracle.sql.OPAQUE;
import oracle.xdb.XMLType;

import org.h2.util.JdbcUtils;
import org.h2.value.Value;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class Xml {
    private Xml() { }

    public static XMLType xmltype(String text) throws SQLException {
        return text == null ? null : new XMLType(null, text);
    }

    private static Document parse(String text) throws SQLException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            throw new SQLException("invalid XML document: " + e.getMessage(), e);
        }
    }

    private static NodeList select(Node doc, String path, String ns) throws SQLException {
        Map<String, String> map = new HashMap<>();
        if (ns != null) {
            // A default declaration (xmlns="uri") is stored under the empty prefix, but the XPath
            // 1.0 evaluator used here never applies it to unprefixed steps. So in this stub such
            // steps match only elements in no namespace, while the database applies a default
            // namespace given this way to unprefixed names.
            Matcher m = Pattern.compile("xmlns(?::([\\w.-]+))?\\s*=\\s*[\"']([^\"']*)[\"']").matcher(ns);
            while (m.find()) map.put(m.group(1) == null ? "" : m.group(1), m.group(2));
        }
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String p) { return map.getOrDefault(p, XMLConstants.NULL_NS_URI); }
            public String getPrefix(String uri) { return null; }
            public Iterator<String> getPrefixes(String uri) { return null; }
        });
        try {
            return (NodeList) xp.evaluate(path, doc, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new SQLException("invalid XPath " + path + ": " + e.getMessage(), e);
        }
    }

    private static String serialize(Node n) throws SQLException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(n), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    private static String text(OPAQUE x) throws SQLException {
        return x.stringValue();
    }

    public static int existsNode(OPAQUE x, String path) throws SQLException { return existsNode(x, path, null); }

    public static int existsNode(OPAQUE x, String path, String ns) throws SQLException {
        if (x == null) return 0;
        return select(parse(text(x)), path, ns).getLength() > 0 ? 1 : 0;
    }

    public static String extractValue(OPAQUE x, String path) throws SQLException { return extractValue(x, path, null); }

    /** The text of the one node the path selects (NULL if none); more than one node is an error. */
    public static String extractValue(OPAQUE x, String path, String ns) throws SQLException {
        if (x == null) return null;
        NodeList l = select(parse(text(x)), path, ns);
        if (l.getLength() == 0) return null;
        if (l.getLength() > 1) throw new SQLException("EXTRACTVALUE returns value of only one node: " + path);
        return l.item(0).getTextContent();
    }

    public static XMLType xmlExtract(OPAQUE x, String path) throws SQLException { return xmlExtract(x, path, null); }

    /** The nodes the path selects, as an XML fragment (NULL if none). */
    public static XMLType xmlExtract(OPAQUE x, String path, String ns) throws SQLException {
        if (x == null) return null;
        NodeList l = select(parse(text(x)), path, ns);
        if (l.getLength() == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getLength(); i++) {
            Node n = l.item(i);
            sb.append(n.getNodeType() == Node.ELEMENT_NODE ? serialize(n) : n.getTextContent());
        }
        return new XMLType(null, sb.toString());
    }

    /**
     * UPDATEXML(x, path1, value1, path2, value2, ... [, namespaces]): each node selected gets the
     * value (text, or an XMLTYPE whose element replaces the node); an odd last argument declares
     * the paths' prefixes (CSW record property updates).
     */
    public static XMLType updateXml(OPAQUE x, Value... pathsAndValues) throws SQLException {
        if (x == null) return null;
        String ns = pathsAndValues.length % 2 != 0 ? pathsAndValues[pathsAndValues.length - 1].getString() : null;
        Document doc = parse(text(x));
        for (int k = 0; k + 1 < pathsAndValues.length; k += 2) {
            NodeList l = select(doc, pathsAndValues[k].getString(), ns);
            Value o = pathsAndValues[k + 1];
            String v = o.getValueType() == Value.JAVA_OBJECT
                ? text((OPAQUE) JdbcUtils.deserialize(o.getBytesNoCopy(), null)) : o.getString();
            for (int i = 0; i < l.getLength(); i++) {
                Node n = l.item(i);
                if (v != null && v.trim().startsWith("<") && n.getNodeType() == Node.ELEMENT_NODE) {
                    Node repl = doc.importNode(parse(v).getDocumentElement(), true);
                    n.getParentNode().replaceChild(repl, n);
                } else if (n.getNodeType() == Node.ELEMENT_NODE) {
                    n.setTextContent(v);
                } else {
                    n.setNodeValue(v);
                }
            }
        }
        return new XMLType(null, serialize(doc.getDocumentElement()));
    }

    /**
     * XMLQuery(q PASSING x RETURNING CONTENT) for the queries the code sends: namespace
     * declarations followed by a path or by "for $v in PATH return $v/PATH"; the content is the
     * selected nodes' text (elements as XML), concatenated. Other XQuery needs the real database.
     */
    public static String xmlQuery(OPAQUE x, String query) throws SQLException {
        if (x == null) return null;
        StringBuilder ns = new StringBuilder();
        Matcher d = Pattern.compile("\\s*declare\\s+namespace\\s+([\\w.-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')\\s*;").matcher(query);
        int at = 0;
        while (d.find(at) && d.start() == at) {
            ns.append("xmlns:").append(d.group(1)).append('=').append(d.group(2)).append(' ');
            at = d.end();
        }
        String body = query.substring(at).trim();
        Matcher f = Pattern.compile("(?s)for\\s+\\$(\\w+)\\s+in\\s+(.+?)\\s+return\\s+\\$\\1(/.*)?").matcher(body);
        String path = f.matches() ? f.group(2).trim() + (f.group(3) == null ? "" : f.group(3).trim()) : body;
        if (path.contains("$") || path.matches("(?s).*\\b(let|where|order by)\\b.*"))
            throw new SQLException("XQuery " + query + " is not supported by the database stand-in (needs the real database)");
        NodeList l = select(parse(text(x)), path, ns.toString());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getLength(); i++)
            sb.append(l.item(i).getNodeType() == Node.ELEMENT_NODE ? serialize(l.item(i)) : l.item(i).getTextContent());
        return sb.toString();
    }

    public static String getStringVal(OPAQUE x) throws SQLException { return x == null ? null : text(x); }

    public static BigDecimal getNumberVal(OPAQUE x) throws SQLException {
        return x == null ? null : new BigDecimal(text(x).trim());
    }
}
