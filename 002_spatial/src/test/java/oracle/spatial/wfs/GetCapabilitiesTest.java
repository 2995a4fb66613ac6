/*
 * Checks GetCapabilities. The version chosen, through AcceptVersions or the version attribute,
 * decides which feature types are listed. The sections attribute limits the output, and an
 * unsupported version is refused with VersionNegotiationFailed.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** GetCapabilities 1.1.0 and 1.0.0, version negotiation and sections. */
class GetCapabilitiesTest {
    @Test
    void capabilities11ListsThe11FeatureType() throws Exception {
        // Asks for version 1.1.0 through AcceptVersions. The check on myns:ROADS includes the '<'
        // after the name, so the name myns:ROADS10 alone can't satisfy it.
        String out = WFSTestData.run("<wfs:GetCapabilities service=\"WFS\" " + WFSTestData.NS
            + "><ows:AcceptVersions xmlns:ows=\"http://www.opengis.net/ows\"><ows:Version>1.1.0</ows:Version>"
            + "</ows:AcceptVersions></wfs:GetCapabilities>");
        assertTrue(out.contains("WFS_Capabilities"), out);
        assertTrue(out.contains("myns:ROADS<"), out);
        assertFalse(out.contains("myns:ROADS10"), out);
    }

    @Test
    void capabilities10ListsThe10FeatureType() throws Exception {
        // The version attribute selects 1.0.0, whose listing is expected to include ROADS10 and an
        // OnlineResource element.
        String out = WFSTestData.run("<wfs:GetCapabilities service=\"WFS\" version=\"1.0.0\" "
            + WFSTestData.NS + "/>");
        assertTrue(out.contains("myns:ROADS10"), out);
        assertTrue(out.contains("<OnlineResource>http://localhost:8888"), out);
    }

    @Test
    void sectionsAndFailedNegotiation() throws Exception {
        // With sections=FeatureTypeList, the feature type list is returned without
        // ServiceIdentification.
        String out = WFSTestData.run("<wfs:GetCapabilities service=\"WFS\" sections=\"FeatureTypeList\" "
            + WFSTestData.NS + "/>");
        assertTrue(out.contains("<wfs:FeatureTypeList>"), out);
        assertFalse(out.contains("ows:ServiceIdentification"), out);

        // Only 2.0.0 is offered, so negotiation fails.
        out = WFSTestData.run("<wfs:GetCapabilities service=\"WFS\" " + WFSTestData.NS
            + "><ows:AcceptVersions xmlns:ows=\"http://www.opengis.net/ows\"><ows:Version>2.0.0</ows:Version>"
            + "</ows:AcceptVersions></wfs:GetCapabilities>");
        assertTrue(out.contains("exceptionCode=\"VersionNegotiationFailed\""), out);
    }
}
