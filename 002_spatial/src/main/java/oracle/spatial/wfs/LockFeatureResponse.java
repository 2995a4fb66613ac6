package oracle.spatial.wfs;

/**
 * The answer of a LockFeature request: the lock id and the FeaturesLocked and
 * FeaturesNotLocked elements, built in the response's own document.
 */
public class LockFeatureResponse extends LockingResponse
{
}
