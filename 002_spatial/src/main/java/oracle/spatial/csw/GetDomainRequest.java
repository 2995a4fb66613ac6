package oracle.spatial.csw;

import org.w3c.dom.Node;

/**
 * A csw:GetDomain request: the parameter name (and its element, which
 * resolves the prefixes of the name) or the property name whose domain of
 * values is asked for.
 */
public class GetDomainRequest extends BaseRequest
{
  /**
   * One of parameterName and propertyName is given; the other stays null.
   */
  String parameterName = null;
  /**
   * The node is kept beside the string so that the prefixes in the name can be resolved against
   * its element.
   */
  Node parameterNameNode = null;
  String propertyName = null;

  public void setParameterName(String parameterName)
  {
    this.parameterName = parameterName;
  }

  public String getParameterName()
  {
    return parameterName;
  }

  public void setParameterNameNode(Node parameterNameNode)
  {
    this.parameterNameNode = parameterNameNode;
  }

  public Node getParameterNameNode()
  {
    return parameterNameNode;
  }

  public void setPropertyName(String propertyName)
  {
    this.propertyName = propertyName;
  }
}
