package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * Status of a running server: memory in kilobytes, average response time in milliseconds,
 * uptime in seconds and the number of requests counted.
 */
public class ServerStatus implements Serializable {
    /**
     * Fields start at zero until the server fills them.
     */
    public int totalMemory;
    public int freeMemory;
    public int averageResponseTime;
    public int uptime;
    public int totalRequests;
}
