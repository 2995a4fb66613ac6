package oracle.spatial.ws.svrproxy;

import java.util.Hashtable;

import oracle.xml.parser.v2.NSResolver;

/**
 * Namespace resolver for Spatial Web Service requests
 */
public class SdoRequestResolver implements NSResolver {

  /**
   * Hashtable mapping prefixes to namespace URIs
   */
  private static final Hashtable<String,String> m_ns;

  /**
   * Create namespace list
   */
  static {
    m_ns = new Hashtable<String,String>();
    m_ns.put("mdsys", "http://www.oracle.com/2006/mdsys");
  }

  /**
   * Resolver singleton
   */
  public static final SdoRequestResolver resolver =
    new SdoRequestResolver();

  /**
   * Resolve namespace prefix - implementation of NSResolver interface method
   */
  public String resolveNamespacePrefix
   (String prefix) {
    // Only the "mdsys" prefix is known; any other prefix resolves to null.
    return m_ns.get(prefix);
  }
}
