/*
 * Stores the settings, user and service JSON objects as process-wide static state shared across
 * activities, and formats the user's remaining days.
 */
package com.lanbetro;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StaticContext {
  public static JSONObject Settings;
  public static JSONObject User;
  public static JSONObject Services;

  public static String getRemainingDays() {
    try {
      // If User is null or ExpireAt is missing or not an integer, a fixed Persian fallback text is
      // returned instead.
      return String.valueOf(User.getInt("ExpireAt"));
    } catch (Exception e) {
      return "پس از اولین اتصال";
    }
  }

  private static long getUnitBetweenDates(Date startDate, Date endDate, TimeUnit unit) {
    long timeDiff = endDate.getTime() - startDate.getTime();
    return unit.convert(timeDiff, TimeUnit.MILLISECONDS);
  }
}
