package oracle.spatial.util;

import java.io.PrintStream;

import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * A simple logger shared by the spatial components.
 * <p>
 * Levels run from 0 (finest) to 7 (fatal): finest, finer, fine, debug, info,
 * warn, error, fatal. A message is written when its level is at or above the
 * global level. All loggers write to the same global output streams
 * (System.err until set otherwise). The global configuration is read from
 * properties <code>log_level</code> (a level name or number),
 * <code>log_thread_name</code> and <code>log_time</code> (true/false: whether
 * each line shows the thread name and the time).
 */
public class Logger
{
  public static final int FINEST = 0;
  public static final int FINER  = 1;
  public static final int FINE   = 2;
  public static final int DEBUG  = 3;
  public static final int INFO   = 4;
  public static final int WARN   = 5;
  public static final int ERROR  = 6;
  public static final int FATAL  = 7;

  private static final String[] LEVEL_NAMES =
    {"FINEST", "FINER", "FINE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

  private static int globalLevel = INFO;
  private static boolean logThreadName = false;
  private static boolean logTime = true;
  private static ArrayList outputs = new ArrayList();
  private static HashMap loggers = new HashMap();

  static {
    outputs.add(System.err);
  }

  private String name;

  private Logger(String name)
  {
    this.name = name;
  }

  /**
   * Returns the logger of the given name (one instance per name).
   */
  public static synchronized Logger getLogger(String name)
  {
    Logger l = (Logger)loggers.get(name);
    if (l == null) {
      l = new Logger(name);
      loggers.put(name, l);
    }
    return l;
  }

  /**
   * Sets the global level (0 finest ... 7 fatal).
   */
  public static synchronized void setGlobalLevel(int level)
  {
    // Out-of-range levels are clamped: 9 becomes FATAL (7) and -1 becomes FINEST (0).
    globalLevel = Math.max(FINEST, Math.min(FATAL, level));
  }

  public static synchronized int getGlobalLevel()
  {
    return globalLevel;
  }

  /**
   * Returns the level in force for this logger.
   */
  public int getLevel()
  {
    // Every logger uses the global level; there is no level per logger.
    return globalLevel;
  }

  /**
   * Replaces all global output streams by the given one.
   */
  public static synchronized void setGlobalOutputStream(PrintStream out)
  {
    outputs = new ArrayList();
    outputs.add(out);
  }

  /**
   * Adds an output stream to the global output streams.
   */
  public static synchronized void addGlobalOutputStream(PrintStream out)
  {
    if (!outputs.contains(out)) {
      // The new list is built first and then swapped in, so a log call already iterating the old
      // list never sees it change.
      ArrayList l = new ArrayList(outputs);
      l.add(out);
      outputs = l;
    }
  }

  /**
   * Reads the global configuration: log_level, log_thread_name, log_time.
   * Properties that are not set leave the setting as it is.
   */
  public static synchronized void readGlobalConfig(Properties props)
  {
    String level = props.getProperty("log_level");
    if (level != null && level.trim().length() > 0)
      setGlobalLevel(parseLevel(level.trim()));
    String thread = props.getProperty("log_thread_name");
    if (thread != null && thread.trim().length() > 0)
      logThreadName = Boolean.valueOf(thread.trim()).booleanValue();
    String time = props.getProperty("log_time");
    if (time != null && time.trim().length() > 0)
      logTime = Boolean.valueOf(time.trim()).booleanValue();
  }

  private static int parseLevel(String s)
  {
    for (int i = 0; i < LEVEL_NAMES.length; i++)
      if (LEVEL_NAMES[i].equalsIgnoreCase(s))
        return i;
    // "warning" is accepted as another name for WARN.
    if (s.equalsIgnoreCase("warning"))
      return WARN;
    try {
      // A number passes through setGlobalLevel, which clamps it: "12" sets FATAL.
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e) {
      // Text that is neither a level name nor a number keeps the current level.
      return globalLevel;
    }
  }

  public void finest(Object msg) { log(FINEST, msg, null, null); }
  public void debug(Object msg)  { log(DEBUG, msg, null, null); }
  public void info(Object msg)   { log(INFO, msg, null, null); }
  public void warn(Object msg)   { log(WARN, msg, null, null); }
  public void error(Object msg)  { log(ERROR, msg, null, null); }
  public void fatal(Object msg)  { log(FATAL, msg, null, null); }

  /**
   * Logs a message at debug level, naming the class and method it comes from.
   */
  public void debug(Object msg, String className, String methodName)
  {
    log(DEBUG, msg, className, methodName);
  }

  public void info(Object msg, String className, String methodName)
  {
    log(INFO, msg, className, methodName);
  }

  public void warn(Object msg, String className, String methodName)
  {
    log(WARN, msg, className, methodName);
  }

  private void log(int level, Object msg, String className, String methodName)
  {
    // Filtering comes first, so suppressed messages cost no formatting.
    if (level < globalLevel)
      return;
    StringBuffer sb = new StringBuffer();
    // A new SimpleDateFormat is made per line because that class is not thread safe and log is not
    // synchronized.
    if (logTime)
      sb.append('[').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())).append("] ");
    if (logThreadName)
      sb.append('[').append(Thread.currentThread().getName()).append("] ");
    sb.append(LEVEL_NAMES[level]).append(' ').append(name);
    if (className != null || methodName != null)
      sb.append(" (").append(className).append('.').append(methodName).append(')');
    sb.append(": ").append(msg);
    // The list is read once, so a concurrent replacement does not change the targets of this
    // message halfway.
    ArrayList outs = outputs;
    for (int i = 0; i < outs.size(); i++) {
      PrintStream out = (PrintStream)outs.get(i);
      // Locking the stream keeps a line and its stack trace together when several threads write to
      // it.
      synchronized (out) {
        out.println(sb.toString());
        // Stack traces are printed only at ERROR and FATAL. A Throwable at a lower level prints
        // only its toString().
        if (msg instanceof Throwable && level >= ERROR)
          ((Throwable)msg).printStackTrace(out);
        out.flush();
      }
    }
  }
}
