/*
 * Part of the stand-in for the maker's XML parser (oracle.xml.parser.v2): the work shared by
 * the node classes of this package. XPath runs on javax.xml.xpath, printing on the JDK's
 * identity transformer; nodes of another document are adopted when they are appended.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class XMLNodes
{
  private XMLNodes()
  {
  }

  /* the factories are not thread-safe; looking one up for each call is slow */
  private static final ThreadLocal<XPathFactory> XPATH = new ThreadLocal<XPathFactory>() {
    protected XPathFactory initialValue()
    {
      return XPathFactory.newInstance();
    }
  };

  private static final ThreadLocal<TransformerFactory> TRANSFORMER =
    new ThreadLocal<TransformerFactory>() {
      protected TransformerFactory initialValue()
      {
        return TransformerFactory.newInstance();
      }
    };

  /** A fixed list of selected or collected nodes. */
  static final class FixedList implements NodeList
  {
    private final List<Node> nodes;

    FixedList(List<Node> nodes)
    {
      this.nodes = nodes;
    }

    public Node item(int index)
    {
      return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
    }

    public int getLength()
    {
      return nodes.size();
    }
  }

  /**
   * Prefixes of the expression resolve through the resolver; without one, through the
   * declarations in scope at the context node.
   */
  private static NamespaceContext context(final Node node, final NSResolver resolver)
  {
    return new NamespaceContext() {
      public String getNamespaceURI(String prefix)
      {
        String uri;
        if (resolver != null)
          uri = resolver.resolveNamespacePrefix(prefix);
        else
        {
          Node n = node.getNodeType() == Node.DOCUMENT_NODE ?
            ((Document) node).getDocumentElement() : node;
          uri = n == null ? null : n.lookupNamespaceURI(prefix);
        }
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
      }

      public String getPrefix(String uri)
      {
        return null;
      }

      public Iterator<String> getPrefixes(String uri)
      {
        return Collections.emptyIterator();
      }
    };
  }

  static NodeList selectNodes(Node node, String xpath, NSResolver resolver)
    throws XSLException
  {
    XPath xp = XPATH.get().newXPath();
    xp.setNamespaceContext(context(node, resolver));
    try
    {
      NodeList found = (NodeList) xp.evaluate(xpath, node, XPathConstants.NODESET);
      List<Node> nodes = new ArrayList<Node>(found.getLength());
      for (int i = 0; i < found.getLength(); i++)
        nodes.add(found.item(i));
      return new FixedList(nodes);
    }
    catch (XPathExpressionException e)
    {
      throw new XSLException("XPath " + xpath + ": " + e.getMessage(), e);
    }
  }

  static Node selectSingleNode(Node node, String xpath, NSResolver resolver)
    throws XSLException
  {
    NodeList nodes = selectNodes(node, xpath, resolver);
    return nodes.item(0);
  }

  /**
   * Writes node as XML text. A document gets an XML declaration when it was parsed from text
   * that had one or when its encoding or version was set.
   */
  static void print(Node node, Writer out, String encoding) throws IOException
  {
    if (node instanceof XMLDocument && ((XMLDocument) node).hasDeclaration())
      out.write("<?xml version=\"" + ((XMLDocument) node).getXmlVersion() +
                "\" encoding=\"" + encoding + "\"?>\n");
    try
    {
      Transformer t = TRANSFORMER.get().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.setOutputProperty(OutputKeys.ENCODING, encoding);
      t.transform(new DOMSource(node), new StreamResult(out));
    }
    catch (TransformerException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    out.flush();
  }

  static void print(Node node, OutputStream out, String encoding) throws IOException
  {
    print(node, new OutputStreamWriter(out, encoding), encoding);
  }

  /** The encoding nodes of doc are printed in. */
  static String encoding(Document doc)
  {
    return doc instanceof XMLDocument ? ((XMLDocument) doc).getEncoding() : "UTF-8";
  }

  /**
   * child, adopted into the document of parent when it belongs to another document (an
   * element made with new XMLElement(name) has a document of its own).
   */
  static Node adopt(Node parent, Node child)
  {
    Document owner = parent.getNodeType() == Node.DOCUMENT_NODE ?
      (Document) parent : parent.getOwnerDocument();
    if (child != null && owner != null && child.getNodeType() != Node.DOCUMENT_NODE &&
        child.getOwnerDocument() != owner)
    {
      Node adopted = owner.adoptNode(child);
      if (adopted != null)
        return adopted;
    }
    return child;
  }

  /** The element children of parent with the given local name and namespace. */
  static NodeList childrenByTagName(Node parent, String localName, String ns)
  {
    List<Node> nodes = new ArrayList<Node>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
      String uri = n.getNamespaceURI();
      if ((localName.equals("*") || localName.equals(name)) &&
          (ns == null ? uri == null : ns.equals(uri)))
        nodes.add(n);
    }
    return new FixedList(nodes);
  }
}
