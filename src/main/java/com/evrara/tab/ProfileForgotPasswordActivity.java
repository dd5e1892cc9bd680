/*
 * Handles a forgotten password: the user enters an email address and the server is asked to send
 * the password to it. The submit handler stores the typed address in the activity's email field,
 * checks it locally and runs SubmitTask. SubmitTask calls ProfileParser.forgotPassword on a
 * background thread behind a non-cancellable loading dialog. Back on the UI thread it records the
 * outcome as a "ProfileForgotPassword" analytics event with a success value of 0 or 1. It then
 * shows an error dialog, or hides the form and shows a confirmation. Overlay padding on resume
 * works as in the other profile screens.
 */
package com.evrara.tab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrara.tab.feeds.ProfileParser;

public class ProfileForgotPasswordActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	private final String TAG = getClass().getSimpleName();

	ProfileParser profileParser = null;
	/**
	 * Set in the submit handler and read by showSuccessInfo to build the confirmation text, so it
	 * must hold the submitted address before the task finishes.
	 */
	String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        this.profileParser = new ProfileParser(this);
    	
    	setContentView(R.layout.profile_forgot_password);
    }
    
    @Override
	protected void onStart() {
		super.onStart();

		// Deliver variables to analytics server
		Tracker event = new Tracker("ProfileForgotPassword");
		event.addDefaults();
		event.commit();
	}
    
    @Override
    public void onResume() {    	
    	super.onResume();
    	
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
		mainTitle.setText("FORGOT YOUR PASSWORD?");
		
		Button btnProfileForgotPasswordBack = (Button) findViewById(R.id.btnProfileForgotPasswordBack);
		btnProfileForgotPasswordBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Button btnProfileForgotPasswordSubmit = (Button) findViewById(R.id.btnProfileForgotPasswordSubmit);
		btnProfileForgotPasswordSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				EditText editProfileForgotPassword = (EditText) findViewById(R.id.editProfileForgotPassword);
				// Written to the activity field before validation, so even a rejected address is
				// stored here.
				email = editProfileForgotPassword.getText().toString();
				
				if(!ProfileParser.validateEmail(email)) {
					showDialogOK("Please enter an email address");
				} else {
					// The same address goes to the task, which uses its own copy for the request
					// and its dialogs.
					new SubmitTask(email).execute();
				}
			}
		});
	}
	
	/**
	 * Hide the form and show the success message
	 */
	protected void showSuccessInfo( ) {
		// Hides the title, input and submit button, then reuses the instruction text to confirm
		// the destination address from the activity's email field.
		TextView textTitle = (TextView) findViewById(R.id.textProfileForgotPassword);
		EditText editEmailAddress = (EditText) findViewById(R.id.editProfileForgotPassword);
	  	Button btnSubmit = (Button) findViewById(R.id.btnProfileForgotPasswordSubmit);
	  	
	  	editEmailAddress.setVisibility(View.GONE);
	  	textTitle.setVisibility(View.GONE);
	  	btnSubmit.setVisibility(View.GONE);

	  	TextView textProfileForgotPasswordInstruction = (TextView) findViewById(R.id.textProfileForgotPasswordInstruction);
	  	textProfileForgotPasswordInstruction.setText("Thank you, your password has been emailed to: " +
	        	 email);
	}
	
	/* (non-Javadoc)
	 * @see com.evrara.tab.BaseActivity#initStyle()
	 */
	@Override
	public void initStyle() {
		super.initStyle();
		
        // Apply custom styling unless this is a commercial event (type 3 is always styled)
    	if(!SkApplication.isCommercial || SkApplication.type == 3 ) {
    		// Styles only when non-commercial, or whenever type equals 3.
    		TextView textTitle = (TextView) findViewById(R.id.textProfileForgotPassword);
        	textTitle.setTextAppearance(this, R.style.MediumGreen);
        	
        	Button btnProfileForgotPasswordSubmit = (Button) findViewById(R.id.btnProfileForgotPasswordSubmit);
        	SkApplication.styleButton(btnProfileForgotPasswordSubmit);
        	
        	ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
        	imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
    	}
	}

	protected void addPaddingForOverlay() {
		// Add padding to scroll area if overlay is visible
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
			// Limits the padding to the first pre-draw pass; the listener stays registered
			// afterwards.
			boolean firstRun = true;
			
			public boolean onPreDraw() { 
				if(firstRun) {
					firstRun = false;
							
					// Overlay height plus overlayPadding in pixels, rounded by adding 0.5 before
					// truncation: 10 at density 2.0 adds 20.
					int overlayHeight = layoutOverlay.getHeight();
					// Apply additional padding
					overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
					
					LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutScrollArea);
					// Only the bottom padding grows; top is preserved and the sides become 0.
					layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
				}
				
				return true; 
			} 
		});
	}
	
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
		String email = "";
		
		/**
		 * Defaults to true and is replaced by forgotPassword's result before onPostExecute reads
		 * it.
		 */
		protected boolean success  = true;
		
		public SubmitTask(String email) {
			this.email = email;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Stored in the shared progressDialog field so the background step and onCancelled can
			// close it.
			progressDialog = SkApplication.showLoadingDialogMessage(ProfileForgotPasswordActivity.this, "Sending password...");				
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				// The finally closes the dialog even if forgotPassword throws.
				success = profileParser.forgotPassword(email);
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
			Tracker event = new Tracker("ProfileForgotPassword");
			// Default fields are added first; each branch then adds the success flag and commits
			// one event.
			event.addDefaults();
			
			// A false result records success 0 and keeps the form visible so the address can be
			// corrected.
			if(!success) {
				event.add("success", 0);
				event.commit();
				
				showDialogOK("Sorry the email address " + email + " is not valid, please check the address and try again.");
			} else {
				event.add("success", 1);
				event.commit();
				
				// Success records 1 and swaps the form for the confirmation message.
				showSuccessInfo();
			}
		}
		
		@Override
		protected void onCancelled() {
			// On cancellation the dialog is closed and the same invalid-address message shown on
			// failure appears.
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			showDialogOK("Sorry the email address " + email + " is not valid, please check the address and try again.");
		}
	}
}
