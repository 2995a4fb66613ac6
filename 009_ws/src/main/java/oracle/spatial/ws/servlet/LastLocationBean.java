/*
 * Holds the last bounding box string, client IP address and update time; KMLServlet seeds it at
 * init and overwrites it on each request that passes its checks.
 */
package oracle.spatial.ws.servlet;

import java.util.Date;

public class LastLocationBean {
  private String coords;
  private String ipAddress;
  private Date updated;
  
  public String getCoords() {
    return coords;
  }

  public void setCoords(String coords) {
    this.coords = coords;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public Date getUpdated() {
    return updated;
  }

  public void setUpdated(Date updated) {
    this.updated = updated;
  }
}
