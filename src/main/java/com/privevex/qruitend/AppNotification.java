/*
 * Holds one notification parsed from a JSON object; missing fields fall back to the optX defaults
 * of 0, empty string and false.
 */
package com.privevex.qruitend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class AppNotification {
  public final int id;
  public final String title;
  public final String body;
  /**
   * Not final, unlike the other fields, so the read flag can change after parsing.
   */
  public boolean isRead;
  public final long createdAt;

  AppNotification(JSONObject o) {
    this.id = o.optInt("id");
    this.title = o.optString("title");
    this.body = o.optString("body");
    this.isRead = o.optBoolean("is_read");
    this.createdAt = parseUtc(o.optString("created_at"));
  }

  /**
   * Parses only second-precision UTC text with a literal trailing Z; fractional seconds, a numeric
   * offset or empty text give 0.
   */
  private static long parseUtc(String iso) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return sdf.parse(iso).getTime();
    } catch (ParseException | NullPointerException e) {
      return 0;
    }
  }
}
