package oracle.spatial.ws.servlet;

import java.util.Date;

/**
 * Mutable holder of the last message, its sender and its time, with no synchronization of its
 * own; KMLServlet guards its shared instance under a lock, like LastLocationBean.
 */
public class LastMessageBean {
  private String message;
  private String name;
  private Date updated;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The Date is stored and returned as is, not copied, so a caller that changes it also changes
   * the bean's value.
   */
  public Date getUpdated() {
    return updated;
  }

  public void setUpdated(Date updated) {
    this.updated = updated;
  }
}
