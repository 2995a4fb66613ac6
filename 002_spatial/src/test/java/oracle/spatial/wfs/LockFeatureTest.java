/*
 * Checks LockFeature, GetFeatureWithLock and Transactions sent with a lock id. lock locks the
 * ROADS features its filter selects, with expiry 1. updateLanes sets LANES on one feature, with or
 * without a LockId, and lockId takes the id from either response form. The tests that lock feature
 * 1 end with an update under their lock id, and the existing comment in the first test says such a
 * transaction releases the lock. Later tests can then lock feature 1 again.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** LockFeature ALL and SOME, GetFeatureWithLock, and Transactions under the lock id. */
class LockFeatureTest {
    /**
     * action is ALL or SOME. The filter, for example one or more GmlObjectId elements, chooses
     * which features of ROADS to lock.
     */
    static String lock(String action, String filter) throws Exception {
        return WFSTestData.run("<wfs:LockFeature service=\"WFS\" version=\"1.1.0\" expiry=\"1\" lockAction=\""
            + action + "\" " + WFSTestData.NS + "><wfs:Lock typeName=\"myns:ROADS\"><ogc:Filter>" + filter
            + "</ogc:Filter></wfs:Lock></wfs:LockFeature>");
    }

    /**
     * A null lockId leaves out the LockId element, so the update runs as a caller who holds no
     * lock. The GmlObjectId filter targets the single feature fid.
     */
    static String updateLanes(String lockId, String fid, int lanes) throws Exception {
        return WFSTestData.run("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" " + WFSTestData.NS + ">"
            + (lockId == null ? "" : "<wfs:LockId>" + lockId + "</wfs:LockId>")
            + "<wfs:Update typeName=\"myns:ROADS\"><wfs:Property><wfs:Name>myns:LANES</wfs:Name><wfs:Value>" + lanes
            + "</wfs:Value></wfs:Property><ogc:Filter><ogc:GmlObjectId gml:id=\"" + fid + "\"/></ogc:Filter>"
            + "</wfs:Update></wfs:Transaction>");
    }

    /**
     * Matches either a LockId element or a lockId attribute. Only the alternative that matched
     * fills its group, so the other group is null; if neither is found, the assertTrue fails the
     * test.
     */
    static String lockId(String out) {
        Matcher m = Pattern.compile("<wfs:LockId>([^<]+)</wfs:LockId>|lockId=\"([^\"]+)\"").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    @Test
    void lockAllThenTransactionWithTheLockId() throws Exception {
        // Locks feature 1 alone; the response lists it under FeaturesLocked.
        String out = lock("ALL", "<ogc:GmlObjectId gml:id=\"1\"/>");
        assertTrue(out.contains("<wfs:FeaturesLocked><ogc:FeatureId fid=\"1\""), out);
        String id = lockId(out);

        // Without the lock id, an update to the locked feature is expected to be refused with an
        // exception report.
        out = updateLanes(null, "1", 5);
        assertTrue(out.contains("ExceptionReport"), out);

        // The same update under the lock id succeeds and counts one update.
        out = updateLanes(id, "1", 2);
        assertTrue(out.contains("<wfs:totalUpdated>1</wfs:totalUpdated>"), out);
        // the transaction released the lock (releaseAction ALL), so the row can be locked again
        out = lock("ALL", "<ogc:GmlObjectId gml:id=\"1\"/>");
        assertTrue(out.contains("<wfs:FeaturesLocked>"), out);
        // Ends the test under the new lock id, the same way the earlier update released the first
        // lock.
        updateLanes(lockId(out), "1", 2);
    }

    @Test
    void lockSomeLocksWhatIsFree() throws Exception {
        // Feature 3 is taken first with ALL. The SOME request over 2 and 3 then locks only 2,
        // reports 3 as not locked, and gets a lock id different from the first.
        String first = lock("ALL", "<ogc:GmlObjectId gml:id=\"3\"/>");
        assertTrue(first.contains("<wfs:FeaturesLocked>"), first);
        String out = lock("SOME", "<ogc:GmlObjectId gml:id=\"2\"/><ogc:GmlObjectId gml:id=\"3\"/>");
        assertTrue(out.contains("<wfs:FeaturesLocked><ogc:FeatureId fid=\"2\""), out);
        assertTrue(out.contains("<wfs:FeaturesNotLocked><ogc:FeatureId fid=\"3\""), out);
        assertFalse(lockId(out).equals(lockId(first)), out);
    }

    @Test
    void getFeatureWithLockLocksTheFeatures() throws Exception {
        // The response holds feature 1 and also a lock id. After that, an update without the id
        // fails and one with the id succeeds, as with LockFeature.
        String out = WFSTestData.run("<wfs:GetFeatureWithLock service=\"WFS\" version=\"1.1.0\" expiry=\"1\" "
            + WFSTestData.NS + "><wfs:Query typeName=\"myns:ROADS\"><ogc:Filter><ogc:GmlObjectId gml:id=\"1\"/>"
            + "</ogc:Filter></wfs:Query></wfs:GetFeatureWithLock>");
        assertTrue(out.contains("gml:id=\"1\""), out);
        String id = lockId(out);
        assertTrue(updateLanes(null, "1", 5).contains("ExceptionReport"));
        assertTrue(updateLanes(id, "1", 2).contains("<wfs:totalUpdated>1</wfs:totalUpdated>"));
    }

    @Test
    void failedUpdateUnderTheLockIdUndoesTheInsertBeforeIt() throws Exception {
        String id = lockId(lock("ALL", "<ogc:GmlObjectId gml:id=\"1\"/>"));
        // 'Long Road ' is 10 characters, so the repeated value is 110 characters long, and this
        // update is expected to fail. Because the insert of ID 20 comes first in the same
        // transaction, the check below expects that insert to be undone as well.
        String out = WFSTestData.run("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" " + WFSTestData.NS + "><wfs:LockId>"
            + id + "</wfs:LockId><wfs:Insert><myns:ROADS><myns:ID>20</myns:ID><myns:NAME>Side Road</myns:NAME>"
            + "<myns:LANES>1</myns:LANES></myns:ROADS></wfs:Insert><wfs:Update typeName=\"myns:ROADS\"><wfs:Property>"
            + "<wfs:Name>myns:NAME</wfs:Name><wfs:Value>" + "Long Road ".repeat(11) + "</wfs:Value></wfs:Property>"
            + "<ogc:Filter><ogc:GmlObjectId gml:id=\"1\"/></ogc:Filter></wfs:Update></wfs:Transaction>");
        assertTrue(out.contains("ExceptionReport"), out);
        // Reads feature 20 through TransactionTest.byId and expects the inserted name to be
        // absent.
        assertFalse(TransactionTest.byId("20").contains("Side Road"));
        // The failed transaction is not relied on to release the lock, so an update under the lock
        // id ends the test.
        updateLanes(id, "1", 2);
    }

    @Test
    void releaseSomeWithADeleteOfNoFeature() throws Exception {
        String id = lockId(lock("ALL", "<ogc:GmlObjectId gml:id=\"1\"/>"));
        // With releaseAction SOME, a delete whose filter selects the absent feature 99 is expected
        // to report zero deletions rather than fail.
        String out = WFSTestData.run("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" releaseAction=\"SOME\" "
            + WFSTestData.NS + "><wfs:LockId>" + id + "</wfs:LockId><wfs:Delete typeName=\"myns:ROADS\"><ogc:Filter>"
            + "<ogc:GmlObjectId gml:id=\"99\"/></ogc:Filter></wfs:Delete></wfs:Transaction>");
        assertTrue(out.contains("<wfs:totalDeleted>0</wfs:totalDeleted>"), out);
        updateLanes(id, "1", 2);
    }
}
