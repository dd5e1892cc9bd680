/*
 * Logs a user into their profile. Each resume first clears the session state kept in
 * SkApplication: the profile id, session id, loaded profiles and cookies. It then prefills the
 * login field from the launching intent or from a user name remembered in the "SkPreferences"
 * preferences. loginUser validates the fields, updates the remembered user name and runs
 * SubmitTask, which calls ProfileParser.loginUser off the UI thread and stores the returned
 * profile list in SkApplication.userProfiles. onPostExecute then routes on the list size. An empty
 * or null list gives an error. A single profile is selected and leads to the dashboard or the edit
 * task. More than one leads to the profile selection screen.
 */
package com.evrara.tab;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrara.tab.feeds.ProfileParser;
import com.evrara.tab.tasks.ProfileEditTask;

public class ProfileLoginActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	private final String TAG = getClass().getSimpleName();

	ProfileParser profileParser = null;
	/**
	 * Null unless the launching intent carried an "email" extra; onResume uses it to prefill the
	 * login field.
	 */
	String email = null;

   @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        this.profileParser = new ProfileParser(this);
    	
    	setContentView(R.layout.profile_login);
    	
    	// Get email from intent
    	email = getIntent().getStringExtra("email");
    }
    
    @Override
	protected void onStart() {
		super.onStart();

		// Deliver variables to analytics server
		Tracker event = new Tracker("ProfileLogin");
		event.addDefaults();
		event.commit();
	}
    
    @Override
    public void onResume() {    	
    	// Every time this screen resumes, the current login is dropped, so coming back here always
    	// requires a fresh login.
    	super.onResume();
    	
 	   // Figure out which activity is calling this
	   String comingFrom = getIntent().getStringExtra("callingActivity");
	   
	   // Let the user know they have been logged out
	   if((SkApplication.profileId != 0 || SkApplication.F_CLASS_PROFILE_EDIT.equals(comingFrom) || SkApplication.F_CLASS_PROFILE_SELECT.equals(comingFrom) )
			   && SkApplication.F_CLASS_PROFILE_REGISTER.equals(comingFrom)) {
		   // The dialog appears only when callingActivity equals the register constant and, in
		   // addition, one of the other conditions holds.
		   showDialogOK("You have been logged out.");
	   }

	   // Log out current user to make a new login
	   SkApplication.profileId = 0;
	   // Resets the shared session fields that the rest of the app reads to tell whether someone
	   // is logged in.
	   SkApplication.profileSessionId = "";
	   // The list is cleared in place, so any other reference to the same list sees it empty too.
	   if(SkApplication.userProfiles != null) {
		   SkApplication.userProfiles.clear();
	   }
	   
		if(SkApplication.cookieStore != null) {
			// Clearing the cookie store drops any server session cookies kept for the previous
			// login.
			SkApplication.cookieStore.clear();
		}
    	
    	// Autofill email address if it was entered in previous screen
    	if(email != null && !"".equals(email)) {
    		// Applied only when the extra is present and non-empty.
    		EditText editProfileLoginEmail = (EditText) findViewById(R.id.editProfileLoginEmail);
    		editProfileLoginEmail.setText(email);
    	}
    	
    	// Check if login details are stored
		SharedPreferences prefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
		// A stored user name that is only whitespace counts as none.
		if( prefs.contains("username") && !(prefs.getString("username","").trim()).equals("")) {
			
			CheckBox checkRememberMe = (CheckBox) findViewById(R.id.checkRememberMe);
			checkRememberMe.setChecked(true);
	
			EditText editUserName = (EditText) findViewById(R.id.editProfileLoginEmail);
			EditText editPassword = (EditText) findViewById(R.id.editProfileLoginPassword);
			
			// This runs after the intent autofill, so a remembered user name replaces any email
			// passed in.
			editUserName.setText(prefs.getString("username", ""));
			
			// Set password (only an earlier version stored one; the next login removes it)
			editPassword.setText(prefs.getString("pass", ""));
		}
		
		ImageView imageBackgroundLogo = (ImageView) findViewById(R.id.imageBackgroundLogo);
		// ImageView alpha runs from 0 to 255, so 64 draws the logo at about a quarter opacity.
		imageBackgroundLogo.setAlpha(64);
		
    	addPaddingForOverlay();
    }
    
	@Override
	public void onPause() {
		super.onPause();
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	
    /* (non-Javadoc)
	 * @see com.evrara.tab.BaseActivity#initButtons()
	 */
    @Override
	public void initButtons() {
		initFooterButtons();
		
		// Set header title
		TextView mainTitle = (TextView) findViewById(R.id.textMovieDetailName);
		mainTitle.setText("MY PROFILE");
		
		Button btnProfileLoginBack = (Button) findViewById(R.id.btnProfileLoginBack);
		btnProfileLoginBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back leaves for the movie list rather than the previous screen.
				showMovieList();
			}
		});
		
		final Button btnProfileLoginSubmit = (Button) findViewById(R.id.btnProfileLoginSubmit);
		btnProfileLoginSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginUser();
			}
		});
		
		Button btnProfileLoginSignUp = (Button) findViewById(R.id.btnProfileLoginSignUp);
		btnProfileLoginSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sign up starts at the email check screen.
				showProfileCheckEmail();
			}
		});
		
		final TextView textProfileLoginForgotPassword = (TextView) findViewById(R.id.textProfileLoginForgotPassword);
		textProfileLoginForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showForgotPassword();
			}
		});
		
		final TextView textWhyRegister = (TextView) findViewById(R.id.textWhyRegister);
		textWhyRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWhyRegister();
			}
		});
		
		final CheckBox checkRememberMe = (CheckBox) findViewById(R.id.checkRememberMe);
		final TextView textNotMemberTitle = (TextView) findViewById(R.id.textNotMemberTitle);

        // Apply custom styling unless this is a commercial event (type 3 is always styled)
		if(!SkApplication.isCommercial || SkApplication.type == 3 ) {
			textProfileLoginForgotPassword.setTextAppearance(this, R.style.MediumGreen);
	    	textWhyRegister.setTextAppearance(this, R.style.SmallGreen);
	    	checkRememberMe.setTextAppearance(this, R.style.SmallGreen);
	    	textNotMemberTitle.setBackgroundResource(R.drawable.n_bkg_section);
		}
	}
	
    /**
     * Validates the login fields, stores or clears the remembered details and starts the login task
     */
	protected void loginUser() {
		// Local variables shadow the email field; the activity's own email field is not changed
		// here.
		String email = getStringFromView(R.id.editProfileLoginEmail);
		String password = getStringFromView(R.id.editProfileLoginPassword);
		
		// The empty check comes first, so blank input gets its own message instead of the
		// invalid-format one.
		if(email == null || "".equals(email)) {
			showDialogOK("Please enter an email address or club card number");
			return;
		}
		
		// The login field accepts either an email address or a club card number; text passing
		// neither check is rejected before the password is looked at.
		if(!ProfileParser.validateEmail(email) && !ProfileParser.validateClubCardNumber(email)) {
			showDialogOK("Please enter a valid email address or club card number");
		} else if(password == null || "".equals(password)) {
			showDialogOK("Please enter your password.");
		} else {
			CheckBox checkRememberMe = (CheckBox) findViewById(R.id.checkRememberMe);
			SharedPreferences prefs = getSharedPreferences("SkPreferences", MODE_PRIVATE);
			
			// Remember me keeps the user name only; the password is never stored (one kept by an
			// earlier version is removed)
			if(checkRememberMe.isChecked()) {
				// The user name is saved and any stored "pass" entry is removed, so only the name
				// survives.
				prefs.edit().putString("username", email).commit();
				prefs.edit().remove("pass").commit();
			} else if(prefs.contains("username")) {
				prefs.edit().remove("username").commit();
				prefs.edit().remove("pass").commit();
			}
			
			// Preferences are updated before the task starts, so a failed login still leaves the
			// new remember-me choice in place.
			new SubmitTask(email, password).execute();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evrara.tab.BaseActivity#initStyle()
	 */
	@Override
	public void initStyle() {
		super.initStyle();
		
		final TextView textProfileLoginForgotPassword = (TextView) findViewById(R.id.textProfileLoginForgotPassword);
		// Html.fromHtml turns the markup into underlined link text.
		textProfileLoginForgotPassword.setText(Html.fromHtml("<u>Forgotten password?<u>"));
		
		final TextView textWhyRegister = (TextView) findViewById(R.id.textWhyRegister);
		textWhyRegister.setText(Html.fromHtml("<u>Why setup a profile?<u>"));
		
        // Apply custom styling unless this is a commercial event (type 3 is always styled)
    	if(!SkApplication.isCommercial || SkApplication.type == 3 ) {
        	Button btnProfileLoginSubmit = (Button) findViewById(R.id.btnProfileLoginSubmit);
        	SkApplication.styleButton(btnProfileLoginSubmit);
        	
        	Button btnProfileLoginSignUp = (Button) findViewById(R.id.btnProfileLoginSignUp);
        	SkApplication.styleButton(btnProfileLoginSignUp);
        	
        	ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
        	imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
        	
        	TextView textProfileLoginEmail = (TextView) findViewById(R.id.textProfileLoginEmail);
        	textProfileLoginEmail.setTextAppearance(this, R.style.MediumGreen);
        	
        	TextView textProfileLoginPassword = (TextView) findViewById(R.id.textProfileLoginPassword);
        	textProfileLoginPassword.setTextAppearance(this, R.style.MediumGreen);
    	}
	}
	
	protected void addPaddingForOverlay() {
		// Add padding to scroll area if overlay is visible
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
			boolean firstRun = true;
			
			public boolean onPreDraw() { 
				if(firstRun) {
					firstRun = false;
					// The listener removes itself on its first pass, so each resume leaves no
					// listener behind.
					layoutOverlay.getViewTreeObserver().removeOnPreDrawListener(this);
							
					// The height includes overlayPadding converted to pixels and rounded, for
					// example 12 at density 1.5 adds 18.
					int overlayHeight = layoutOverlay.getHeight();
					// Apply additional padding
					overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
					
					LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutScrollArea);
					layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
				}
				
				return true; 
			} 
		});
	}
	
	/**
	 * Async task that logs the user in
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
		String email = "";
		String password = "";
		
		/**
		 * Shared message for both a null and an empty profile list.
		 */
		String errorMessage =  "Sorry an error occurred while trying to login to your profile.\n" +
				"Please check your username and password and try again.";
		
		public SubmitTask(String email, String password) {
			this.email = email;
			this.password = password;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
						
			// Stored in the shared progressDialog field so doInBackground can dismiss it.
			progressDialog = SkApplication.showLoadingDialogMessage(ProfileLoginActivity.this, "Logging in...");
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {		
				// The parser's result is written straight into SkApplication.userProfiles,
				// replacing the list cleared on resume; the finally closes the dialog even if
				// login throws.
				SkApplication.userProfiles = profileParser.loginUser(email, password);
			} finally {
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Deliver variables to analytics server
			Tracker event = new Tracker("ProfileLoginSubmit");
			event.addDefaults();
			
			// Null and empty results are both treated as a failed login.
			if(SkApplication.userProfiles == null) {
				event.add("success", 0);
				event.commit();
				
				showDialogOK(errorMessage);
			} else if(SkApplication.userProfiles.size() == 0) {
				
				event.add("success", 0);
				event.commit();
	
				showDialogOK(errorMessage);
			} else if(SkApplication.userProfiles.size() == 1) {
				
				// With one profile, its id string is parsed to an int, for example "42" becomes
				// profileId 42.
				try {
					SkApplication.profileId = Integer.parseInt(SkApplication.userProfiles.get(0).getId());
					// The id is also copied to savedProfileId, and the profile object becomes the
					// selected profile.
					SkApplication.savedProfileId = SkApplication.profileId;	  
					
					SkApplication.selectedProfile = SkApplication.userProfiles.get(0);
					
					event.add("success", 1);
					event.commit();
					
					// A card number of 0 sends the user to the edit screen
					if(SkApplication.userProfiles.get(0).mcNumber.equals("0"))  {
						// When mcNumber is "0", ProfileEditTask runs for this profile id instead
						// of going to the dashboard.
						new ProfileEditTask(ProfileLoginActivity.this, SkApplication.profileId).execute();
					} else {
						showDashboard();
					}
				} catch(NumberFormatException e) {
					// An id that cannot be parsed is logged as a failure with no dialog, leaving
					// the user on the login screen.
					event.add("success", 0);
					event.commit();
				}
				
			} else {
				
				// Several profiles count as a successful login, and the user picks one on the
				// selection screen.
				event.add("success", 1);
				event.commit();
				
				showProfileSelection();
			}
		}
	}
}
