/*
 * Checks the booking session and loads the basket, then opens DiscountActivity, optionally passing
 * card data along. A caller may hand a JSONArray to addCards before the task finishes, and
 * launchActivity adds it to the intent as text. Session statuses 0, 1 and 2 are accepted. Any
 * other status, a null basket or an exception calls cancel(true), which ends in
 * activity.expireBookingSession with the basket error message. The basket is kept in the static
 * bapiBasket, and the loading dialog from onPreExecute is dismissed on both end paths.
 */
package com.evrara.tab.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.DiscountActivity;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;

import org.json.JSONArray;

public class DiscountTask extends AsyncTask<Void, Void, Void> {
  private static final boolean DEBUG = false;
  private final String TAG = this.getClass().getSimpleName();
  private BaseActivity activity = null;
  private String errorMessage = "";
  public static BapiBasket bapiBasket = null;
  /**
   * Stays null unless addCards is called, and while it is null launchActivity adds no cards extra.
   */
  public JSONArray cards;
  
  public DiscountTask(BaseActivity activity) {
    this.activity = activity;
  }
  
  public void addCards(JSONArray cards) {
    // Stores the reference; launchActivity is the only reader, so this must happen before
    // onPostExecute runs.
    this.cards = cards;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading basket...", true);
    activity.progressDialog.setCancelable(false);
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      Bapi bapi = new Bapi(activity);

      // check session
      int bapiSessionStatus = bapi.checkSession();

      if(bapiSessionStatus != 0 && bapiSessionStatus != 1 && bapiSessionStatus != 2) {
        errorMessage = "Sorry, there was a problem getting your basket.";
        cancel(true);
      }  else {
             
        // get basket items
        bapiBasket = bapi.getBasketItems();
        
        if(bapiBasket == null) {
          // cancel out
          errorMessage = "Sorry, there was a problem getting your basket.";
          cancel(true);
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
    // Cancels from an exception carry no message, so they get the default basket error here.
    if(errorMessage.trim().equals("")) {
      errorMessage = "Sorry, there was a problem getting your basket.";
    }
    activity.expireBookingSession(errorMessage);
  }

  protected void launchActivity() {
    Intent intent = new Intent(activity, DiscountActivity.class); 
    
    if(cards != null) {
      // The array travels as its JSON text under the key "cards", for example ["a","b"], so the
      // extra is a String rather than a JSONArray.
      intent.putExtra("cards", cards.toString());
    }
    
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    activity.finish();
  }
}
