package com.brilatia.utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides methods for operating on java.util.Calendar objects.
 */
public abstract class CalendarHelper {


  /**
   * Parses a String for a combined date and time.
   *
   * @param text the date and time as a string
   * @param timeZone the time zone of the date and time
   * @param locale the locale of the date and time
   * @return a date representing the parsed date and time
   */
  public static final Calendar parseDateTime(String text, TimeZone timeZone,
    Locale locale) throws ParseException {
    // SHORT styles depend on the locale, so the accepted text differs between locales.
    DateFormat format = DateFormat.getDateTimeInstance(
      DateFormat.SHORT, DateFormat.SHORT, locale);
    return parseCalendar(format, text, timeZone, locale);
  }


  /**
   * Parses a String for a date.
   *
   * @param text the date as a string
   * @param timeZone the time zone of the date
   * @param locale the locale of the date
   * @return a date representing the parsed date, with a time of midnight
   */
  public static final Calendar parseDate(String text, TimeZone timeZone, Locale locale)
    throws ParseException {

    DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, locale);
    return parseCalendar(format, text, timeZone, locale);
  }


  /**
   * Sets the Calendar to reflect the beginning of the day (midnight), in
   * accordance with the time zone and locale as defined by the Calendar object
   * itself.
   *
   * @param calendar the Calendar to set
   */
  public static final void setStartOfDay(Calendar calendar) {
    // HOUR_OF_DAY is the 24-hour field; setting HOUR instead would keep the AM/PM half.
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    setStartOfMinute(calendar);
  }

  /**
   * Sets the Calendar to reflect the end of the day (23:59:59), in accordance
   * with the time zone and locale as defined by the Calendar object itself.
   *
   * @param calendar the Calendar to set
   */
  public static final void setEndOfDay(Calendar calendar) {
    // The result is 23:59:59.999 on the same day.
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    setEndOfMinute(calendar);
  }

  /**
   * Sets the Calendar to reflect the beginning of a minute (the number of
   * seconds and milliseconds is set to 0).
   *
   * @param calendar the Calendar to set
   */
  public static final void setStartOfMinute(Calendar calendar) {
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Sets the Calendar to reflect the end of a minute (the number of seconds is
   * set to 59 and the number of milliseconds is set to 999).
   *
   * @param calendar the Calendar to set
   */
  public static final void setEndOfMinute(Calendar calendar) {
    calendar.set(Calendar.SECOND, 59);
    calendar.set(Calendar.MILLISECOND, 999);
  }

  private static Calendar parseCalendar(DateFormat format, String text,
    TimeZone timezone, Locale locale) throws ParseException {

    // Setting the zone on the format makes the text read as local time in that zone rather than in
    // the JVM default.
    format.setTimeZone(timezone);
    // Strict parsing: out-of-range fields such as month 13 raise ParseException instead of rolling
    // over.
    format.setLenient(false);
    Calendar cal = new GregorianCalendar(timezone, locale);
    cal.setLenient(false);
    cal.setTime(format.parse(text));
    return cal;
  }
}
