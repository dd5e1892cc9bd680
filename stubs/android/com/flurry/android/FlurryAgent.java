package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stands in for the Flurry analytics SDK (not served here): the calls the app makes, doing nothing.
 */
public final class FlurryAgent {

  public static void setUseHttps(boolean useHttps) {
  }

  public static void setLogEnabled(boolean logEnabled) {
  }

  /**
   * Every call does nothing here, unlike Flurry, which records and sends it.
   */
  public static void onStartSession(Context context, String apiKey) {
  }

  public static void onEndSession(Context context) {
  }

  public static void logEvent(String eventId, Map<String, String> parameters) {
  }

  public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
  }

  public static void endTimedEvent(String eventId) {
  }
}
