/*
 * Loads and confirms the booking session in the background, then opens the money screen.
 * doInBackground checks the session and reads the basket. It then moves the session to state 2,
 * calling confirmBooking when needed. The basket ends up in the static bapiBasket, where later
 * screens can read it. Any failure cancels the task, and onCancelled ends the booking session with
 * the chosen message or a default one; on success launchActivity replaces the current activity.
 */
package com.evrara.tab.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.MiMoneyActivity;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.Bapi;
import com.evrara.tab.feeds.BapiBasket;

public class MiMoneyTask extends AsyncTask<Void, Void, Void> {

    private static final boolean DEBUG = false;

    private final String TAG = getClass().getSimpleName();

    private BaseActivity activity = null;

    private String errorMessage = "";

    /**
     * Set by the first basket read and replaced by the read after confirmation; if a later step
     * cancels, it still holds the first read.
     */
    public static BapiBasket bapiBasket = null;

    public MiMoneyTask(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is kept on the activity so whichever callback ends the task can dismiss it;
        // the user cannot cancel it.
        activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading session...", true);
        activity.progressDialog.setCancelable(false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Bapi bapi = new Bapi(activity);

            if (bapi.checkSession() != 1) {
                cancel(true);
            } else {
                bapiBasket = bapi.getBasketItems();

                if (bapiBasket == null) {
                    cancel(true);
                } else {

                    int sessionState;

                    sessionState = bapi.getSessionState();

                    // State 3 means the booking is already processed, while any other state but 2
                    // gets one confirmBooking call and a fresh read. Example: state 1, confirm,
                    // state 2, basket read again and the screen opens; state 1 again after
                    // confirming ends with the not-complete message.
                    if (sessionState == 3) {
                        errorMessage = activity.getString(R.string.flashBookingProcessed);
                        cancel(true);
                    } else {
                        if (sessionState != 2) {
                            bapi.confirmBooking();
                            sessionState = bapi.getSessionState();
                        }

                        if (sessionState != 2) {
                            errorMessage = activity.getString(R.string.flashBookingNotComplete);
                            cancel(true);
                        } else {
                            bapiBasket = bapi.getBasketItems();

                            if (bapiBasket == null) {
                                errorMessage = "Sorry, there was a problem getting your basket.";
                                cancel(true);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The message is still empty at this point, so onCancelled falls back to the basket
            // message.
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
        if (errorMessage.trim().equals("")) {
            errorMessage = "Sorry, there was a problem getting your basket.";
        }
        activity.expireBookingSession(errorMessage);
    }

    protected void launchActivity() {
        Intent intent = new Intent(activity, MiMoneyActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        // Finishing the current activity means back navigation does not return to it.
        activity.finish();
    }

}
