package oracle.spatial.csw;

import oracle.spatial.wfs.FeatureTypeLock;

/**
 * A binary lock of the CSW cache (metadata or one record type's rows). It is
 * not owned by a thread: the first reader takes the writer lock and the last
 * reader, maybe another thread, releases it. Same lock as the WFS cache's.
 */
public class RecordTypeLock extends FeatureTypeLock
{
}
