/*
 * Fetches seat counts for the selected unreserved-seating performance and opens the seating
 * screen. doInBackground clears the stored booking session and asks Bapi for the seating values of
 * SkApplication.performanceId. It parses the total and booked counts into public static fields. A
 * null result, a missing key or a non-numeric value cancels the task, and onCancelled expires the
 * booking session with a default message.
 */
package com.evrara.tab.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.R;
import com.evrara.tab.SeatingUnreservedActivity;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.Bapi;

import java.util.HashMap;

public class SeatingUnreservedTask extends AsyncTask<Void, Void, Void>{
	
	private static final boolean DEBUG = false;
	
	private final String TAG = getClass().getSimpleName();

	private BaseActivity  activity = null;
	
	public static int performanceSeatsBooked, performanceSeatsTotal;
	
	private String errorMessage = "";
	
	private HashMap<String, String> seatingValues;

	public SeatingUnreservedTask(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading seats available...");
		activity.progressDialog.setCancelable(false);
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			
			// The stored session id and expiry are emptied first, so any earlier booking session
			// is dropped before seating is requested.
			SkApplication.bapiSessionId = "";
			SkApplication.bapiSessionExpires = null;
			
			Bapi bapi = new Bapi(activity);
			
			seatingValues = bapi.getUnreservedSeatingValues(Integer.toString(SkApplication.performanceId));
			
			if (seatingValues == null)
				cancel(true);
			else {
				// Example: seatsTotal "120" and seatsBooked "45" give 120 and 45; a missing key
				// passes null to parseInt, which throws and cancels the task.
				performanceSeatsTotal = Integer.parseInt(seatingValues.get("seatsTotal"));
				performanceSeatsBooked = Integer.parseInt(seatingValues.get("seatsBooked"));
			}
			
		} catch (Exception e) {
			cancel(true);
		}
		
		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
        if (activity.progressDialog != null && activity.progressDialog.isShowing())
        	activity.progressDialog.dismiss();
    	if (isCancelled())
    		onCancelled();
    	else {
        	launchActivity();
    	}
    }
    
    @Override
	protected void onCancelled() {
		
		// The framework calls onCancelled instead of onPostExecute, so the dialog is dismissed here too.
		if (activity.progressDialog != null && activity.progressDialog.isShowing())
			activity.progressDialog.dismiss();
		
		if (errorMessage.trim().equals(""))
			errorMessage = "Sorry there was a problem retreiving the cinema seating layout.";
		
		activity.expireBookingSession(errorMessage);
	}
	
    protected void launchActivity() {
		Intent intent = new Intent(activity, SeatingUnreservedActivity.class);
    	activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    	activity.finish();
    }
}
