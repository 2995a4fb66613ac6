package oracle.spatial.ws.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WFSServlet at the name the XML interface publishes for GET (publish_url_as/xmlservletPath/wfs):
 * a GET is answered as WFSServlet does, with the XML interface's URLs; an XML request by POST goes
 * to the XML proxy (SdoWsXmlServlet).
 */
public class XMLWFSServlet extends WFSServlet
{
  /**
   * True makes the GET answers inherited from WFSServlet carry the XML interface's URLs.
   */
  public boolean isXMLInterface()
  {
    return true;
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // The named dispatcher finds the proxy by servlet name, not by URL. As with any forward, the
    // response must not be committed before this call.
    request.getServletContext().getNamedDispatcher("SdoWsXmlServlet").forward(request, response);
  }
}
