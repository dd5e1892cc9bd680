package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stands in for Google's GCM client library (not served here): register makes a registration id,
 * keeps it, and hands it to the app's GCMIntentService as the GCM service would.
 */
public final class GCMRegistrar {

  private static final String PREFERENCES = "com.google.android.gcm";

  /**
   * These never throw here, unlike GCM's, which throw when the device or manifest can't use GCM.
   */
  public static void checkDevice(Context context) {
  }

  public static void checkManifest(Context context) {
  }

  public static void register(Context context, String... senderIds) {
    String regId = "stand-in-" + UUID.randomUUID();
    getPrefs(context).edit().putString("regId", regId).commit();
    Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
    intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
    intent.putExtra("registration_id", regId);
    context.startService(intent);
  }

  public static String getRegistrationId(Context context) {
    return getPrefs(context).getString("regId", "");
  }

  public static boolean isRegisteredOnServer(Context context) {
    return getPrefs(context).getBoolean("onServer", false);
  }

  public static void setRegisteredOnServer(Context context, boolean flag) {
    getPrefs(context).edit().putBoolean("onServer", flag).commit();
  }

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
