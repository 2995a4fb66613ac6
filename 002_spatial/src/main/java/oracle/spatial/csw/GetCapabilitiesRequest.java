/*
 * Carries the updateSequence value of a GetCapabilities request beside what BaseRequest holds.
 */
package oracle.spatial.csw;

/**
 * A csw:GetCapabilities request.
 */
public class GetCapabilitiesRequest extends BaseRequest
{
  String updateSequence = null;

  public void setUpdateSequence(String updateSequence)
  {
    this.updateSequence = updateSequence;
  }
}
