/*
 * Checks GetFeature through POST requests built by query, and through the servlet's GET handler
 * with feature ids. Results are read by gml:id under GML 3 (version 1.1.0) and by fid under GML 2
 * (version 1.0.0), plus substrings of the printed response. The GET test answers only
 * getParameter, from a fixed map, by using a dynamic proxy for the servlet request.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.spatial.ws.servlet.DoGetGetFeature11;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.jupiter.api.Test;

/** GetFeature with filters, GML 3 and GML 2, sortBy, propertyName, hits, by GET with feature ids. */
class GetFeatureTest {
    /**
     * Puts attrs on the GetFeature element and body inside a Query for myns:<type>, then returns
     * the printed response.
     */
    static String query(String version, String type, String attrs, String body) throws Exception {
        return WFSTestData.run("<wfs:GetFeature service=\"WFS\" version=\"" + version + "\" " + attrs + " "
            + WFSTestData.NS + "><wfs:Query typeName=\"myns:" + type + "\">" + body + "</wfs:Query></wfs:GetFeature>");
    }

    @Test
    void bboxFilterSelectsTheRoadInsideAsGml3() throws Exception {
        // The envelope runs from 0 0 to 25 25. Feature 1 lies inside it and feature 2 does not;
        // the returned bounds of feature 1 start at 10.0 10.0.
        String out = query("1.1.0", "ROADS", "", "<ogc:Filter><ogc:BBOX><ogc:PropertyName>myns:GEOM</ogc:PropertyName>"
            + "<gml:Envelope srsName=\"EPSG:4326\"><gml:lowerCorner>0 0</gml:lowerCorner>"
            + "<gml:upperCorner>25 25</gml:upperCorner></gml:Envelope></ogc:BBOX></ogc:Filter>");
        assertTrue(out.contains("gml:id=\"1\""), out);
        assertFalse(out.contains("gml:id=\"2\""), out);
        assertTrue(out.contains("<gml:lowerCorner>10.0 10.0</gml:lowerCorner>"), out);
    }

    @Test
    void intersectsAnswersGml2For100() throws Exception {
        // Version 1.0.0 and ROADS10 give GML 2, with fid attributes, gml:Box and comma-separated
        // coordinates. The polygon covers x -10 to 10 and y 50 to 80, which contains feature 3's
        // box -5,60 to 5,70.
        String out = query("1.0.0", "ROADS10", "", "<ogc:Filter><ogc:Intersects><ogc:PropertyName>myns:GEOM</ogc:PropertyName>"
            + "<gml:Polygon srsName=\"EPSG:4326\"><gml:outerBoundaryIs><gml:LinearRing><gml:coordinates>"
            + "-10,50 10,50 10,80 -10,80 -10,50</gml:coordinates></gml:LinearRing></gml:outerBoundaryIs>"
            + "</gml:Polygon></ogc:Intersects></ogc:Filter>");
        assertTrue(out.contains("fid=\"3\""), out);
        assertTrue(out.contains("<gml:coordinates>-5.0,60.0 5.0,70.0</gml:coordinates>"), out);
        assertTrue(out.contains("<gml:Box"), out);
    }

    @Test
    void sortByAndPropertyNameShapeTheMembers() throws Exception {
        // wfs:PropertyName limits each member to NAME, so GEOM is absent. 'Ma*' keeps Main Street
        // and Market Lane and drops Mill Road, and sorting LANES in descending order is expected
        // to put Main Street first.
        String out = query("1.1.0", "ROADS", "", "<wfs:PropertyName>myns:NAME</wfs:PropertyName><ogc:Filter>"
            + "<ogc:PropertyIsLike wildCard=\"*\" singleChar=\"?\" escapeChar=\"!\"><ogc:PropertyName>myns:NAME"
            + "</ogc:PropertyName><ogc:Literal>Ma*</ogc:Literal></ogc:PropertyIsLike></ogc:Filter><ogc:SortBy>"
            + "<ogc:SortProperty><ogc:PropertyName>myns:LANES</ogc:PropertyName><ogc:SortOrder>DESC</ogc:SortOrder>"
            + "</ogc:SortProperty></ogc:SortBy>");
        assertTrue(out.indexOf("Main Street") < out.indexOf("Market Lane"), out);
        assertFalse(out.contains("Mill Road"), out);
        assertFalse(out.contains("myns:GEOM"), out);
    }

    @Test
    void hitsCountsBetween() throws Exception {
        // hits counts the features whose LANES lie between 2 and 4, two of them, and returns no
        // featureMember.
        String out = query("1.1.0", "ROADS", "resultType=\"hits\"", "<ogc:Filter><ogc:PropertyIsBetween>"
            + "<ogc:PropertyName>myns:LANES</ogc:PropertyName><ogc:LowerBoundary><ogc:Literal>2</ogc:Literal>"
            + "</ogc:LowerBoundary><ogc:UpperBoundary><ogc:Literal>4</ogc:Literal></ogc:UpperBoundary>"
            + "</ogc:PropertyIsBetween></ogc:Filter>");
        assertTrue(out.contains("numberOfFeatures=\"2\""), out);
        assertFalse(out.contains("featureMember"), out);
    }

    @Test
    void getBySeveralIdsOfANamedTypeAnswersThoseFeatures() throws Exception {
        // the servlet's GET parameters typename=myns:ROADS&featureid=3,1
        Map<String, String> params = Map.of("typename", "myns:ROADS", "featureid", "3,1");
        // Every method other than getParameter answers null. getParameter looks up the first
        // argument in params, so featureid arrives as the comma-separated list "3,1".
        HttpServletRequest req = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : null);
        // The second argument binds the prefix myns to the test namespace, in the GET form
        // xmlns(prefix=uri).
        XMLDocument doc = DoGetGetFeature11.doGetGetFeature11(WFSTestData.connection(), "xmlns(myns=http://www.example.com/myns)",
            req, null, null, null, "WFS", "1.1.0", WFSTestData.cache());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.print(out, "UTF-8");
        String text = out.toString("UTF-8");
        // Both requested features must appear, in any order, and feature 2, which was not
        // requested, must not.
        assertTrue(text.contains("gml:id=\"1\"") && text.contains("gml:id=\"3\""), text);
        assertFalse(text.contains("gml:id=\"2\""), text);
    }

    @Test
    void unknownTypeIsReported() throws Exception {
        // RIVERS is not a published type, so an empty query gets the Unknown Feature Type text.
        String out = query("1.1.0", "RIVERS", "", "");
        assertTrue(out.contains("<ows:ExceptionText>Unknown Feature Type</ows:ExceptionText>"), out);
    }

    @Test
    void badFilterIsReported() throws Exception {
        // NOPROP is not a property of ROADS, so the filter fails with NoApplicableCode instead of
        // returning features.
        String out = query("1.1.0", "ROADS", "", "<ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>myns:NOPROP"
            + "</ogc:PropertyName><ogc:Literal>1</ogc:Literal></ogc:PropertyIsEqualTo></ogc:Filter>");
        assertTrue(out.contains("ows:ExceptionReport"), out);
        assertTrue(out.contains("exceptionCode=\"NoApplicableCode\""), out);
    }
}
