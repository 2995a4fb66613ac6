package oracle.spatial.router.partitioning;

/**
 * Measures the time since it was made, for the progress messages of the partitioning steps.
 */
class GraphTimer
{
  private long start;

  GraphTimer()
  {
    start = System.currentTimeMillis();
  }

  /**
   * Seconds since this timer was made.
   */
  double duration()
  {
    // Wall-clock milliseconds divided by 1000.0, so 1500 ms gives 1.5.
    return (System.currentTimeMillis() - start) / 1000.0;
  }
}
