package oracle.spatial.csw;

import java.util.ArrayList;

/**
 * A csw:Harvest request: the source to harvest, its resource type, the
 * harvest interval and the response handlers.
 */
public class HarvestRequest extends BaseRequest
{
  String source = null;
  String resourceType = null;
  /**
   * An Integer, not an int, so a missing harvest interval stays null instead of reading as 0.
   */
  Integer harvestInterval = null;
  /**
   * Handlers are kept in the order they are added; a source given more than once is not
   * deduplicated.
   */
  ArrayList responseHandlers = new ArrayList();

  public void setSource(String source)
  {
    this.source = source;
  }

  public void setResourceType(String resourceType)
  {
    this.resourceType = resourceType;
  }

  public void setHarvestInterval(Integer harvestInterval)
  {
    this.harvestInterval = harvestInterval;
  }

  public void addResponseHandler(String responseHandler)
  {
    responseHandlers.add(responseHandler);
  }
}
