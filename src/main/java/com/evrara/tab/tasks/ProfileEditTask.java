/*
 * Loads one profile by id in the background and opens the profile editor. The profile is kept in
 * the static field for the editor to read. On success SkApplication.profileId is set and the
 * current activity is replaced. A null profile or any exception cancels the task and shows an OK
 * dialog with a fixed message.
 */
package com.evrara.tab.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.evrara.tab.BaseActivity;
import com.evrara.tab.ProfileEditActivity;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.ProfileParser;

public class ProfileEditTask extends AsyncTask<Void, Void, Void> {
	
	private static final boolean DEBUG = false;

	private final String TAG = getClass().getSimpleName();

	private BaseActivity  activity = null;
	
	private String errorMessage = "";
	
	private int profileId;
	
	public static ProfileParser.SkProfile profile = null;
	
	public ProfileEditTask(BaseActivity activity, int profileId) {
		this.activity = activity;
		this.profileId = profileId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.progressDialog = SkApplication.showLoadingDialogMessage(activity, "Loading profile...");
		activity.progressDialog.setCancelable(false);
	}

	@Override
	protected Void doInBackground(Void... params) {

		try {
			ProfileParser profileParser = new ProfileParser(activity);
			// A null result from loginProfileId is treated as a failure and cancels the task.
			profile = profileParser.loginProfileId(profileId);
			
			if (profile == null) {
				errorMessage = "Sorry, there was a problem retreiving your profile detals, please try again.";
				cancel(true);
			}
			
		} catch (Exception e) {
			cancel(true);
		}
		
		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
        if ((activity.progressDialog != null) && activity.progressDialog.isShowing())
        	activity.progressDialog.dismiss();
    	if (isCancelled())
    		onCancelled();
    	else {
    		// Set only after a successful load, so a failed load leaves the previous id in place.
    		SkApplication.profileId = profileId;
        	launchActivity();
    	}
    }
    
    @Override
	protected void onCancelled() {
    	
    	if ((activity.progressDialog != null) && activity.progressDialog.isShowing())
        	activity.progressDialog.dismiss();
    	
    	// This text is shown whatever errorMessage holds.
    	activity.showDialogOK("Unable to retreive profile details at this time. Please try again.");
	}
	
    protected void launchActivity() {
		Intent intent = new Intent(activity, ProfileEditActivity.class);
    	activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    	activity.finish();
    }
}
