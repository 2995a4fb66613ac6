package oracle.spatial.geocoder.common;

/**
 * Error of the location based servers. severityLevel tells how bad it is: a batch request goes on
 * past errors below 100 and stops at 100 and above.
 */
public class LBSException extends Exception {
    public int severityLevel = 0;
    public String subComponent = null;
    public String description = null;

    public LBSException() {
        super();
    }

    public LBSException(String description) {
        super(description);
        this.description = description;
    }

    public LBSException(String description, Throwable cause) {
        super(description, cause);
        // The cause's text is kept in description, so getMessage shows it even though it is built
        // from description alone.
        this.description = description + ": " + cause;
    }

    /**
     * Built from description, not from the superclass message, so a subComponent set after
     * construction still shows.
     */
    public String getMessage() {
        if (subComponent == null)
            return description;
        return "[" + subComponent + "] " + description;
    }
}
