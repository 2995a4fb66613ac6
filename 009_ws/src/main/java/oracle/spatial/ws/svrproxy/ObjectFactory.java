package oracle.spatial.ws.svrproxy;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry that binds both wrapper types to global elements in the svrproxy namespace.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace and local names here must match the XmlElementDecl annotations below, or
     * marshalled elements will not round-trip.
     */
    private final static QName _MakeSpatialRequestElement_QNAME = new QName("http://svrproxy.ws.spatial.oracle/", "makeSpatialRequestElement");
    private final static QName _MakeSpatialRequestResponseElement_QNAME = new QName("http://svrproxy.ws.spatial.oracle/", "makeSpatialRequestResponseElement");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: oracle.spatial.ws.svrproxy
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link MakeSpatialRequestElement }
     * 
     */
    public MakeSpatialRequestElement createMakeSpatialRequestElement() {
        return new MakeSpatialRequestElement();
    }

    /**
     * Create an instance of {@link MakeSpatialRequestResponseElement }
     * 
     */
    public MakeSpatialRequestResponseElement createMakeSpatialRequestResponseElement() {
        return new MakeSpatialRequestResponseElement();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MakeSpatialRequestElement }{@code >}
     * 
     * @param value
     *     Java instance representing xml element's value.
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link MakeSpatialRequestElement }{@code >}
     */
    @XmlElementDecl(namespace = "http://svrproxy.ws.spatial.oracle/", name = "makeSpatialRequestElement")
    public JAXBElement<MakeSpatialRequestElement> createMakeSpatialRequestElement(MakeSpatialRequestElement value) {
        // The scope is null, so this is a global element declaration rather than one local to a
        // type.
        return new JAXBElement<MakeSpatialRequestElement>(_MakeSpatialRequestElement_QNAME, MakeSpatialRequestElement.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MakeSpatialRequestResponseElement }{@code >}
     * 
     * @param value
     *     Java instance representing xml element's value.
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link MakeSpatialRequestResponseElement }{@code >}
     */
    @XmlElementDecl(namespace = "http://svrproxy.ws.spatial.oracle/", name = "makeSpatialRequestResponseElement")
    public JAXBElement<MakeSpatialRequestResponseElement> createMakeSpatialRequestResponseElement(MakeSpatialRequestResponseElement value) {
        // The scope is null here as well, declaring the response element globally in the same
        // namespace.
        return new JAXBElement<MakeSpatialRequestResponseElement>(_MakeSpatialRequestResponseElement_QNAME, MakeSpatialRequestResponseElement.class, null, value);
    }

}
