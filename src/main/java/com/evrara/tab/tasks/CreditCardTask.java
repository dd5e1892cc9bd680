/*
 * Brings the booking session to state 2 before opening CreditCardActivity. doInBackground requires
 * checkSession to return 1, loads the basket, then reads the session state. State 3 stops with the
 * flashBookingProcessed message. Any value other than 2 triggers one confirmBooking call and a
 * second read, and a state still not 2 stops with flashBookingNotComplete. Every stop calls
 * cancel(true), which ends in activity.expireBookingSession. On success the basket is loaded again
 * into the static bapiBasket and the new screen opens.
 */
package com.evrara.tab.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.CreditCardActivity;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;

public class CreditCardTask extends AsyncTask<Void, Void, Void> {
  private static final boolean DEBUG = false;
  private final String TAG = this.getClass().getSimpleName();
  private BaseActivity activity = null;
  private String errorMessage = "";
  public static BapiBasket bapiBasket = null;

  public CreditCardTask(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading session...", true);
    activity.progressDialog.setCancelable(false);
  }

  @Override
  protected Void doInBackground(Void... params) {
    // check session
    try {
      Bapi bapi = new Bapi(activity);

      int bapiSessionStatus = bapi.checkSession();

      // Unlike the checkout and discount tasks, only status 1 is accepted here; 0 or 2 also
      // cancel, with the default basket message from onCancelled.
      if(bapiSessionStatus != 1) {
        cancel(true);
      } else {
        bapiBasket          = bapi.getBasketItems();

        if(bapiBasket == null) {
          // A null basket at this point cancels without a message, so onCancelled fills in the
          // default basket error.
          cancel(true);
        } else {
          // getSessionState is a separate call from checkSession, and its value replaces the
          // status tested above.
          bapiSessionStatus   = bapi.getSessionState();

          if(bapiSessionStatus == 3) {
            // booking already processed
            errorMessage = activity.getString(R.string.flashBookingProcessed);
            cancel(true);
          } else {
            // if we are not on confirm then confirm
            if(bapiSessionStatus != 2) {
              // confirm booking
              bapi.confirmBooking();

              // get session status
              bapiSessionStatus = bapi.getSessionState();
            }

            // if we are still not on confirm then cancel out
            if(bapiSessionStatus != 2) {
              // Worked case: state 1 leads to confirmBooking. If getSessionState then returns 2
              // the task goes on; if it still returns 1 the task stops here with the not-complete
              // message.
              errorMessage = activity.getString(R.string.flashBookingNotComplete);
              cancel(true);
            } else {
              // The basket is read a second time once the state is 2, so bapiBasket holds the copy
              // fetched after any confirmation, not the first one.
              bapiBasket          = bapi.getBasketItems();

              if(bapiBasket == null) {
                errorMessage = "Sorry, there was a problem getting your basket.";
                cancel(true);
              }
            }
          }
        }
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
    if(errorMessage.trim().equals("")) {
      errorMessage = "Sorry, there was a problem getting your basket.";
    }
    activity.expireBookingSession(errorMessage);
  }

  protected void launchActivity() {
    Intent intent = new Intent(activity, CreditCardActivity.class); 
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    activity.finish();
  }
}
