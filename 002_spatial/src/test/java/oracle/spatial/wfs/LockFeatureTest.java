package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** W5: LockFeature ALL and SOME, GetFeatureWithLock, and Transactions under the lock id. */
class LockFeatureTest {
    static String lock(String action, String filter) throws Exception {
        return WFSTestData.run("<wfs:LockFeature service=\"WFS\" version=\"1.1.0\" expiry=\"1\" lockAction=\""
            + action + "\" " + WFSTestData.NS + "><wfs:Lock typeName=\"myns:ROADS\"><ogc:Filter>" + filter
            + "</ogc:Filter></wfs:Lock></wfs:LockFeature>");
    }

    static String updateLanes(String lockId, String fid, int lanes) throws Exception {
        return WFSTestData.run("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" " + WFSTestData.NS + ">"
            + (lockId == null ? "" : "<wfs:LockId>" + lockId + "</wfs:LockId>")
            + "<wfs:Update typeName=\"myns:ROADS\"><wfs:Property><wfs:Name>myns:LANES</wfs:Name><wfs:Value>" + lanes
            + "</wfs:Value></wfs:Property><ogc:Filter><ogc:GmlObjectId gml:id=\"" + fid + "\"/></ogc:Filter>"
            + "</wfs:Update></wfs:Transaction>");
    }

    static String lockId(String out) {
        Matcher m = Pattern.compile("<wfs:LockId>([^<]+)</wfs:LockId>|lockId=\"([^\"]+)\"").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    @Test
    void lockAllThenTransactionWithTheLockId() throws Exception {
        String out = lock("ALL", "<ogc:GmlObjectId gml:id=\"1\"/>");
        assertTrue(out.contains("<wfs:FeaturesLocked><ogc:FeatureId fid=\"1\""), out);
        String id = lockId(out);

        out = updateLanes(null, "1", 5);
        assertTrue(out.contains("ExceptionReport"), out);

        out = updateLanes(id, "1", 2);
        assertTrue(out.contains("<wfs:totalUpdated>1</wfs:totalUpdated>"), out);
        // the transaction released the lock (releaseAction ALL), so the row can be locked again
        out = lock("ALL", "<ogc:GmlObjectId gml:id=\"1\"/>");
        assertTrue(out.contains("<wfs:FeaturesLocked>"), out);
        updateLanes(lockId(out), "1", 2);
    }

    @Test
    void lockSomeLocksWhatIsFree() throws Exception {
        String first = lock("ALL", "<ogc:GmlObjectId gml:id=\"3\"/>");
        assertTrue(first.contains("<wfs:FeaturesLocked>"), first);
        String out = lock("SOME", "<ogc:GmlObjectId gml:id=\"2\"/><ogc:GmlObjectId gml:id=\"3\"/>");
        assertTrue(out.contains("<wfs:FeaturesLocked><ogc:FeatureId fid=\"2\""), out);
        assertTrue(out.contains("<wfs:FeaturesNotLocked><ogc:FeatureId fid=\"3\""), out);
        assertFalse(lockId(out).equals(lockId(first)), out);
    }

    @Test
    void getFeatureWithLockLocksTheFeatures() throws Exception {
        String out = WFSTestData.run("<wfs:GetFeatureWithLock service=\"WFS\" version=\"1.1.0\" expiry=\"1\" "
            + WFSTestData.NS + "><wfs:Query typeName=\"myns:ROADS\"><ogc:Filter><ogc:GmlObjectId gml:id=\"1\"/>"
            + "</ogc:Filter></wfs:Query></wfs:GetFeatureWithLock>");
        assertTrue(out.contains("gml:id=\"1\""), out);
        String id = lockId(out);
        assertTrue(updateLanes(null, "1", 5).contains("ExceptionReport"));
        assertTrue(updateLanes(id, "1", 2).contains("<wfs:totalUpdated>1</wfs:totalUpdated>"));
    }
}
