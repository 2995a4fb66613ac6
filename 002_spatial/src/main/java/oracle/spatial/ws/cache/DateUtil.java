package oracle.spatial.ws.cache;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and classifies the XML Schema date and time literals of WFS and CSW
 * requests (xsd:date, xsd:dateTime, xsd:time, the g* types and xsd:duration).
 */
public class DateUtil
{
  /**
   * Optional zone, "Z" or an offset such as "+02:00"; calendar() turns it into "GMT+02:00".
   */
  private static final String ZONE = "(Z|[+-]\\d{2}:\\d{2})?";

  // yyyy-mm-dd, optionally followed by Thh:mm[:ss[.fff]] (or a blank for T), then a zone
  private static final Pattern DATE_TIME = Pattern.compile(
    "(-?\\d{4,})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?" + ZONE);
  /**
   * Groups: 1-3 hour, minute and second, 4 fraction, 5 zone.
   */
  private static final Pattern TIME = Pattern.compile(
    "(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?" + ZONE);
  private static final Pattern YEAR_MONTH = Pattern.compile("-?\\d{4,}-\\d{2}" + ZONE);
  private static final Pattern MONTH_DAY = Pattern.compile("--\\d{2}-\\d{2}" + ZONE);
  private static final Pattern YEAR = Pattern.compile("-?\\d{4,}" + ZONE);
  /**
   * Also accepts the "--04--" spelling of a month.
   */
  private static final Pattern MONTH = Pattern.compile("--\\d{2}(--)?" + ZONE);
  private static final Pattern DAY = Pattern.compile("---\\d{2}" + ZONE);
  /**
   * The lookaheads require a number after P and after T, so "P" and "P1YT" are rejected.
   */
  private static final Pattern DURATION = Pattern.compile(
    "-?P(?=\\d|T\\d)(\\d+Y)?(\\d+M)?(\\d+D)?(T(?=\\d)(\\d+H)?(\\d+M)?(\\d+(\\.\\d+)?S)?)?");

  /**
   * Parses an xsd:date or xsd:dateTime (also with a blank for the T, as the
   * database writes it) or an xsd:time (taken on 1970-01-01). A value without
   * a zone is local time.
   */
  public static Date parse(String s) throws DateException
  {
    if (s == null)
      throw new DateException("No date value");
    String str = s.trim();
    Matcher m = DATE_TIME.matcher(str);
    Calendar cal;
    if (m.matches())
    {
      cal = calendar(m.group(8));
      // Calendar months start at 0, hence the minus one. A year of 0 or below is outside the YEAR
      // range of a non-lenient calendar and fails at getTime.
      cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
              Integer.parseInt(m.group(3)), intOf(m.group(4)), intOf(m.group(5)),
              intOf(m.group(6)));
      cal.set(Calendar.MILLISECOND, millisOf(m.group(7)));
    }
    else
    {
      m = TIME.matcher(str);
      if (!m.matches())
        throw new DateException("Invalid date value: " + s);
      cal = calendar(m.group(5));
      cal.set(1970, 0, 1, Integer.parseInt(m.group(1)),
              Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
      cal.set(Calendar.MILLISECOND, millisOf(m.group(4)));
    }
    try
    {
      // the calendar is not lenient: a day or month out of range throws here
      return cal.getTime();
    }
    catch (IllegalArgumentException e)
    {
      throw new DateException("Invalid date value: " + s, e);
    }
  }

  private static Calendar calendar(String zone)
  {
    Calendar cal;
    // Without a zone the JVM's default zone is used.
    if (zone == null)
      cal = new GregorianCalendar();
    else if (zone.equals("Z"))
      cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    else
      cal = new GregorianCalendar(TimeZone.getTimeZone("GMT" + zone));
    cal.setLenient(false);
    // Clears the current time the calendar starts with, so only the parsed fields count.
    cal.clear();
    return cal;
  }

  private static int intOf(String s)
  {
    // Missing time parts count as 0, so a bare date means midnight.
    return (s == null) ? 0 : Integer.parseInt(s);
  }

  private static int millisOf(String fraction)
  {
    if (fraction == null)
      return 0;
    // The fraction is padded and then cut to milliseconds without rounding: "5" gives 500,
    // "123456" gives 123.
    String f = (fraction + "00").substring(0, 3);
    return Integer.parseInt(f);
  }

  /** xsd:time, e.g. 13:20:00 or 13:20:00.5Z */
  public static boolean isTime(String s)
  {
    return s != null && TIME.matcher(s.trim()).matches();
  }

  /** xsd:gYearMonth, e.g. 2004-04 */
  public static boolean isYearMonth(String s)
  {
    return s != null && YEAR_MONTH.matcher(s.trim()).matches();
  }

  /** xsd:gMonthDay, e.g. --04-12 */
  public static boolean isMonthDay(String s)
  {
    return s != null && MONTH_DAY.matcher(s.trim()).matches();
  }

  /** xsd:gYear, e.g. 2004 */
  public static boolean isYear(String s)
  {
    return s != null && YEAR.matcher(s.trim()).matches();
  }

  /** xsd:gMonth, e.g. --04 */
  public static boolean isMonth(String s)
  {
    return s != null && MONTH.matcher(s.trim()).matches();
  }

  /** xsd:gDay, e.g. ---12 */
  public static boolean isDay(String s)
  {
    return s != null && DAY.matcher(s.trim()).matches();
  }

  /** xsd:duration, e.g. P1Y2M3DT10H30M */
  public static boolean isDuration(String s)
  {
    return s != null && DURATION.matcher(s.trim()).matches();
  }
}
