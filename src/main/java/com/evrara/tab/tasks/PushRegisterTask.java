/*
 * Registers the device's GCM registration id with the server through one GET request and records
 * the outcome. A global flag in SkApplication keeps two registrations from running at once: a run
 * that finds it set cancels, otherwise it sets the flag and onPostExecute clears it. On a reply
 * containing "Success", the GCM registered-on-server flag is set. Preferences then note whether a
 * profile id was sent and which app version registered.
 */
package com.evrara.tab.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.evrara.tab.BaseActivity;
import com.evrara.tab.R;
import com.evrara.tab.SkApplication;
import com.evrara.tab.feeds.MyHttpGet;

import java.util.Calendar;

public class PushRegisterTask extends AsyncTask<Void, Void, Void>{

	private BaseActivity  activity = null;
	
	public MyHttpGet httpGuy;
	
	public String response = "";
	
	public boolean registeringWithProfileId = false;
	
    public PushRegisterTask(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
	protected Void doInBackground(Void... params) {
    	
    	if (SkApplication.registeringWithSk)
    		cancel(true);
    	else {
    		
    		SkApplication.registeringWithSk = true;
    		
	    	httpGuy = new MyHttpGet();
	    	
			String url = SkApplication.getVar(activity.getString(R.string.pushRegistrationTest), activity.getString(R.string.pushRegistration));
			
			url += GCMRegistrar.getRegistrationId(activity.getApplicationContext());
	    	
	    	if (SkApplication.savedProfileId > 0) {
	    		registeringWithProfileId = true;
	    		url += "/" + SkApplication.savedProfileId;
	    	}
			
			// Example with saved profile 42: the base, the registration id, then /42/android/ and
			// the app version; without a profile the /42 part is left out.
			url += "/android";
			
	    	url += "/" + activity.getString(R.string.app_version);
	    	
			Calendar now = Calendar.getInstance();
			
			// The current time makes each URL unique, so no cached reply is reused.
			url += "?noCache=" + now.getTimeInMillis();
	    	
	    	response = httpGuy.getUrlToString(url);
	    	
    	}

		return null;
	}

    @Override
    protected void onPostExecute(Void result) {
    	
    	SkApplication.registeringWithSk = false;
    	
    	// A reply containing "Success" counts as registered; any other reply, an empty one or none
    	// (no connection), marks the device as not registered on the server.
    	if (response != null && response.contains("Success")) {
    		GCMRegistrar.setRegisteredOnServer(activity, true);
    		
    		SharedPreferences prefs = activity.getSharedPreferences("SkPreferences", Context.MODE_PRIVATE);
            
    		if (registeringWithProfileId) {
    			prefs.edit().putBoolean("gcmRegisterWithProfileId", true).commit();
    		} else {
    			prefs.edit().putBoolean("gcmRegisterWithProfileId", false).commit();
    		}
    		
			prefs.edit().putString("pushRegisteredAppVersion", activity.getString(R.string.app_version)).commit();
			
    	} else {
    		GCMRegistrar.setRegisteredOnServer(activity, false);
    	}

    }
}
