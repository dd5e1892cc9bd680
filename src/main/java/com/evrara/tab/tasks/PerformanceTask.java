/*
 * Loads the performances for the selected movie and cinema and shows them. onPreExecute clears the
 * static skPerformances and builds a MovieParser. doInBackground fills the list from
 * SkApplication.movieId and cinemaId, and a null or empty list cancels the task. On cancel the
 * booking session is expired with the error message; on success launchActivity either refreshes
 * the performances screen or opens it.
 */
package com.evrara.tab.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.PerformanceActivity;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.MovieParser;
import com.evrara.tab.feeds.dom4j.SkPerformance;

import java.util.List;

public class PerformanceTask extends AsyncTask<Void, Void, Void>{
	
	private static final boolean DEBUG = false;
	
	private final String TAG = getClass().getSimpleName();

	private BaseActivity  activity = null;
	
	private String errorMessage = "Unable to retreive performances at this time. Please try again later.";
	
	/**
	 * Captured from the initial errorMessage so onCancelled can restore it if the message becomes
	 * blank.
	 */
	private final String defaultErrorMessage = errorMessage;
	
	private MovieParser mParser;
	
	public static List<SkPerformance> skPerformances;

	public PerformanceTask(BaseActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();	
		skPerformances = null;
		mParser = new MovieParser(activity);
		
		activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading performances...");
		activity.progressDialog.setCancelable(false);		
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		boolean success = true;
		
		try {
			
			// Fetches when the list is null or empty; onPreExecute sets it to null, so each run
			// fetches afresh.
			if (skPerformances == null) { 
				skPerformances = mParser.getPerformances(SkApplication.movieId, SkApplication.cinemaId);			
			} else {
				if (skPerformances.size() == 0)
					skPerformances = mParser.getPerformances(SkApplication.movieId, SkApplication.cinemaId);
			}
			
			// An empty result counts as a failure just as a null one does.
			if (skPerformances == null) {
				success = false;
			} else if (skPerformances.size() == 0) {
				success = false;
			}
			
			if (!success)
				cancel(true);
			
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
			errorMessage = defaultErrorMessage;
		
		activity.expireBookingSession(errorMessage);
	}
	
    protected void launchActivity() {
    	// When the current activity's simple class name matches
    	// SkApplication.F_CLASS_PERFORMANCES, that activity is refreshed through onResume instead
    	// of being replaced.
    	if (activity.getClass().getSimpleName().equals(SkApplication.F_CLASS_PERFORMANCES))
    		activity.onResume();
    	else {
			Intent intent = new Intent(activity, PerformanceActivity.class);
	    	activity.startActivity(intent);
	        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
	    	activity.finish();
    	}
    }

}
