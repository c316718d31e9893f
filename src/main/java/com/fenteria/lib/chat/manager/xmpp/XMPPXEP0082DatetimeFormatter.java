/*
 * Formats and parses dates with fixed patterns, one per constant. Each constant owns a single
 * SimpleDateFormat set to UTC, and every caller of that constant shares it, so format and parse
 * both lock on it.
 */
package com.fenteria.lib.chat.manager.xmpp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public enum XMPPXEP0082DatetimeFormatter
{
  XEP_0082_DATE_PROFILE("yyyy-MM-dd"),
  /**
   * The quoted 'Z' is a literal letter and the zone comes from the UTC setting, so epoch 0 formats
   * as 1970-01-01T00:00:00Z.
   */
  XEP_0082_DATETIME_PROFILE("yyyy-MM-dd'T'HH:mm:ss'Z'"),
  XEP_0082_DATETIME_MILLIS_PROFILE("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),

  XEP_0082_TIME_PROFILE("HH:mm:ss"),
  XEP_0082_TIME_ZONE_PROFILE("HH:mm:ss'Z'"),
  XEP_0082_TIME_MILLIS_PROFILE("HH:mm:ss.SSS"),
  XEP_0082_TIME_MILLIS_ZONE_PROFILE("HH:mm:ss.SSS'Z'");

  private final String FORMAT_STRING;
  private final DateFormat FORMATTER;

  
  private XMPPXEP0082DatetimeFormatter(String dateFormat)
  {
    FORMAT_STRING = dateFormat;
    FORMATTER = new SimpleDateFormat(FORMAT_STRING);
    FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  public String format(Date date)
  {
    synchronized (FORMATTER)
    {
      String res = FORMATTER.format(date);
      return res;
    }
  }

  public Date parse(String dateString) throws ParseException
  {
    synchronized (FORMATTER)
    {
      return FORMATTER.parse(dateString);
    }      
  }
  
}
