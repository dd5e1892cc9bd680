/*
 * Turns each delivered intent into one callback, error extra first; unlike the GCM library, it
 * ignores senderIds and never calls onUnregistered or onRecoverableError.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stands in for Google's GCM client library (not served here): turns the intents GCM delivers
 * (registration, message, deleted messages, error) into the callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {

  static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

  protected GCMBaseIntentService(String... senderIds) {
    super("GCMIntentService");
  }

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onDeletedMessages(Context context, int total);

  protected abstract void onError(Context context, String errorId);

  protected boolean onRecoverableError(Context context, String errorId) {
    return true;
  }

  @Override
  protected final void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    if (intent.hasExtra("error")) {
      onError(context, intent.getStringExtra("error"));
    } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
      onRegistered(context, intent.getStringExtra("registration_id"));
    } else if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
      onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
    } else {
      onMessage(context, intent);
    }
  }
}
