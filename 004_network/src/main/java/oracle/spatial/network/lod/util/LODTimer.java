package oracle.spatial.network.lod.util;

/**
 * Measures elapsed wall-clock time across start/stop intervals.
 */
public class LODTimer
{
  private long totalNanos = 0;
  /**
   * -1 marks the timer as stopped; stopTotalTimer does nothing while it is stopped.
   */
  private long startedAt = -1;

  public void reset()
  {
    totalNanos = 0;
    startedAt = -1;
  }

  public void startTotalTimer()
  {
    // Starting again while running restarts the interval; time since the earlier start is not
    // counted.
    startedAt = System.nanoTime();
  }

  public void stopTotalTimer()
  {
    if (startedAt >= 0)
    {
      totalNanos += System.nanoTime() - startedAt;
      startedAt = -1;
    }
  }

  /**
   * Returns the measured time in seconds.
   */
  public double getTotalTime()
  {
    return totalNanos / 1e9;
  }
}
