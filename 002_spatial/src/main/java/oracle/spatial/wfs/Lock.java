package oracle.spatial.wfs;

/**
 * A wfs:Lock element of a LockFeature request: the feature types and the filter selecting the instances to lock.
 */
public class Lock extends FeatureTypeOperation
{
}
