package oracle.spatial.csw;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * A csw:Insert operation of a Transaction request: the records to insert.
 */
public class InsertRequest
{
  String handle = null;
  /**
   * DOM nodes of the records, in add order; the list is empty, never null, when none were added.
   */
  ArrayList content = new ArrayList();

  public void setHandle(String handle)
  {
    this.handle = handle;
  }

  public String getHandle()
  {
    return handle;
  }

  public void addContent(Node record)
  {
    content.add(record);
  }

  public ArrayList getContent()
  {
    return content;
  }
}
