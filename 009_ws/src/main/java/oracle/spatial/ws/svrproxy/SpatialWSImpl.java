/*
 * JAX-WS endpoint for anonymous SOAP requests. The request element carried in the wrapper's any
 * content is dispatched through SdoWsMultiplexer under the handler's anonymous SOAP user, and the
 * response element is placed in the reply wrapper. On each call it sets the JVM-wide parser
 * factory properties, prints the request to standard output, sets the configuration path and
 * logging from the servlet context, and loads the cache before dispatching.
 */
package oracle.spatial.ws.svrproxy;

import java.util.Hashtable;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Action;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import oracle.spatial.util.Logger;
import oracle.spatial.ws.CacheLoader;
import oracle.spatial.ws.WSProperties;

import org.w3c.dom.Element;

@WebService(name = "SpatialWS", targetNamespace = "http://svrproxy.ws.spatial.oracle/", serviceName = "SpatialWS", portName = "SpatialWSSoapHttpPort", wsdlLocation = "/WEB-INF/wsdl/SpatialWS.wsdl")
@XmlSeeAlso({ oracle.spatial.ws.svrproxy.ObjectFactory.class })
public class SpatialWSImpl {

    // Injected by the JAX-WS runtime; getProperties reads the servlet request and servlet context
    // from its message context.
    @Resource
    private WebServiceContext wsCtx;
  private static Logger logger = Logger.getLogger(SpatialWSImpl.class.getName());

    /**
     * Handles an anonymous SOAP request: extracts the request element
     * from the makeSpatialRequestElement, dispatches it to the matching
     * handler and wraps the handler's response.
     * @param makeSpatialRequestElement
     * @return returns oracle.spatial.ws.svrproxy.MakeSpatialRequestResponseElement
     */
    @Action(input = "http://svrproxy.ws.spatial.oracle//makeSpatialRequest", output = "http://svrproxy.ws.spatial.oracle/SpatialWS/makeSpatialRequestResponse")
    @SOAPBinding(parameterStyle = javax.jws.soap.SOAPBinding.ParameterStyle.BARE)
    @WebMethod(action = "http://svrproxy.ws.spatial.oracle//makeSpatialRequest")
    @WebResult(name = "makeSpatialRequestResponseElement", targetNamespace = "http://svrproxy.ws.spatial.oracle/", partName = "result")
    public MakeSpatialRequestResponseElement makeSpatialRequest(
        @WebParam(name = "makeSpatialRequestElement", targetNamespace = "http://svrproxy.ws.spatial.oracle/", partName = "request")
        MakeSpatialRequestElement makeSpatialRequestElement) {
        MakeSpatialRequestResponseElement r = new MakeSpatialRequestResponseElement();
        Element requestElement = null;
    Element responseElement = null;
    logger.info("Make Simple SOAP Request ... ");

    try {
        // System properties are JVM-wide, so these settings govern every later JAXP factory lookup
        // in the process, not only this request.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                           "oracle.xml.jaxp.JXDocumentBuilderFactory");
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                           "oracle.xml.jaxp.JXSAXParserFactory");

        // The any content is cast to Element. Other content throws a ClassCastException, which
        // reaches the client below as a WebServiceException.
        requestElement = (Element) makeSpatialRequestElement.getAny();

        inspectRequest(requestElement);
	
    Hashtable props = getProperties();

    CacheLoader.loadCache();

    // The user array is null because the multiplexer replaces it with the matching handler's
    // anonymous SOAP user.
    responseElement = SdoWsMultiplexer.invokeHandler(requestElement,
                                                     SdoWsMultiplexer.ANONYMOUS_SOAP_CALL,
                                                     null, // user
                                                     null,
                                                     props);

    r.setAny(responseElement);
    } catch (Exception e) {
        logger.error(e);
        // Every failure, including SQLException and RemoteException from the multiplexer, reaches
        // the client as a WebServiceException.
        throw new WebServiceException(e);
    }
    
    return r;
    }

  // Unlike SdoWsService, the configuration path is set here on every request, from the servlet
  // context. It is set before the properties are read and before logging is configured from them.
  protected Hashtable getProperties() {
	
	MessageContext messageContext = wsCtx.getMessageContext();
    HttpServletRequest request = (HttpServletRequest)messageContext.get(MessageContext.SERVLET_REQUEST);
    ServletContext servletContext = (ServletContext)messageContext.get(MessageContext.SERVLET_CONTEXT);
	
    String rootPath = servletContext.getRealPath("/");
    WSProperties.setRootPath(rootPath);
    WSProperties.setPath(rootPath + "/WEB-INF/conf/WSConfig.xml");
    logger.info("Ws Configure file is " + WSProperties.getPath());

    Hashtable props = WSProperties.getProperties(request, false, false);
    WSProperties.setLogProperties();
    return props;
  }



    // Serializes the request, indented, to standard output. Any failure is printed and ignored, so
    // the request still proceeds.
    protected void inspectRequest(org.w3c.dom.Element requestElement) {
        // Display the Document as a String
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            System.out.println("The request is ");
            transformer.transform(new DOMSource(requestElement),
                                  new StreamResult(System.out));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
