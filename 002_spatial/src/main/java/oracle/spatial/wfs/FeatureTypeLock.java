package oracle.spatial.wfs;

/**
 * A binary lock of the cache (metadata or one feature type's rows). Unlike a
 * ReentrantLock it is not owned by a thread: the first reader takes the
 * writer lock and the last reader, maybe another thread, releases it.
 */
public class FeatureTypeLock
{
    private boolean locked = false;

    /**
     * Waits until the lock is free, then takes it.
     */
    public synchronized void lock()
    {
        boolean interrupted = false;
        // A loop, not an if: notifyAll wakes every waiter and only one finds the lock free.
        // Spurious wakeups also come back here.
        while (locked)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // An interrupt does not abandon the wait. The flag is restored once the lock is
                // held, so the caller still owns a lock it must release.
                interrupted = true;
            }
        }
        locked = true;
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Frees the lock and wakes a waiting thread.
     */
    public synchronized void releaseLock()
    {
        // Any thread may release the lock, whether or not it took it.
        locked = false;
        notifyAll();
    }
}
