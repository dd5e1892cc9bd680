/*
 * Starts profile registration by asking for an email address and checking it with the server
 * before going on. The submit handler set up in initButtons checks the address locally and then
 * runs SubmitTask. SubmitTask shows a non-cancellable loading dialog and calls
 * ProfileParser.checkEmail on a background thread. Back on the UI thread it either warns that the
 * address is already registered or opens the registration screen with that address. On each
 * resume, a pre-draw listener pads the bottom of the scroll area by the overlay's measured height.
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

public class ProfileCheckEmailActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	private final String TAG = getClass().getSimpleName();

	ProfileParser profileParser = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        this.profileParser = new ProfileParser(this);
    	
    	setContentView(R.layout.profile_check_email);
    }
    
    @Override
	protected void onStart() {
		super.onStart();

		// Deliver variables to analytics server
		Tracker event = new Tracker("Profile - RegisterCheckEmail");
		event.addDefaults();
		event.commit();
	}
    
    @Override
    public void onResume() {    	
    	super.onResume();
    	
    	// Each resume registers a new pre-draw listener on the overlay, and each listener applies
    	// the padding once.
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
		mainTitle.setText("REGISTER");
		
		Button btnProfileCheckEmailBack = (Button) findViewById(R.id.btnProfileCheckEmailBack);
		btnProfileCheckEmailBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		Button btnProfileCheckEmailForgotPassword = (Button) findViewById(R.id.btnProfileCheckEmailForgotPassword);
		btnProfileCheckEmailForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showForgotPassword();
			}
		});
		
		Button btnProfileCheckEmailSignUp = (Button) findViewById(R.id.btnProfileCheckEmailSubmit);
		btnProfileCheckEmailSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				EditText editProfileCheckEmail = (EditText) findViewById(R.id.editProfileCheckEmail);
				String email = editProfileCheckEmail.getText().toString();
				
				// Only an address that passes validateEmail reaches the network; anything else
				// gets a dialog and no task is started.
				if(!ProfileParser.validateEmail(email)) {
					showDialogOK("Please enter an email address");
				} else {
					// The typed text is handed to the task unchanged, and the result is shown only
					// after the background check completes.
					new SubmitTask(email).execute();
				}
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.evrara.tab.BaseActivity#initStyle()
	 */
	@Override
	public void initStyle() {
		super.initStyle();
		
        // Apply custom styling unless this is a commercial event (type 3 is always styled)
    	if(!SkApplication.isCommercial || SkApplication.type == 3 ) {
    		// Styling applies when the app is non-commercial, or whenever type equals 3 whatever
    		// isCommercial is; otherwise only the base styling from super.initStyle remains.
    		TextView textTitle = (TextView) findViewById(R.id.textProfileCheckEmail);
        	textTitle.setTextAppearance(this, R.style.MediumGreen);
        	
        	Button btnProfileCheckEmailSubmit = (Button) findViewById(R.id.btnProfileCheckEmailSubmit);
        	SkApplication.styleButton(btnProfileCheckEmailSubmit);
        	
        	Button btnProfileCheckEmailForgotPassword = (Button) findViewById(R.id.btnProfileCheckEmailForgotPassword);
        	SkApplication.styleButton(btnProfileCheckEmailForgotPassword);
        	
        	ImageView imageSeatingDivider1 = (ImageView) findViewById(R.id.imageSeatingDivider1);
        	imageSeatingDivider1.setImageResource(R.drawable.n_divider_dark);
    	}
	}

	/**
	 * Measuring waits for the first pre-draw pass because a view's height is 0 until layout has
	 * run.
	 */
	protected void addPaddingForOverlay() {
		// Add padding to scroll area if overlay is visible
		final LinearLayout layoutOverlay = (LinearLayout) findViewById(R.id.layoutOverlay);
		ViewTreeObserver vto = layoutOverlay.getViewTreeObserver(); 
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
			// Per-listener flag so padding is computed on the first pass only; the listener stays
			// registered and later passes just return true.
			boolean firstRun = true;
			public boolean onPreDraw() { 
				if(firstRun) {
					firstRun = false;
							
					// Padding is overlay height plus overlayPadding converted to pixels and
					// rounded; with height 120, overlayPadding 10 and density 1.5, 10*1.5+0.5 =
					// 15.5 truncates to 15, giving 135.
					int overlayHeight = layoutOverlay.getHeight();
					// Apply additional padding
					overlayHeight += (int) (SkApplication.overlayPadding * getResources().getDisplayMetrics().density + 0.5f);
					
					LinearLayout layoutScrollArea = (LinearLayout) findViewById(R.id.layoutScrollArea);
					// Keeps the existing top padding, sets left and right to 0 and replaces the
					// bottom.
					layoutScrollArea.setPadding(0, layoutScrollArea.getPaddingTop(), 0, overlayHeight);
				}
				
				// Returning true lets the current draw proceed.
				return true; 
			} 
		});
	}
	
	private class SubmitTask extends AsyncTask<Void, Void, Void> {
		String email = "";
		
		/**
		 * Starts true and is overwritten with checkEmail's answer in doInBackground; onPostExecute
		 * reads it on the UI thread.
		 */
		protected boolean profileExists  = true;
		
		public SubmitTask(String email) {
			this.email = email;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
						
			// Kept in the activity's progressDialog field so doInBackground and onCancelled can
			// dismiss the same dialog.
			progressDialog = SkApplication.showLoadingDialogMessage(ProfileCheckEmailActivity.this, "Checking whether email exists...");
			progressDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				profileExists = profileParser.checkEmail(email);
			} finally {
				// The finally dismisses the dialog whether checkEmail returns or throws.
				if(progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// An address already on record gets a dialog pointing to forgotten password; a new one
			// goes on to registration, carrying the email.
			if(profileExists) {
				showDialogOK("The email address " + email + " is already registered as a profile.\n" +
						"Please use the forgot password option to recover your password to login to your profile.");
			} else {
				showProfileRegister(email);
			}
		}
		
		/**
		 * Runs instead of onPostExecute when the task is cancelled; it closes the dialog and
		 * leaves for the movie list.
		 */
		@Override
		protected void onCancelled() {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// runOnUiThread posts showMovieList to the main thread's queue.
			runOnUiThread(new Runnable() {
			    public void run() {
			    	showMovieList();
			    }
			});
		}
	}
}
