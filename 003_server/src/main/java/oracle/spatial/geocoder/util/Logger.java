package oracle.spatial.geocoder.util;

/**
 * The geocoder's logger, handing on to oracle.spatial.util.Logger of the same name.
 */
public class Logger {
    private oracle.spatial.util.Logger log;

    private Logger(String name) {
        log = oracle.spatial.util.Logger.getLogger(name);
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void finest(Object msg) { log.finest(msg); }
    public void debug(Object msg) { log.debug(msg); }
    public void info(Object msg) { log.info(msg); }
    public void warn(Object msg) { log.warn(msg); }
    public void error(Object msg) { log.error(msg); }
}
