/*
 * Asks the booking API to cancel the current booking in the background, with no dialog and no
 * navigation afterwards; an exception only marks the task as cancelled.
 */
package com.evrara.tab.tasks;

import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;

public class CancelBookingTask extends AsyncTask<Void, Void, Void> {
  private static final boolean DEBUG = false;
  private final String TAG = this.getClass().getSimpleName();
  private BaseActivity activity = null;
  private boolean cancelBooking = false;
  public static BapiBasket bapiBasket = null;
  
  public CancelBookingTask(BaseActivity activity) {
    this.activity = activity;
  }

  @Override
  protected Void doInBackground(Void... params) {
    // cancel booking
    try {
      Bapi bapi = new Bapi(activity);


      // The API call is skipped when SkApplication.bapiSessionId is empty; a null id still passes
      // this test, because "".equals(null) is false.
      if(!"".equals(SkApplication.bapiSessionId)) {
        cancelBooking = true;
        bapi.cancelBooking();
      }
    } catch (Exception e) {
      cancel(true);
    }
    return null;
  }
  
  @Override
  protected void onPostExecute(Void result) {
    if (cancelBooking) {
      cancelBooking = false;
    }


    if (isCancelled()) {
      onCancelled();
    }
  }
}
