/*
 * Loads the booking basket off the UI thread behind a loading dialog the user cannot dismiss, then
 * either opens BookingCompleteActivity or ends the booking session. onPreExecute shows the dialog
 * on the activity. doInBackground fetches the basket into the static bapiBasket and calls
 * cancel(true) on a null basket or any exception. The framework then runs onCancelled or
 * onPostExecute on the UI thread, and both dismiss the dialog before acting.
 */
package com.evrara.tab.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.BookingCompleteActivity;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;

public class BookingCompleteTask extends AsyncTask<Void, Void, Void> {
  private static final boolean DEBUG = false;
  private final String TAG = this.getClass().getSimpleName();
  private BaseActivity activity = null;
  private String errorMessage = "";
  /**
   * Static, so the fetched basket outlives this task and is shared by every instance of the class;
   * when getBasketItems throws, the assignment is skipped and the previous value stays.
   */
  public static BapiBasket bapiBasket = null;
  
  public BookingCompleteTask(BaseActivity activity) {
    this.activity = activity;
  }
  
  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading basket...", true);
    // With cancelable set to false, a back press cannot close the dialog while the request is
    // still running.
    activity.progressDialog.setCancelable(false);
  }

  @Override
  protected Void doInBackground(Void... params) {
    // load basket
    try {
      Bapi bapi = new Bapi(activity);

      bapiBasket          = bapi.getBasketItems();

      if(bapiBasket == null) {
        errorMessage = "Sorry, there was a problem getting your basket.";
        // cancel(true) is how failure is signalled here: it makes the framework run onCancelled
        // instead of onPostExecute.
        cancel(true);
      }
    } catch (Exception e) {
      cancel(true);
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result) {
    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
      activity.progressDialog.dismiss();
    }

    if (isCancelled()) {
      onCancelled();
    } else {
      launchActivity();
    }
  }

  @Override
  protected void onCancelled() {
    // The framework calls onCancelled instead of onPostExecute, so the dialog is dismissed here too.
    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
      activity.progressDialog.dismiss();
    }
    // Every cancel passes on this fixed text, replacing whatever message doInBackground stored.
    errorMessage = "Booking completed.";
    activity.expireBookingSession(errorMessage);
  }
  
  protected void launchActivity() {
    Intent intent = new Intent(activity, BookingCompleteActivity.class); 
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    // finish() closes the calling activity once the new screen has been started.
    activity.finish();
  }
}
